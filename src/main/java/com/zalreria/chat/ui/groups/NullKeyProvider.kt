/*
 * Key selector that ignores its argument and always returns null.
 */
package com.zalreria.chat.ui.groups

private object NullKeyProvider : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
