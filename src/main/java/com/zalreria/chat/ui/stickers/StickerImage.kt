/*
 * Decides how to draw a chat sticker from its id. Built-in ids resolve through BuiltinStickers to
 * a Lottie asset, while any other id becomes a Coil image request for the URL that fileUrl
 * returns. A paused built-in sticker is frozen at the start frame of its "rest" marker.
 * StickerPlaceholder's text label stands in both for a built-in id with no asset and for a server
 * image that fails to load.
 */
package com.zalreria.chat.ui.stickers

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.ImageLoader
import coil3.compose.SubcomposeAsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.zalreria.chat.data.repository.BuiltinStickers

/** Lottie marker whose start frame is shown while a built-in sticker is paused. */
private const val REST_MARKER = "rest"

/** Accessibility label for a sticker. */
fun stickerDescription(id: String): String =
    if (BuiltinStickers.has(id)) "表情 ${BuiltinStickers.emoji(id)}" else "表情"

/**
 * Renders a built-in sticker as a Lottie animation, looping while [playing]
 * and held at its rest marker otherwise, or a server sticker as an image.
 */
@Composable
fun StickerImage(
    id: String,
    imageLoader: ImageLoader,
    fileUrl: (String) -> String,
    playing: Boolean,
    modifier: Modifier = Modifier,
) {
    if (BuiltinStickers.isBuiltin(id)) {
        // An id can be in the built-in set yet have no asset. Such an id shows the placeholder
        // instead of requesting an asset path that does not exist.
        if (!BuiltinStickers.has(id)) {
            StickerPlaceholder(modifier)
        } else {
            val result = rememberLottieComposition(
                LottieCompositionSpec.Asset(BuiltinStickers.assetPath(id)),
            )
            // This stays null until the asset has been parsed, so both branches below must cope
            // with a null composition.
            val composition = result.value
            if (playing) {
                LottieAnimation(
                    composition,
                    modifier = modifier,
                    iterations = LottieConstants.IterateForever,
                    enableMergePaths = true,
                )
            } else {
                // The marker frame is turned into a 0–1 progress fraction. For example, a rest
                // marker at frame 30 in a 0–60 animation gives 0.5. With no composition yet, or no
                // rest marker, progress falls back to 0f, the first frame.
                val paused = composition?.let { c ->
                    c.getMarker(REST_MARKER)?.let { c.getProgressForFrame(it.startFrame) }
                } ?: 0f
                LottieAnimation(
                    composition,
                    remember<() -> Float>(paused) { { paused } },
                    modifier = modifier,
                    enableMergePaths = true,
                )
            }
        }
    } else {
        // Server sticker: an image fetched by file id; playing has no effect here.
        val ctx = LocalContext.current
        // The request is keyed only on id, so a new fileUrl function or context does not rebuild
        // it.
        val request = remember(id) {
            ImageRequest.Builder(ctx)
                .data(fileUrl(id))
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
        }
        SubcomposeAsyncImage(
            request,
            contentDescription = null,
            imageLoader = imageLoader,
            modifier = modifier,
            error = { StickerPlaceholder() },
            contentScale = ContentScale.Fit,
        )
    }
}

/** Shown in place of a built-in sticker that has no asset. */
@Composable
internal fun StickerPlaceholder(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(
            "[表情]",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
