/*
 * A function that ignores its argument and always returns null.
 */
package com.zalreria.chat.ui.chat

private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
