package com.melvidex.bilinovel.author

/**
 * There is no dispatcher switch here, so the caller chooses the context.
 */
private suspend fun AuthorWorkManageActivity.deleteChapterRequest(chapterId: Int): Any? =
    AuthorApiCaller.unwrap(api.deleteChapter(articleId, chapterId))
