package com.melvidex.bilinovel.User

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.File
import java.io.IOException

/**
 * Turns a picked image (any format the platform decodes, e.g. HEIF) into a bounded JPEG in
 * cacheDir, which the crop screen can read. Runs on an IO thread; failures throw with a message
 * that the caller shows as a toast.
 */
object AvatarImagePreparation {

    /** Longest side of the prepared image, in pixels. */
    private const val MAX_SOURCE_PX = 2048

    @Throws(IOException::class)
    fun prepare(context: Context, sourceUri: Uri): File {
        val bitmap = try {
            decode(context, sourceUri)
        } catch (error: IOException) {
            throw error
        } catch (error: Exception) {
            throw IOException("图片读取失败，请重新选择", error)
        } ?: throw IOException("图片读取失败，请重新选择")
        val file = File.createTempFile("avatar_source_", ".jpg", context.cacheDir)
        try {
            file.outputStream().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                    throw IOException("图片处理失败，请重新选择")
                }
            }
        } catch (error: IOException) {
            file.delete()
            throw error
        } finally {
            bitmap.recycle()
        }
        return file
    }

    private fun decode(context: Context, sourceUri: Uri): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, sourceUri)
            return ImageDecoder.decodeBitmap(source, AvatarHeaderDecodedListener())
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(sourceUri)?.use {
            BitmapFactory.decodeStream(it, null, bounds)
        } ?: throw IOException("无法读取所选图片")
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SOURCE_PX) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(sourceUri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
    }

    /** Scales the decode down to MAX_SOURCE_PX and asks for a software bitmap that can be compressed. */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.P)
    fun configureDecoder(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        val width = info.size.width
        val height = info.size.height
        val longest = maxOf(width, height)
        if (longest > MAX_SOURCE_PX) {
            val scale = MAX_SOURCE_PX.toFloat() / longest
            decoder.setTargetSize(
                maxOf(1, (width * scale).toInt()),
                maxOf(1, (height * scale).toInt())
            )
        }
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
