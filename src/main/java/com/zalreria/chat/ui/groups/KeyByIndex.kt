/*
 * Turns a list index into the key of that item.
 */
package com.zalreria.chat.ui.groups

private class KeyByIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
