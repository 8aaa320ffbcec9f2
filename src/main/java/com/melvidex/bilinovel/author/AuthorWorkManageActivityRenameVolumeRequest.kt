/*
 * Renames a volume of this work and unwraps the API response.
 */
package com.melvidex.bilinovel.author

internal suspend fun AuthorWorkManageActivity.renameVolumeRequest(volumeId: Int, newName: String) {
    AuthorApiCaller.unwrap(api.updateVolume(articleId, volumeId, newName))
}
