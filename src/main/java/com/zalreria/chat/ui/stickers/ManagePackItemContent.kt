/*
 * Renders one entry of a lazy list of sticker packs. It looks up the pack by index and builds a
 * PackRow with a cover sticker, the title and an ownership subtitle. It adds an edit handler only
 * for the user's own packs, plus the PackTrailingIcon slot. Handlers are cached in the composer's
 * slot table, so later recompositions reuse them while their inputs stay the same.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import coil3.ImageLoader
import com.zalreria.chat.data.model.StickerPack

class ManagePackItemContent(
    val items: List<StickerPack>,
    val imageLoader: ImageLoader,
    val fileUrl: (String) -> String,
    val onEdit: (String) -> Unit,
    val confirmRemove: androidx.compose.runtime.MutableState<StickerPack?>,
) : Function4<androidx.compose.foundation.lazy.LazyItemScope?, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope?,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller leaves bits 1-2 unset, the composer compares scope itself and records
        // 0b0100 for changed or 0b0010 for unchanged.
        if ((changed and 0b0110) == 0) {
            dirty = dirty or
                    if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // Index is handled the same way in bits 4-5. For example, an unchanged scope and index
        // give dirty = 0b00010010 plus the caller's bits.
        if ((changed and 0b00110000) == 0) {
            dirty = dirty or
                    if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body may be skipped only when dirty masked with 0b10010011 equals 0b10010010. That
        // needs scope and index unchanged plus bit 7 set by the caller. For example, dirty =
        // 0b00010010 still runs the body.
        if (composer.shouldExecute((dirty and 0b10010011) != 0b10010010, dirty and 0b0001)) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // items[index] throws when index is outside items, so index must stay below
            // items.size.
            val pack = items[index]
            composer.startReplaceGroup(-537000054)
            sourceInformation(composer, "CN(pack)*139@6985L366,133@6600L751:StickerManageScreen.kt#x054dy")
            // The cover is the pack's first sticker, or null for an empty pack. For example,
            // another user's pack with 3 stickers gets the owner's displayName followed by " · 3 "
            // and the count label.
            PackRow(
                cover = (if (pack.stickers.isNotEmpty()) pack.stickers.first() else null),
                title = pack.title,
                subtitle = (if (pack.mine) "你创建的" else pack.owner.displayName) + " · " + pack.stickers.size + " 个表情",
                imageLoader = imageLoader,
                fileUrl = fileUrl,
                // Only the user's own packs can be opened for editing.
                onEdit = (if (pack.mine) {
                    composer.startReplaceGroup(-536690427)
                    sourceInformation(composer, "138@6935L19")
                    sourceInformationMarkerStart(composer, -571501923, "CC(remember):StickerManageScreen.kt#9igjgp")
                    // The cached edit action captures both onEdit and pack, so it is rebuilt when
                    // either of them changes.
                    val invalid = composer.changed(onEdit) or composer.changedInstance(pack)
                    var editAction = composer.rememberedValue()
                    if (invalid || editAction == Composer.Empty) {
                        editAction = StickerPackEditAction(onEdit, pack)
                        composer.updateRememberedValue(editAction)
                    }
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                    editAction as () -> Unit
                } else {
                    // An empty group is opened for packs that are not the user's, which keeps the
                    // slot layout in step with the other branch, and onEdit becomes null.
                    composer.startReplaceGroup(-536665101)
                    composer.endReplaceGroup()
                    null
                }),
                trailing = rememberComposableLambda(924731994, true, PackTrailingIcon(pack, confirmRemove), composer, 54),
                composer = composer,
                changed = 0x00180000,
            )
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // Skipping leaves the row emitted last time unchanged.
            composer.skipToGroupEnd()
        }
    }
}
