package com.zalreria.chat.ui.navigation

import kotlinx.serialization.Serializable

/** Страница редактирования набора стикеров. */
@Serializable
data class StickerPackEditRoute(val packId: String)
