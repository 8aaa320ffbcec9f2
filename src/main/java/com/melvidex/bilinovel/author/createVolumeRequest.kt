package com.melvidex.bilinovel.author

import android.net.Uri

import com.melvidex.bilinovel.http.Service.AuthorChapterRow

internal suspend fun AuthorWorkManageActivity.createVolumeRequest(coverUri: Uri?, name: String): AuthorChapterRow {
    // With no cover Uri, cover stays null and createVolume gets null.
    val cover = coverUri?.let { uri ->
        AuthorMultipartHelper.imagePart(contentResolver, cacheDir, "cover", uri, "new_vol.jpg")
    }
    val r = api.createVolume(articleId, name, cover)
    return AuthorApiCaller.unwrap(r)
}
