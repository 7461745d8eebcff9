/*
 * Turns the crop dialog's zoom and pan into source-pixel geometry: baseScale gives the fill scale,
 * clampOffset limits panning so the image always covers the frame, and area maps the frame back to
 * a square CropArea. Both methods multiply baseScale by zoom, so they must get the same frame,
 * zoom and offset for the crop to match the screen.
 */
package com.zalreria.chat.ui.profile

import androidx.compose.ui.geometry.Offset
import com.zalreria.chat.media.CropArea
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * 头像裁剪的纯几何工具 | Pure crop geometry
 *
 * 坐标系：图片以中心对齐缩放到方形裁切框。[offset] 是图像中心相对裁切框中心的屏幕位移；
 * 除以总缩放即换回原图像素，再得 [CropArea]。
 * Coordinate system: the image is center-aligned and scaled into the square crop frame. [offset] is the on-screen
 * displacement of the image center from the frame center; dividing by the total scale returns source pixels and a [CropArea].
 */
object AvatarCrop {
    /** 最大缩放倍数 | Maximum zoom | 相对「刚好铺满裁切框」的缩放 | Relative to the fill scale. */
    const val MAX_ZOOM = 5f

    /**
     * 铺满裁切框的基础缩放：短边恰好等于裁切框边长。
     * Fill scale: the shorter image side exactly matches the frame side.
     */
    fun baseScale(
        imageWidth: Int,
        imageHeight: Int,
        frame: Float,
    ): Float = frame / minOf(imageWidth, imageHeight)

    /**
     * 把偏移钳在允许范围（裁切框内不露出空白）| Clamps offsets so the crop frame never shows empty space.
     */
    fun clampOffset(
        imageWidth: Int,
        imageHeight: Int,
        frame: Float,
        zoom: Float,
        offset: Offset,
    ): Offset {
        // For a 1000x500 image, frame 300 and zoom 1, total is 0.6, so the image is shown at
        // 600x300, maxX is 150 and maxY is 0, which allows horizontal pan only.
        val total = baseScale(imageWidth, imageHeight, frame) * zoom
        val displayW = imageWidth * total
        val displayH = imageHeight * total
        // The floor at zero keeps the range valid when zoom is below 1, since coerceIn throws if
        // its minimum exceeds its maximum.
        val maxX = ((displayW - frame) / 2f).coerceAtLeast(0f)
        val maxY = ((displayH - frame) / 2f).coerceAtLeast(0f)
        return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
    }

    /**
     * 裁切框内可见区域 → 原图坐标的 [CropArea] | Convert the visible crop frame into a [CropArea] in image coordinates.
     */
    fun area(
        imageWidth: Int,
        imageHeight: Int,
        frame: Float,
        zoom: Float,
        offset: Offset,
    ): CropArea {
        val total = baseScale(imageWidth, imageHeight, frame) * zoom
        // With the same image at zoom 2, total is 1.2 and side is floor(250) = 250, which is
        // capped at the shorter image side.
        val side = floor(frame / total).toInt().coerceIn(1, minOf(imageWidth, imageHeight))
        // Offset is divided by total to turn screen pixels into source pixels, then subtracted,
        // because moving the image right shows more of its left part; offset.x 120 gives 500 - 100
        // = 400.
        val centerX = imageWidth / 2f - offset.x / total
        val centerY = imageHeight / 2f - offset.y / total
        // Here left is 400 - 125 = 275; side never exceeds either dimension, so the upper bound is
        // never negative.
        val left = (centerX - side / 2f).roundToInt().coerceIn(0, imageWidth - side)
        val top = (centerY - side / 2f).roundToInt().coerceIn(0, imageHeight - side)
        return CropArea(left, top, side)
    }
}
