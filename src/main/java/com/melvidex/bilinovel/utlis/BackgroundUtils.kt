/*
 * Stores a background choice in the "settings" preferences as a type string, a color string and an
 * image file path, and paints it onto a View. applyBackground reads the type, then either sets the
 * color or decodes the image subsampled to screen size. It falls back to the color when the path
 * is unset, the file is missing or decoding fails. A picked image is first copied into private
 * files. deleteOldBackgroundImage deletes whatever path is still stored, so it must run before the
 * new path is saved. analyzeBackgroundLuminance separately averages the brightness of a bitmap's
 * top, middle and bottom.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View

import java.io.File

/**
 * 背景工具类
 * 统一管理背景设置
 */
object BackgroundUtils {

    private const val PREFS_NAME = "settings"
    const val KEY_BACKGROUND_TYPE = "background_type"
    const val KEY_BACKGROUND_COLOR = "background_color"
    const val KEY_BACKGROUND_IMAGE_PATH = "background_image_path"

    private const val DEFAULT_BACKGROUND_TYPE = "color" // "color" 或 "image"
    private const val DEFAULT_BACKGROUND_COLOR_LIGHT = "#F5F5DC"
    private const val DEFAULT_BACKGROUND_COLOR_DARK = "#121212"

    /**
     * 预定义背景颜色（名称与颜色值）
     */
    data class BackgroundColor(
        val name: String,
        val colorValue: String
    )

    /**
     * Each string is in the form setBackgroundColor stores and Color.parseColor reads. The first
     * entry of each list equals the light or dark default.
     */
    val LIGHT_BACKGROUND_COLORS = listOf(
        BackgroundColor("米白色", "#F5F5DC"),
        BackgroundColor("暖白色", "#FAF3E0"),
        BackgroundColor("奶油白", "#FFF8E7"),
        BackgroundColor("浅黄色", "#FFFFE0"),
        BackgroundColor("柠檬黄", "#FFFACD"),
        BackgroundColor("浅绿色1", "#E3EDCD"),
        BackgroundColor("浅绿色2", "#DFF0D8"),
        BackgroundColor("浅灰色1", "#F2F2F2"),
        BackgroundColor("浅灰色2", "#EAEAEA"),
        BackgroundColor("护眼棕1", "#F4ECD8"),
        BackgroundColor("护眼棕2", "#EFE4C6")
    )

    val DARK_BACKGROUND_COLORS = listOf(
        BackgroundColor("深灰1", "#121212"),
        BackgroundColor("深灰2", "#1C1C1C"),
        BackgroundColor("深灰3", "#222222"),
        BackgroundColor("纯黑", "#000000")
    )

    /**
     * 获取 SharedPreferences
     */
    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 获取背景类型
     */
    fun getBackgroundType(context: Context): BackgroundType {
        val prefs = getPrefs(context)
        val type = prefs.getString(KEY_BACKGROUND_TYPE, DEFAULT_BACKGROUND_TYPE)
        // Anything other than "image" maps to COLOR, including the "color" default and any unknown
        // stored string.
        return if (type == "image") BackgroundType.IMAGE else BackgroundType.COLOR
    }

    /**
     * 设置背景类型
     */
    fun setBackgroundType(context: Context, type: BackgroundType) {
        getPrefs(context).edit().putString(KEY_BACKGROUND_TYPE, when (type) {
            BackgroundType.IMAGE -> "image"
            BackgroundType.COLOR -> "color"
        }).apply()
    }

    /**
     * 获取背景颜色
     */
    fun getBackgroundColor(context: Context, isDarkMode: Boolean = false): Int {
        val prefs = getPrefs(context)
        val defaultColor = if (isDarkMode) DEFAULT_BACKGROUND_COLOR_DARK else DEFAULT_BACKGROUND_COLOR_LIGHT
        // isDarkMode only picks the default when no color is stored; a saved color is returned in
        // both modes. The stored string must be one Color.parseColor accepts.
        return Color.parseColor(prefs.getString(KEY_BACKGROUND_COLOR, defaultColor))
    }

    /**
     * 设置背景颜色
     */
    fun setBackgroundColor(context: Context, colorValue: String) {
        getPrefs(context).edit().putString(KEY_BACKGROUND_COLOR, colorValue).apply()
    }

    /**
     * 获取背景图片路径
     */
    fun getBackgroundImagePath(context: Context): String? {
        return getPrefs(context).getString(KEY_BACKGROUND_IMAGE_PATH, null)
    }

    /**
     * 设置背景图片路径
     */
    fun setBackgroundImagePath(context: Context, path: String?) {
        val prefs = getPrefs(context)

        // A null path removes the key rather than storing null, so getBackgroundImagePath then
        // returns null.
        if (path != null) {
            prefs.edit().putString(KEY_BACKGROUND_IMAGE_PATH, path).apply()
        } else {
            prefs.edit().remove(KEY_BACKGROUND_IMAGE_PATH).apply()
        }
    }

    /**
     * 应用背景到指定View
     */
    fun applyBackground(
        context: Context,
        targetView: View,
        isDarkMode: Boolean = false
    ) {
        // IMAGE mode falls back to the stored or default color in two cases: the path is unset or
        // its file is gone, or decoding returns null.
        when (getBackgroundType(context)) {
            BackgroundType.COLOR -> {
                targetView.setBackgroundColor(getBackgroundColor(context, isDarkMode))
            }
            BackgroundType.IMAGE -> {
                val path = getBackgroundImagePath(context)
                if (path != null && File(path).exists()) {
                    val bitmap = decodeSampledBitmapForScreen(context, path)
                    if (bitmap != null) {
                        targetView.background = BitmapDrawable(context.resources, bitmap)
                    } else {
                        targetView.setBackgroundColor(getBackgroundColor(context, isDarkMode))
                    }
                } else {
                    // 图片不存在，回退到颜色模式
                    targetView.setBackgroundColor(getBackgroundColor(context, isDarkMode))
                }
            }
        }
    }

    fun getDefaultBackgroundColor(isDarkMode: Boolean): Int {
        return Color.parseColor(if (isDarkMode) DEFAULT_BACKGROUND_COLOR_DARK else DEFAULT_BACKGROUND_COLOR_LIGHT)
    }

    /**
     * 复制图片到应用私有存储
     */
    fun copyImageToInternalStorage(context: Context, sourceUri: Uri): String? {
        return try {
            val inputStream = context.contentResolver.openInputStream(sourceUri)
            // The millisecond timestamp gives each copy a new file name, and the file is named
            // .jpg whatever the source format. Older copies remain until deleteOldBackgroundImage
            // removes the one whose path is stored.
            val file = File(context.filesDir, "background_${System.currentTimeMillis()}.jpg")
            inputStream?.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 删除旧的背景图片文件
     */
    fun deleteOldBackgroundImage(context: Context) {
        // Deletes the currently stored path. If called after setBackgroundImagePath has saved a
        // new copy, it would remove that new file.
        getBackgroundImagePath(context)?.let {
            val oldFile = File(it)
            if (oldFile.exists()) {
                oldFile.delete()
            }
        }
    }

    data class BackgroundLuminance(
        val top: Float,
        val center: Float,
        val bottom: Float
    )

    /**
     * 采样计算背景图片顶部、中部和底部区域的平均亮度。
     * 使用缩小的bitmap来提高性能。
     */
    fun analyzeBackgroundLuminance(bitmap: Bitmap): BackgroundLuminance? {
        return try {
            // 缩小bitmap以提高采样性能，使用抗锯齿确保质量
            val targetWidth = 16
            val targetHeight = 48
            // Filtered scaling to 16×48 averages the image into 768 pixels, so the loops below
            // cost the same for any source size.
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
            
            val topEndRow = (targetHeight * 0.2f).toInt().coerceAtLeast(1)
            // With 48 rows, topEndRow = 9 and bottomStartRow = 38, giving strips of rows 0–8, 9–37
            // and 38–47. coerceIn keeps both the center and bottom strips at least one row tall.
            val bottomStartRow = (targetHeight * 0.8f).toInt().coerceIn(topEndRow + 1, targetHeight - 1)
            
            fun stripLuminance(startRow: Int, endRow: Int): Float {
                var sum = 0f
                var count = 0
                for (y in startRow until endRow) {
                    for (x in 0 until targetWidth) {
                        sum += Color.luminance(scaledBitmap.getPixel(x, y))
                        count++
                    }
                }
                // An empty strip returns mid-grey 0.5 instead of dividing by zero.
                return if (count == 0) 0.5f else sum / count
            }
            
            val topLuminance = stripLuminance(0, topEndRow)
            val centerLuminance = stripLuminance(topEndRow, bottomStartRow)
            val bottomLuminance = stripLuminance(bottomStartRow, targetHeight)
            
            // 如果缩放了，回收缩放后的bitmap（如果原bitmap没有缩放，scaledBitmap就是原bitmap）
            if (scaledBitmap != bitmap) {
                // createScaledBitmap can hand back the source itself when sizes already match.
                // Only a distinct copy is recycled, never the caller's bitmap.
                scaledBitmap.recycle()
            }
            
            BackgroundLuminance(topLuminance, centerLuminance, bottomLuminance)
        } catch (e: OutOfMemoryError) {
            // Allocation failure or any exception yields null rather than a partial result.
            null
        } catch (e: Exception) {
            null
        }
    }

    fun decodeSampledBitmapForScreen(context: Context, path: String): Bitmap? {
        val metrics = context.resources.displayMetrics
        // The display's pixel width and height become the requested size, so large images are
        // subsampled toward screen size.
        return decodeSampledBitmapFromFile(path, metrics.widthPixels, metrics.heightPixels)
    }

    fun decodeSampledBitmapFromFile(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        if (path.isBlank() || reqWidth <= 0 || reqHeight <= 0 || !File(path).exists()) {
            return null
        }
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass sets inJustDecodeBounds, so only the header is read into outWidth
            // and outHeight and no pixels are allocated.
            BitmapFactory.decodeFile(path, bounds)
            // A zero or negative size means the header could not be read as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null
            }

            BitmapFactory.Options().apply {
                // The second pass decodes pixels with a fresh Options whose only setting is the
                // computed inSampleSize.
                inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight)
            }.let { options ->
                BitmapFactory.decodeFile(path, options)
            }
        } catch (e: OutOfMemoryError) {
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Example: a 4320×7680 image with a 1080×1920 request has halves of 2160 and 3840. sampleSize
     * goes 1, 2, 4 and stops because 3840/4 = 960 < 1920, so it decodes at 1080×1920. An image no
     * larger than the request keeps 1.
     */
    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            var halfHeight = height / 2
            var halfWidth = width / 2
            // sampleSize doubles only while both halved sides, divided by it, still reach the
            // requested size. The result therefore stays a power of two.
            while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
                sampleSize *= 2
            }
        }
        return sampleSize
    }
}
