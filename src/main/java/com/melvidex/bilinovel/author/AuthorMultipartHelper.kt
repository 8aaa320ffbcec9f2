package com.melvidex.bilinovel.author

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

object AuthorMultipartHelper {

    fun textPart(value: String): RequestBody =
        value.toRequestBody("text/plain".toMediaType())

    fun imagePart(
        resolver: ContentResolver,
        cacheDir: File,
        field: String,
        uri: Uri,
        fileName: String,
    ): MultipartBody.Part {
        val cacheFile = File(cacheDir, fileName)
        // A null stream makes error throw IllegalStateException before any part is built; use
        // closes both streams even if copying fails.
        resolver.openInputStream(uri)?.use { input ->
            cacheFile.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: error("无法读取图片")
        return MultipartBody.Part.createFormData(
            field,
            fileName,
            cacheFile.asRequestBody("image/*".toMediaType()),
        )
    }
}
