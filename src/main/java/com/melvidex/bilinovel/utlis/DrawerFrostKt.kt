/*
 * Helpers for the frosted drawer backdrop. One maps drawer exit progress to a strength. The other
 * copies a window region into a downscaled bitmap, blurs it and delivers the result on the main
 * thread.
 */
@file:JvmName("DrawerFrostKt")

package com.melvidex.bilinovel.utlis

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi
import kotlin.math.ceil

/**
 * Fades 1.5 times as fast as the exit: progress 0 gives 1, 0.4 gives 0.4, and 2/3 or more gives 0.
 */
fun drawerBackdropStrength(exitProgress: Float): Float =
    (1f - exitProgress * 1.5f).coerceIn(0f, 1f)

// 3x3 alpha-weighted box blur, edges clamped.
private fun soften(bitmap: Bitmap) {
    val width = bitmap.width
    val height = bitmap.height
    val source = IntArray(width * height)
    bitmap.getPixels(source, 0, width, 0, 0, width, height)
    val result = IntArray(source.size)
    for (y in 0 until height) {
        for (x in 0 until width) {
            var weight = 0
            var red = 0
            var green = 0
            var blue = 0
            for (dy in -1..1) for (dx in -1..1) {
                // Clamping repeats border pixels. At (0,0), the pixel itself counts four times and
                // its right and lower neighbours count twice each.
                val pixel = source[y.plus(dy).coerceIn(0, height - 1) * width + x.plus(dx).coerceIn(0, width - 1)]
                val alpha = pixel ushr 24
                weight += alpha
                red += (pixel ushr 16 and 255) * alpha
                green += (pixel ushr 8 and 255) * alpha
                blue += (pixel and 255) * alpha
            }
            // Output alpha is the mean of the 3x3 block, and each colour is an alpha-weighted
            // mean. A fully transparent block stays 0.
            if (weight > 0) result[y * width + x] = Color.argb(weight / 9, red / weight, green / weight, blue / weight)
        }
    }
    bitmap.setPixels(result, 0, width, 0, 0, width, height)
}

@RequiresApi(Build.VERSION_CODES.O)
internal fun sampleFrosted(host: Window, rect: Rect, radius: Float, result: (Bitmap?) -> Unit) {
    // An empty region or a FLAG_SECURE window reports null at once, without copying.
    if (rect.isEmpty || host.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) return result(null)
    // PixelCopy scales the region into this smaller bitmap. For example, a 1080x600 rect with
    // radius 8 gives 135x75.
    val width = ceil(rect.width() / radius).toInt().coerceAtLeast(1)
    val height = ceil(rect.height() / radius).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    try {
        PixelCopy.request(host, rect, bitmap, { status ->
            if (status == PixelCopy.SUCCESS) {
                soften(bitmap)
                result(bitmap)
            } else {
                result(null)
            }
        }, Handler(Looper.getMainLooper()))
    } catch (_: IllegalArgumentException) {
        result(null)
    }
}
