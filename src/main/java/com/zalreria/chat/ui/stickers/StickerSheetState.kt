/*
 * Models the sticker sheet as exactly one of five states, so code matching on it must handle
 * loading, failure, a pack, a single sticker and built-in.
 */
package com.zalreria.chat.ui.stickers

import com.zalreria.chat.data.model.StickerPack

/** A sticker's id: a built-in code or a server sticker id. */
typealias StickerId = String

/**
 * Estado de la hoja de stickers, una sola jerarquía.
 */
internal sealed interface StickerSheetState {
    data object Loading : StickerSheetState

    data class Failed(val message: String) : StickerSheetState

    /**
     * adding starts false in both Pack and Single unless it is passed explicitly.
     */
    data class Pack(val pack: StickerPack, val adding: Boolean = false) : StickerSheetState

    data class Single(
        val stickerId: StickerId,
        val favorited: Boolean,
        val adding: Boolean = false,
    ) : StickerSheetState

    data object Builtin : StickerSheetState
}
