/*
 * Loads an article's chapter catalog through readResult: a null catalog triggers onRefreshSkipped,
 * otherwise onSuccess receives the volumes and the catalog name.
 */
package com.melvidex.bilinovel.http

suspend fun NetworkRequestUtil.loadChapter(
    onError: (Throwable) -> Unit,
    articleId: Int,
    manualRefresh: Boolean,
    onRefreshSkipped: () -> Unit,
    onSuccess: (Any?, String?) -> Unit,
) {
    readResult(
        { chapterCatalog(articleId, manualRefresh) },
        { catalog -> if (catalog == null) onRefreshSkipped() else onSuccess(catalog.volumes, catalog.name) },
        onError
    )
}
