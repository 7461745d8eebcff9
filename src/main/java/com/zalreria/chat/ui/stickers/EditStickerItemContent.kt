/*
 * Renders one cell of a lazy grid of sticker ids as an EditableSticker, whose delete action stores
 * that id in confirmDelete. It uses the same dirty-bit check as the pack list item, so the body is
 * skipped only when grid scope and index are reported unchanged. The delete action is cached in
 * the slot table, so recompositions with the same id reuse it.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.runtime.Composer
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import coil3.ImageLoader

class EditStickerItemContent(
    val items: List<String>,
    val imageLoader: ImageLoader,
    val fileUrl: (String) -> String,
    val confirmDelete: androidx.compose.runtime.MutableState<String?>,
) : Function4<androidx.compose.foundation.lazy.grid.LazyGridItemScope?, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope?,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // Bits 1-2 describe scope and bits 4-5 describe index. When the caller leaves them zero,
        // the composer compares the values and records changed or unchanged.
        if ((changed and 0b0110) == 0) {
            dirty = dirty or
                    if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if ((changed and 0b00110000) == 0) {
            dirty = dirty or
                    if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // For example, dirty = 0b10010010 (both inputs unchanged, bit 7 set, bit 0 clear) lets the
        // runtime skip, while any changed input runs the body.
        if (composer.shouldExecute((dirty and 0b10010011) != 0b10010010, dirty and 0b0001)) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            // items[index] throws if the grid asks for an index beyond the ids held in items.
            val id = items[index]
            composer.startReplaceGroup(-150779241)
            sourceInformation(composer, "CN(id)*306@15230L29,306@15177L83:StickerManageScreen.kt#x054dy")
            sourceInformationMarkerStart(composer, -1528882858, "CC(remember):StickerManageScreen.kt#9igjgp")
            // Reuse the delete handler until the sticker id changes.
            val idChanged = composer.changed(id)
            var onDelete = composer.rememberedValue()
            // Composer.Empty means no action was stored yet, so the first composition always
            // builds one.
            if (idChanged || onDelete == Composer.Empty) {
                onDelete = DeleteStickerAction(id, confirmDelete)
                composer.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(composer)
            // changed = 0 tells EditableSticker that nothing is known about its arguments, so it
            // compares them itself.
            EditableSticker(
                id = id,
                imageLoader = imageLoader,
                fileUrl = fileUrl,
                onDelete = (onDelete as () -> Unit),
                composer = composer,
                changed = 0b00000000,
            )
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // Skipping keeps the cell emitted last time without rebuilding it.
            composer.skipToGroupEnd()
        }
    }
}
