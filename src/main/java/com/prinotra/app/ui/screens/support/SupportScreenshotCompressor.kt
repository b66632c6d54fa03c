/*
 * Turns a screenshot at a content Uri into a JPEG of at most MAX_BYTES for upload.
 * compressForUpload reads the image and decodes it at no more than MAX_DIMENSION_PX on its longer
 * side. compressBitmapForUpload then lowers JPEG quality and, while the JPEG is still too big,
 * shrinks the bitmap down toward MIN_DIMENSION_PX. Each method recycles the bitmaps it creates but
 * not the one it was given.
 */
package com.prinotra.app.ui.screens.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * Downscales and JPEG-compresses support screenshots before upload.
 */
internal object SupportScreenshotCompressor {
    private const val MAX_BYTES = 512000
    private const val MAX_DIMENSION_PX = 1280
    private const val MIN_DIMENSION_PX = 480
    private const val MIN_JPEG_QUALITY = 40

    fun compressForUpload(context: Context, uri: Uri): ScreenshotCompressResult {
        val bytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        } ?: return ScreenshotCompressResult.Unreadable
        if (bytes.isEmpty()) return ScreenshotCompressResult.Unreadable

        // The first pass reads only the dimensions, without allocating pixels; non-positive sizes
        // mean the bytes could not be decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return ScreenshotCompressResult.Unreadable
        }

        val sampleSize = calculateSampleSize(
            bounds.outWidth,
            bounds.outHeight,
            MAX_DIMENSION_PX
        )
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
            ?: return ScreenshotCompressResult.Unreadable

        var working = scaleDownIfNeeded(sampled, MAX_DIMENSION_PX)
        // scaleDownIfNeeded returns its input when it already fits, so the sampled bitmap is freed
        // only when a separate scaled copy was made.
        if (working !== sampled) {
            sampled.recycle()
        }

        try {
            var jpeg = compressBitmapForUpload(working)
            if (jpeg == null) return ScreenshotCompressResult.TooLarge
            return ScreenshotCompressResult.Ready(jpeg)
        } finally {
            working.recycle()
        }
    }

    /**
     * Doubles the sample size until both halved sides, divided by it, fall below the limit. For
     * 4000x3000 with 1280, the halves 2000 and 1500 fail at 1, then 1000 and 750 pass at 2.
     */
    internal fun calculateSampleSize(width: Int, height: Int, maxDimensionPx: Int): Int {
        var sampleSize = 1
        val halfW = width / 2
        val halfH = height / 2
        while (halfW / sampleSize >= maxDimensionPx || halfH / sampleSize >= maxDimensionPx) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Returns null once a bitmap whose longer side is at most MIN_DIMENSION_PX still cannot fit
     * within MAX_BYTES.
     */
    internal fun compressBitmapForUpload(source: Bitmap): ByteArray? {
        var current = source
        var ownsCurrent = false
        try {
            while (true) {
                val jpeg = compressToJpegUnderLimit(current)
                // The size is checked again because compressToJpegUnderLimit may hand back its
                // last, oversized attempt.
                if (jpeg != null && jpeg.size <= MAX_BYTES) {
                    return jpeg
                }
                val maxDim = maxOf(current.width, current.height)
                if (maxDim <= MIN_DIMENSION_PX) {
                    return null
                }
                // Each round shrinks by 15%, because the ratio to MIN_DIMENSION_PX is raised to at
                // least 0.85. For example, 1280x960 becomes 1088x816, and neither side is allowed
                // below MIN_DIMENSION_PX.
                val scale = (MIN_DIMENSION_PX.toFloat() / maxDim).coerceAtLeast(0.85f)
                val scaled = Bitmap.createScaledBitmap(
                    current,
                    (current.width * scale).roundToInt().coerceAtLeast(MIN_DIMENSION_PX),
                    (current.height * scale).roundToInt().coerceAtLeast(MIN_DIMENSION_PX),
                    true
                )
                // The caller's source is never recycled here; only copies made in this loop are.
                if (ownsCurrent) {
                    current.recycle()
                }
                current = scaled
                ownsCurrent = true
            }
        } finally {
            if (ownsCurrent) {
                current.recycle()
            }
        }
    }

    private fun scaleDownIfNeeded(bitmap: Bitmap, maxDimensionPx: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val maxDim = maxOf(width, height)
        if (maxDim <= maxDimensionPx) {
            return bitmap
        }
        // Keeps the aspect ratio: 2000x1500 with a limit of 1280 gives a ratio of 0.64 and a size
        // of 1280x960.
        val ratio = maxDimensionPx.toFloat() / maxDim
        val newWidth = (width * ratio).roundToInt().coerceAtLeast(1)
        val newHeight = (height * ratio).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    /**
     * Tries qualities 90, 80 and so on down to 40, and returns the first JPEG within MAX_BYTES.
     * Otherwise it returns the last attempt, which is still oversized, or null if the very first
     * compress call fails.
     */
    private fun compressToJpegUnderLimit(bitmap: Bitmap): ByteArray? {
        var quality = 90
        var lastJpeg: ByteArray? = null
        while (quality >= MIN_JPEG_QUALITY) {
            val out = ByteArrayOutputStream()
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                return lastJpeg
            }
            val jpeg = out.toByteArray()
            lastJpeg = jpeg
            if (jpeg.size <= MAX_BYTES) {
                return jpeg
            }
            quality -= 10
        }
        return lastJpeg
    }
}
