/*
 * Draws circular avatars for users and groups from an id-chosen colour family and a name initial,
 * with an optional loaded image on top. Avatar and GroupAvatar resolve a URL through
 * LocalAvatarImages, then pass the id, name and URL to AvatarContent, which draws the circle.
 * colorFamily is the one id-to-family mapping, used by both AvatarContent and memberNameColor.
 * AvatarWithPresence adds an animated online dot to Avatar. When no LocalAvatarImages is provided,
 * every avatar shows only its initial.
 */
package com.zalreria.chat.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.zalreria.chat.data.model.GroupSummary
import com.zalreria.chat.data.model.User
import com.zalreria.chat.ui.theme.online

/** Source of avatar image URLs and the loader that draws them; null means initials only. */
val LocalAvatarImages = staticCompositionLocalOf<AvatarImages?> { null }

/**
 * Locally generated avatars: a circle filled from a fixed three-step family
 * (primary / secondary / tertiary container) picked deterministically by id, with the name
 * initial drawn on top. A real avatar image, when a URL for it is available, is drawn over the initial.
 */
@Composable
fun Avatar(user: User, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    // Null when no provider is installed or its url function is null, so AvatarContent draws the
    // initial alone.
    val url = LocalAvatarImages.current?.url?.invoke(user)
    AvatarContent(
        id = user.id,
        name = user.displayName,
        url = url,
        modifier = modifier,
        size = size,
    )
}

/** A group's avatar — its own picture when it has an avatar version, else its generated placeholder. */
@Composable
fun GroupAvatar(
    id: Long,
    group: GroupSummary?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // groupUrl is called only when the group has an avatar version, and that version goes with the
    // id. A null group never yields a URL.
    val url = group?.avatarVersion?.let { LocalAvatarImages.current?.groupUrl?.invoke(id, it) }
    AvatarContent(
        id = id,
        name = group?.title ?: "群",
        url = url,
        modifier = modifier,
        size = size,
    )
}

/**
 * The colour-family map both avatars and name tints read, so the two surfaces
 * cannot disagree. Picked by id alone (`id mod 3`). `floorMod` folds negative ids onto 0..2.
 */
fun colorFamily(id: Long): Int = Math.floorMod(id, 3L).toInt()

/** The member's display-name tint — the same hue family its avatar container wears. */
@Composable
fun memberNameColor(userId: Long): Color {
    val scheme = MaterialTheme.colorScheme
    // Example: userId 7 gives 7 floorMod 3 = 1, so secondary. userId -1 gives 2, so tertiary.
    return when (colorFamily(userId)) {
        0 -> scheme.primary
        1 -> scheme.secondary
        else -> scheme.tertiary
    }
}

/**
 * Shared renderer for both avatar kinds. It draws a clipped circle in the family's container
 * colour, the initial in the matching on-container colour, and, if present, a cropped image over
 * the whole circle.
 */
@Composable
private fun AvatarContent(
    id: Long,
    name: String,
    url: String?,
    modifier: Modifier,
    size: Dp,
) {
    val images = LocalAvatarImages.current
    val scheme = MaterialTheme.colorScheme
    // This uses the same family index as memberNameColor. A user with id 4 (family 1) gets a
    // secondary container here and a secondary name tint.
    val (container, content) = when (colorFamily(id)) {
        0 -> scheme.primaryContainer to scheme.onPrimaryContainer
        1 -> scheme.secondaryContainer to scheme.onSecondaryContainer
        else -> scheme.tertiaryContainer to scheme.onTertiaryContainer
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(container),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial(name),
            color = content,
            style = when {
                // The thresholds are checked largest first. A 72dp avatar fails the 96dp test and
                // passes the 64dp one, so it gets headlineMedium. The default 40dp falls through
                // to titleMedium.
                size >= 96.dp -> MaterialTheme.typography.displaySmall
                size >= 64.dp -> MaterialTheme.typography.headlineMedium
                else -> MaterialTheme.typography.titleMedium
            },
        )
        // Drawn over the initial when an image URL is available.
        if (images != null && url != null) {
            val context = LocalContext.current
            // Keyed on url only, so the request is rebuilt when the URL changes and kept across
            // other recompositions.
            val request = remember(url) {
                ImageRequest.Builder(context)
                    .data(url)
                    .crossfade(true)
                    .build()
            }
            // matchParentSize fits the image to the Box without changing how the Box is measured.
            // The Box's circular clip rounds the image.
            AsyncImage(
                model = request,
                contentDescription = null,
                imageLoader = images.imageLoader,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** An avatar (40dp by default) with the online presence dot in the bottom-end corner. */
@Composable
fun AvatarWithPresence(
    user: User,
    online: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // Avatar is given the size but not the caller's modifier. The modifier goes on this outer Box
    // instead.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Avatar(user = user, size = size)
        // The dot is 30% of the avatar, so 12dp at the default 40dp. Padding of 15% (1.8dp) leaves
        // a surface-coloured ring, so the online fill inside is 12 - 2*1.8 = 8.4dp.
        val dot = size * 0.3f
        // The dot is shown only while online; it scales and fades in and out.
        AnimatedVisibility(
            visible = online,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
        ) {
            Box(
                modifier = Modifier
                    .size(dot)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .padding(dot * 0.15f)
                    .background(MaterialTheme.colorScheme.online, CircleShape)
                    .semantics { contentDescription = "在线" },
            )
        }
    }
}

/** First code point of the name (surrogate pairs kept whole), uppercased; empty for an empty name. */
fun initial(name: String): String {
    // This guard is needed because offsetByCodePoints(0, 1) throws on an empty string.
    if (name.isEmpty()) return ""
    // The end offset is 1 for an ordinary character and 2 for a surrogate pair, so a pair is never
    // split.
    return name.substring(0, name.offsetByCodePoints(0, 1)).uppercase()
}
