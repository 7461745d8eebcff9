/*
 * Composable body for the trailing slot of a sticker pack row. The user's own packs show a chevron
 * icon. Other packs show an icon button whose click stores the pack in confirmRemove. It follows
 * the Compose restartable-group rules: it skips when the caller reports unchanged inputs, and it
 * keeps the click handler in the slot table keyed on the pack instance.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import com.zalreria.chat.R
import com.zalreria.chat.data.model.StickerPack
import com.zalreria.chat.ui.AppIcon

internal class PackTrailingIcon(
    val pack: StickerPack,
    val confirmRemove: androidx.compose.runtime.MutableState<StickerPack?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C:StickerManageScreen.kt#x054dy")
        // The low two bits of changed carry the caller's change info, and the body runs unless
        // they equal 0b10. Example: changed = 0b0010 makes the first argument false and the second
        // 0, so the runtime may skip to the group end.
        if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 0b0001)) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    924731994,
                    changed,
                    -1,
                    "com.zalreria.chat.ui.stickers.StickerManageScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StickerManageScreen.kt:140)",
                )
            }
            if (pack.mine) {
                // Each branch gets its own replace group with a distinct key, so slot contents
                // from one branch are never read back by the other when pack.mine flips.
                composer.startReplaceGroup(-390782767)
                sourceInformation(composer, "140@7080L11,140@7022L87")
                AppIcon(
                    id = R.drawable.ic_chevron_right,
                    contentDescription = null,
                    modifier = null,
                    tint = (MaterialTheme.colorScheme.onSurfaceVariant),
                    composer = composer,
                    changed = 0,
                    dirty2 = 6,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-390779040)
                sourceInformation(composer, "141@7156L24,141@7135L198")
                sourceInformationMarkerStart(composer, -390778542, "CC(remember):StickerManageScreen.kt#9igjgp")
                // Reuse the click handler until the pack instance changes.
                val packChanged = composer.changedInstance(pack)
                var onClick = composer.rememberedValue()
                // Composer.Empty means nothing is stored in this slot yet, so the first
                // composition always builds the handler.
                if (packChanged || onClick == Composer.Empty) {
                    onClick = ConfirmRemoveAction(removingPack = pack, confirmRemove = confirmRemove)
                    composer.updateRememberedValue(onClick)
                }
                sourceInformationMarkerEnd(composer)
                // The icon inside the button comes from a shared singleton lambda, so only onClick
                // differs between packs.
                IconButton(
                    onClick = (onClick as () -> Unit),
                    modifier = null,
                    enabled = false,
                    colors = null,
                    interactionSource = null,
                    shape = null,
                    content = (ComposableSingletons.StickerManageScreenKt.lambda2124808348),
                    composer = composer,
                    changed = 0x00180000,
                    dirty2 = 62,
                )
                composer.endReplaceGroup()
            }
            // The end event is emitted only while tracing is active, which pairs it with the
            // conditional traceEventStart above.
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // Skipping leaves whatever this slot emitted last time unchanged.
            composer.skipToGroupEnd()
        }
    }
}
