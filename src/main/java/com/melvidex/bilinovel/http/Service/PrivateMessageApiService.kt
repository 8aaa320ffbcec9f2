/*
 * Retrofit contract for private-message endpoints: listing conversations, paging the history with
 * one peer, counting unread messages, marking messages read, and blocking or unblocking a peer.
 * Every call is a POST whose arguments travel as URL query parameters rather than a body. Each
 * call suspends and returns a Retrofit Response, so callers check isSuccessful and the body
 * themselves.
 */
package com.melvidex.bilinovel.http.Service

import com.melvidex.bilinovel.chat.PrivateConversationListResponse
import com.melvidex.bilinovel.chat.PrivateMessageHistoryResponse
import com.melvidex.bilinovel.chat.PrivateReadResponse
import com.melvidex.bilinovel.chat.PrivateUnreadCountResponse

import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Query

interface PrivateMessageApiService {
    @POST("client/bilinovel/message/conversations")
    suspend fun getConversations(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Response<PrivateConversationListResponse>

    /**
     * History pages default to 30 messages, against 20 for conversations, and pageNum starts at 1.
     */
    @POST("client/bilinovel/message/history")
    suspend fun getHistory(
        @Query("peerId") peerId: Long,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 30
    ): Response<PrivateMessageHistoryResponse>

    @POST("client/bilinovel/message/unread_count")
    suspend fun getUnreadCount(): Response<PrivateUnreadCountResponse>

    @POST("client/bilinovel/message/read")
    suspend fun markRead(@Query("peerId") peerId: Long): Response<PrivateReadResponse>

    @POST("client/bilinovel/message/read_all")
    suspend fun markAllRead(): Response<PrivateReadResponse>

    /**
     * Block and unblock reuse the read-result response type.
     */
    @POST("client/bilinovel/message/block")
    suspend fun blockPeer(@Query("peerId") peerId: Long): Response<PrivateReadResponse>

    @POST("client/bilinovel/message/unblock")
    suspend fun unblockPeer(@Query("peerId") peerId: Long): Response<PrivateReadResponse>
}
