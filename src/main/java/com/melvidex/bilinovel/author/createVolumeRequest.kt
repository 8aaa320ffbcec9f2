package com.melvidex.bilinovel.author

import android.net.Uri
import okhttp3.MultipartBody

import com.melvidex.bilinovel.http.Service.AuthorChapterRow

internal suspend fun AuthorWorkManageActivity.createVolumeRequest(coverUri: Uri?, name: String): AuthorChapterRow {
    // With no cover Uri an empty "cover" text part is sent: a multipart body needs at least one part.
    val cover = coverUri?.let { uri ->
        AuthorMultipartHelper.imagePart(contentResolver, cacheDir, "cover", uri, "new_vol.jpg")
    } ?: MultipartBody.Part.createFormData("cover", "")
    val r = api.createVolume(articleId, name, cover)
    return AuthorApiCaller.unwrap(r)
}
