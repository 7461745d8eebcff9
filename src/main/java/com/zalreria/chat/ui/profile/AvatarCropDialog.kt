/*
 * Shows a full-screen dialog where the user pans and pinch-zooms an image behind a circular mask,
 * then confirms a crop. Zoom and offset are local state tied to the image. The gesture handler
 * writes them, and both the Canvas draw block and the confirm button read them. The confirm button
 * passes them with the frame diameter to AvatarCrop.area to build the CropArea. Offset is the
 * pixel shift of the image center from the canvas center. While busy, dismissal and cancel are
 * blocked and a spinner sits over the preview.
 */
package com.zalreria.chat.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalreria.chat.media.CropArea
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * In-app avatar cropper. The rendered frame and [AvatarCrop] use the same display transform,
 * so gestures preview exactly the normalized source crop.
 */
@Composable
fun AvatarCropDialog(
    image: ImageBitmap,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: (CropArea) -> Unit,
) {
    // Keyed on image, so a new bitmap resets zoom to 1. Gestures keep it within 1 to 5.
    var zoom by remember(image) { mutableFloatStateOf(1f) }
    var offset by remember(image) { mutableStateOf(Offset.Zero) }
    // Zero until the first layout pass. With zero, frame falls back to 1 through max and the
    // confirm button stays disabled.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Inset on each side. For example, a 1080x1600 canvas with a 72px margin gives a frame of 1080
    // - 144 = 936.
    val margin = with(LocalDensity.current) { 24.dp.toPx() }
    // Diameter of the crop circle, inset from the shorter canvas edge.
    val frame = max(1f, minOf(canvasSize.width, canvasSize.height).toFloat() - margin * 2f)
    // Origin of the offset coordinate space, in canvas pixels.
    val center = Offset(canvasSize.width / 2f, canvasSize.height / 2f)

    // A back press or outside tap is ignored while busy, so an in-flight confirm cannot be
    // cancelled that way.
    Dialog(
        onDismissRequest = { if (!busy) onCancel() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "拖动或双指缩放以调整头像范围",
                Modifier
                    .statusBarsPadding()
                    .padding(20.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )

            // weight(1f) gives the preview whatever height remains after the header and buttons.
            // Its size drives frame and center on the next composition.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { canvasSize = it },
            ) {
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = "头像裁剪预览" }
                        .pointerInput(image, canvasSize) {
                            // The pointerInput keys restart this coroutine when the canvas size
                            // changes, so the captured frame and center stay current. Zoom and
                            // offset are state reads and always current.
                            detectTransformGestures(panZoomLock = false) { centroid, pan, gestureZoom, _ ->
                                val nextZoom = (zoom * gestureZoom).coerceIn(1f, AvatarCrop.MAX_ZOOM)
                                // Example: with offset 0, focus (100, 0) and zoom going from 1 to
                                // 2, focusOffset = 100 - 100 * 2 = -100. The image point that sat
                                // 100px right of center is now at 2 * 100 - 100 = 100, so it does
                                // not move.
                                val focus = centroid - center
                                // Keep the point under the gesture centroid fixed while zooming.
                                val focusOffset = focus - (focus - offset) * (nextZoom / zoom)
                                // Assigned only after focusOffset, which needs the old zoom for
                                // the ratio.
                                zoom = nextZoom
                                // Pan is added after the zoom correction. The sum goes through
                                // clampOffset with the same frame and zoom that drawing and
                                // AvatarCrop.area use, so preview and crop share one offset.
                                offset = AvatarCrop.clampOffset(
                                    image.width,
                                    image.height,
                                    frame,
                                    zoom,
                                    focusOffset + pan,
                                )
                            }
                        },
                ) {
                    // Same base scale as the crop math, so the drawn pixels match the area sent on
                    // confirm.
                    val scale = AvatarCrop.baseScale(image.width, image.height, frame) * zoom
                    val drawSize = IntSize(
                        (image.width * scale).roundToInt(),
                        (image.height * scale).roundToInt(),
                    )
                    // Places the scaled image's center at canvas center plus offset.
                    val topLeft = center + offset - Offset(drawSize.width / 2f, drawSize.height / 2f)
                    drawImage(
                        image = image,
                        dstOffset = IntOffset(topLeft.x.roundToInt(), topLeft.y.roundToInt()),
                        dstSize = drawSize,
                        filterQuality = FilterQuality.Medium,
                    )
                    // Even-odd fill leaves the overlapping oval unfilled, so only the area outside
                    // the circle is dimmed.
                    val overlay = Path().apply {
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(Offset.Zero, size))
                        addOval(Rect(center = center, radius = frame / 2f))
                    }
                    drawPath(overlay, Color.Black.copy(alpha = 0.6f))
                    // Outline of the crop circle over the dimmed edge.
                    drawCircle(Color.White, frame / 2f, center, style = Stroke(1.5.dp.toPx()))
                }
                // Drawn over the canvas while a confirm is being processed.
                if (busy) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center).size(40.dp))
                }
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while busy, matching the dismiss guard.
                TextButton(onClick = onCancel, enabled = !busy) { Text("取消", color = Color.White) }
                // Reads zoom and offset at click time. It stays disabled until the canvas is
                // measured, because before that frame is the fallback value 1.
                Button(onClick = {
                    onConfirm(
                        AvatarCrop.area(
                            image.width,
                            image.height,
                            frame,
                            zoom,
                            offset,
                        ),
                    )
                }, enabled = !busy && canvasSize != IntSize.Zero) { Text("应用") }
            }
        }
    }
}
