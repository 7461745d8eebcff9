/*
 * Constant item function that returns null for every item passed to it.
 */
package com.zalreria.chat.ui.stickers

object ManageItemNoValue : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
