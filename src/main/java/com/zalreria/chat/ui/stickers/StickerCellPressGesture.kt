/*
 * Suspends until the pointer lifts or the press is cancelled, then calls the current preview
 * callback with null.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Press gesture on a sticker cell: clears the preview once the press is released or cancelled. */
internal class StickerCellPressGesture(private val preview: State<(String?) -> Unit>) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // The returned Boolean is ignored, so release and cancellation both reach the reset below.
        scope.tryAwaitRelease()
        preview.value(null)
    }
}
