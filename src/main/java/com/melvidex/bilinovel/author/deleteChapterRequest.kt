/*
 * Deletes one chapter of the activity's articleId, returning AuthorApiCaller.unwrap's result.
 */
package com.melvidex.bilinovel.author

internal suspend fun AuthorWorkManageActivity.deleteChapterRequest(chapterId: Int): Any? =
    AuthorApiCaller.unwrap(api.deleteChapter(articleId, chapterId))
