/*
 * Moves one chapter of articleId into targetVolumeId, returning AuthorApiCaller.unwrap's result.
 */
package com.melvidex.bilinovel.author

internal suspend fun AuthorWorkManageActivity.moveChapterRequest(chapterId: Int, targetVolumeId: Int): Any? =
    AuthorApiCaller.unwrap(api.moveChapter(articleId, chapterId, targetVolumeId))
