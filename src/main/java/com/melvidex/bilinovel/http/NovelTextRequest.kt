/*
 * Returns a chapter's text for the given article by delegating to readCache.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.NovelRead.Entity.TextRequestEntity

suspend fun NetworkRequestUtil.novelTextRequest(
	articleId: Int, chapterid: Int
): TextRequestEntity = readCache.text(articleId, chapterid)
