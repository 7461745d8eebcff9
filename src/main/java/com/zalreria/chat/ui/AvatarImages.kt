package com.zalreria.chat.ui

import coil3.ImageLoader
import com.zalreria.chat.data.model.User

/** Shared Coil loader and avatar URL resolvers. */
class AvatarImages(
    val imageLoader: ImageLoader,
    val url: (User) -> String?,
    val groupUrl: (groupId: Long, path: String) -> String = { _, _ -> "" },
)
