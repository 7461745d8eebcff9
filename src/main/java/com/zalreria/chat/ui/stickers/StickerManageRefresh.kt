/*
 * Wraps a StickerManageViewModel as a no-argument function object, so calling invoke runs that
 * view model's refresh.
 */
package com.zalreria.chat.ui.stickers

/** Bound reference to [StickerManageViewModel.refresh]. */
internal class StickerManageRefresh(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        StickerManageViewModel::class.java,
        "refresh",
        "refresh()V",
        0,
    ),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as StickerManageViewModel).refresh()
    }
}
