/*
 * Constant item function that returns null for every grid item passed to it.
 */
package com.zalreria.chat.ui.stickers

object EditItemNoValue : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
