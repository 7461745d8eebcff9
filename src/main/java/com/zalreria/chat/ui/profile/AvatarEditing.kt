/*
 * Lets the user pick an image with the system photo picker, decode it, crop it in a dialog and
 * compress the crop into a file, and draws a tappable avatar with an edit badge. In avatarPicker,
 * the launcher's result fills cropSource, and a non-null cropSource shows AvatarCropDialog.
 * Confirming the dialog passes the crop to the compressor and then hands the file to onCropped.
 * One preparing flag covers both the decode and the compress step and is handed out through the
 * returned AvatarPicker. EditableAvatar only draws and reports taps through onEdit.
 */
package com.zalreria.chat.ui.profile

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalreria.chat.R
import com.zalreria.chat.media.ImageCompressor
import com.zalreria.chat.ui.AppIcon
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Diameter of the avatar shown on the profile screen. */
internal val PROFILE_AVATAR_SIZE = 104.dp

/** Pick → decode → crop → compress. [onCropped] receives a ready upload. */
@Composable
internal fun avatarPicker(
    onCropped: (File) -> Unit,
    onError: (String) -> Unit,
): AvatarPicker {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once and built from the application context, so the compressor never holds the
    // Activity.
    val compressor = remember { ImageCompressor(context.applicationContext) }
    // The crop dialog is shown exactly while this is non-null.
    var cropSource by remember { mutableStateOf<Bitmap?>(null) }
    // Kept as a MutableState object rather than a delegate so the same state can be passed into
    // AvatarPicker.
    val preparing = remember { mutableStateOf(false) }

    // A null uri means the user closed the picker without choosing, and nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            preparing.value = true
            try {
                cropSource = compressor.decodeForAvatar(uri)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope when the composable leaves still ends the
                // coroutine instead of being reported as a read error.
                throw e
            } catch (e: Exception) {
                onError("无法读取该图片，请选择其他图片")
            } finally {
                // Runs on success, failure and cancellation alike, so the flag cannot stay stuck
                // on.
                preparing.value = false
            }
        }
    }

    // Replacing or clearing cropSource changes the DisposableEffect key, which disposes the old
    // effect and recycles the previous bitmap.
    cropSource?.let { source ->
        // Recycle the decoded source once it leaves composition.
        DisposableEffect(source) { onDispose { source.recycle() } }
        val image = remember(source) { source.asImageBitmap() }
        AvatarCropDialog(
            image = image,
            busy = preparing.value,
            onCancel = { cropSource = null },
            onConfirm = { crop ->
                scope.launch {
                    preparing.value = true
                    try {
                        // The bitmap is recycled only after the finally block clears cropSource
                        // and the dialog leaves composition, so the compressor never reads a
                        // recycled source.
                        onCropped(compressor.avatar(source, crop))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        onError("图片处理失败，请重试")
                    } finally {
                        preparing.value = false
                        // Closes the dialog whatever the outcome, so after a failed compression
                        // the user must pick the image again.
                        cropSource = null
                    }
                }
            },
        )
    }

    // Keyed on the launcher, so callers get the same AvatarPicker across recompositions.
    return remember(picker) {
        AvatarPicker(
            launch = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            preparingState = preparing,
        )
    }
}

/**
 * Avatar that opens the editor when tapped, with a progress overlay while [busy]
 * and a camera badge while [editable].
 */
@Composable
internal fun EditableAvatar(
    editable: Boolean,
    busy: Boolean,
    label: String,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    avatar: @Composable () -> Unit,
) {
    Box(modifier) {
        // Taps are disabled while busy, so a second pick cannot start during a decode or a
        // compression.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .clickable(enabled = editable && !busy, onClickLabel = label, onClick = onEdit),
            contentAlignment = Alignment.Center,
        ) {
            avatar()
            if (busy) {
                // Dims the avatar's square (PROFILE_AVATAR_SIZE on the profile, smaller in the group
                // details), which the circular clip above trims to a circle.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(32.dp),
                        color = Color.White,
                        strokeWidth = 3.dp,
                    )
                }
            }
        }
        // The badge is hidden while busy, together with the disabled tap above.
        if (editable && !busy) {
            // The outer disc is 40dp. The 3dp padding leaves a 34dp primary disc inside a 3dp
            // surface ring, and the 4dp offset pushes the badge past the avatar's corner.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 4.dp, y = 4.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    // surface-coloured ring around the badge
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(3.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable(onClickLabel = label, onClick = onEdit),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(
                    R.drawable.ic_photo_camera,
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}
