/*
 * Builds an image part named cover from the picked Uri, with file name vol_<id>.jpg, and uploads
 * it for that volume.
 */
package com.melvidex.bilinovel.author

import android.net.Uri

internal suspend fun AuthorWorkManageActivity.uploadVolumeCoverRequest(uri: Uri, volumeId: Int) {
    val part = AuthorMultipartHelper.imagePart(
        contentResolver, cacheDir, "cover", uri,
        "vol_${volumeId}.jpg"
    )
    AuthorApiCaller.unwrap(api.updateVolumeCover(articleId, volumeId, part))
}
