/*
 * Sends a delete request for the draft's id and unwraps the API response.
 */
package com.melvidex.bilinovel.author

import com.melvidex.bilinovel.http.Service.AuthorDraftItem

internal suspend fun AuthorWorkManageActivity.deleteDraftRequest(item: AuthorDraftItem) {
    AuthorApiCaller.unwrap(api.deleteDraft(item.draftid))
}
