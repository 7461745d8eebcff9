/*
 * Exposes the repository's url lookup as a plain (Long) -> String function through bound-reference
 * delegation.
 */
package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.repository.MediaRepository

internal class MediaUrlReference(media: MediaRepository) :
    (Long) -> String by media::url
