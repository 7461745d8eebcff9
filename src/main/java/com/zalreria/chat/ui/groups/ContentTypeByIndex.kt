/*
 * Turns a list index into the content type of that item.
 */
package com.zalreria.chat.ui.groups

private class ContentTypeByIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
