/*
 * Fetches the chapter tree for the activity's articleId through AuthorApiCaller.unwrap.
 */
package com.melvidex.bilinovel.author

import com.melvidex.bilinovel.http.Service.AuthorChapterTreeData

internal suspend fun AuthorWorkManageActivity.fetchChapterTree(): AuthorChapterTreeData =
    AuthorApiCaller.unwrap(api.chapterTree(articleId))
