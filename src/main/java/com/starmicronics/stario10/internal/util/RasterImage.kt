/*
 * Converts an Android bitmap to one-bit raster data in three stages. grayLevels reads every pixel
 * and reduces it to a luminance over white. dither or binarize then chooses black or white per
 * pixel and writes the result back through store. toBase64 packs the grey levels into bits at a
 * fixed 128 cut-off. Because store writes only pure black and white, toBase64 after either
 * conversion packs exactly the chosen dots.
 */
package com.starmicronics.stario10.internal.util

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64

/**
 * A one-bit raster of a bitmap. dither() and binarize() turn the bitmap's pixels into opaque black
 * and white in place; toBase64() then packs them as the raster data of an image entry.
 *
 * Raster data format (what the command's "source", "width" and "height" describe): one row after
 * another, top to bottom; each row is ceil(width / 8) bytes, the leftmost dot in the most
 * significant bit, a set bit is a black (printed) dot, unused bits at the row end are 0; the bytes
 * are Base64 encoded on one line (NO_WRAP), as the other binary values of the command are. The
 * rows being padded to whole bytes is why callers round the reported width up to a multiple of 8.
 *
 * Transparent pixels count as white (a pixel is composited over white before its luminance is
 * taken), so padding columns of a fresh ARGB_8888 bitmap print nothing.
 */
internal class RasterImage(private val bitmap: Bitmap) {
    val width: Int
        get() = bitmap.width

    val height: Int
        get() = bitmap.height

    /**
     * Floyd-Steinberg error diffusion at the mid grey level (128).
     */
    fun dither() {
        val gray = grayLevels()
        val error = FloatArray(gray.size) { gray[it].toFloat() }
        val black = BooleanArray(gray.size)
        // Pixels are visited row by row, left to right, and error goes only to pixels not yet
        // visited, so this order is required.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val old = error[index]
                val isBlack = old < 128f
                black[index] = isBlack
                // The error is spread 7/16 right, 3/16 below left, 5/16 below and 1/16 below
                // right; e.g. grey 100 becomes black with error 100, and its right neighbour rises
                // by 43.75.
                val diff = old - (if (isBlack) 0f else 255f)
                // The x bound stops index + 1 from wrapping into the first pixel of the next row.
                if (x + 1 < width) {
                    error[index + 1] += diff * 7f / 16f
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        error[index + width - 1] += diff * 3f / 16f
                    }
                    error[index + width] += diff * 5f / 16f
                    if (x + 1 < width) {
                        error[index + width + 1] += diff * 1f / 16f
                    }
                }
            }
        }
        store(black)
    }

    /**
     * A pixel whose grey level is below threshold becomes black, any other becomes white.
     */
    fun binarize(threshold: Int) {
        val gray = grayLevels()
        // Threshold 0 leaves every pixel white, and 256 makes every pixel black.
        store(BooleanArray(gray.size) { gray[it] < threshold })
    }

    fun toBase64(): String {
        val gray = grayLevels()
        val bytesPerRow = (width + 7) / 8
        val data = ByteArray(bytesPerRow * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (gray[y * width + x] < 128) {
                    val index = y * bytesPerRow + x / 8
                    // Example: width 10 gives 2 bytes per row, and x = 9 sets bit 0x40 of the
                    // row's second byte; bits never set stay 0 because the array starts zeroed.
                    data[index] = (data[index].toInt() or (0x80 ushr (x % 8))).toByte()
                }
            }
        }
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * Luminance 0 (black) to 255 (white) per pixel, row by row, after compositing over white.
     */
    private fun grayLevels(): IntArray {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return IntArray(pixels.size) {
            val pixel = pixels[it]
            val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
            // A fully transparent pixel yields 255, while opaque black at alpha 128 yields 255 -
            // 255 * 128 / 255 = 127, just below the 128 cut-off.
            255 - (255 - luminance) * Color.alpha(pixel) / 255
        }
    }

    private fun store(black: BooleanArray) {
        val pixels = IntArray(black.size) { if (black[it]) Color.BLACK else Color.WHITE }
        // setPixels requires a mutable bitmap.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }
}
