/*
 * Declares Retrofit suspend calls that list notifications, mark them read singly, by topic or all
 * at once, and count unread ones. Each call is a POST that carries its arguments as query
 * parameters and returns a Response, so callers must check the HTTP status themselves.
 */
package com.melvidex.bilinovel.http.Service

import com.melvidex.bilinovel.notification.MarkNotificationReadResponse
import com.melvidex.bilinovel.notification.NotificationListResponse
import com.melvidex.bilinovel.notification.UnreadNotificationCountResponse

import retrofit2.Response

import retrofit2.http.POST
import retrofit2.http.Query

interface NotificationApiService {
    /**
     * Retrofit drops a null query value, so the default type sends no filter; pages default to 1
     * with 20 items.
     */
    @POST("client/bilinovel/notification/list")
    suspend fun getNotifications(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("type") type: String? = null,
    ): Response<NotificationListResponse>

    @POST("client/bilinovel/notification/read")
    suspend fun markRead(
        @Query("notifyId") notifyId: Long,
    ): Response<MarkNotificationReadResponse>

    @POST("client/bilinovel/notification/read_by_topic")
    suspend fun markReadByTopic(
        @Query("topicId") topicId: Long,
    ): Response<MarkNotificationReadResponse>

    @POST("client/bilinovel/notification/read_all")
    suspend fun markAllRead(
        @Query("type") type: String? = null,
    ): Response<MarkNotificationReadResponse>

    /**
     * The null type follows the same omission rule as the list call.
     */
    @POST("client/bilinovel/notification/unread_count")
    suspend fun getUnreadCount(
        @Query("type") type: String? = null,
    ): Response<UnreadNotificationCountResponse>
}
