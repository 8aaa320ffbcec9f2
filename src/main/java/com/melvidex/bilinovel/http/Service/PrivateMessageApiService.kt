package com.melvidex.bilinovel.http.Service

import com.melvidex.bilinovel.chat.PrivateConversationListResponse
import com.melvidex.bilinovel.chat.PrivateMessageHistoryResponse
import com.melvidex.bilinovel.chat.PrivateReadResponse
import com.melvidex.bilinovel.chat.PrivateUnreadCountResponse

import h4.o_2
import h4.t_2

/**
 * Private message endpoints. Each call suspends and returns the response wrapper rather than the
 * bare body.
 */
interface PrivateMessageApiService {
    @o_2("client/bilinovel/message/conversations")
    suspend fun getConversations(
        @t_2("pageNum") pageNum: Int = 1,
        @t_2("pageSize") pageSize: Int = 20
    ): f4.Response<PrivateConversationListResponse>

    /**
     * History pages default to 30 messages and conversation lists to 20. Both default to page 1.
     */
    @o_2("client/bilinovel/message/history")
    suspend fun getHistory(
        @t_2("peerId") peerId: Long,
        @t_2("pageNum") pageNum: Int = 1,
        @t_2("pageSize") pageSize: Int = 30
    ): f4.Response<PrivateMessageHistoryResponse>

    @o_2("client/bilinovel/message/unread_count")
    suspend fun getUnreadCount(): f4.Response<PrivateUnreadCountResponse>

    @o_2("client/bilinovel/message/read")
    suspend fun markRead(@t_2("peerId") peerId: Long): f4.Response<PrivateReadResponse>

    @o_2("client/bilinovel/message/read_all")
    suspend fun markAllRead(): f4.Response<PrivateReadResponse>

    /**
     * Blocking and unblocking reuse PrivateReadResponse as their reply type, like the read calls.
     */
    @o_2("client/bilinovel/message/block")
    suspend fun blockPeer(@t_2("peerId") peerId: Long): f4.Response<PrivateReadResponse>

    @o_2("client/bilinovel/message/unblock")
    suspend fun unblockPeer(@t_2("peerId") peerId: Long): f4.Response<PrivateReadResponse>
}
