/*
 * Fetches private-message history with peerId using the fixed arguments 1 and 50, and returns the
 * raw Retrofit response.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.chat.PrivateMessageHistoryResponse
import retrofit2.Response

private suspend fun ChatConversationActivity.fetchHistoryResponse(): Response<PrivateMessageHistoryResponse> {
    return apiService.getHistory(peerId, 1, 50)
}
