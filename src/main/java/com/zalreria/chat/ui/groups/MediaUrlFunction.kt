/*
 * Resolves a media id to its URL through the media repository.
 */
package com.zalreria.chat.ui.groups

import com.zalreria.chat.data.repository.MediaRepository

internal class MediaUrlFunction(
    private val repository: MediaRepository,
) : (Long) -> String {
    override fun invoke(mediaId: Long) = repository.url(mediaId)
}
