/*
 * Fetches this work's drafts by articleId and returns the unwrapped list.
 */
package com.melvidex.bilinovel.author

import com.melvidex.bilinovel.http.Service.AuthorDraftItem

internal suspend fun AuthorWorkManageActivity.loadDrafts(): List<AuthorDraftItem> {
    return AuthorApiCaller.unwrap(api.listDrafts(articleId))
}
