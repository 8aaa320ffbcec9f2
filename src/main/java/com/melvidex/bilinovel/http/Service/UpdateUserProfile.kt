/*
 * Sends a profile update and routes the result first by HTTP status and then by the body's code.
 * On code 200 with data, the returned user is cached through NetworkRequestUtil before onSuccess
 * sees it. A 401 goes to the unauthorized handling. Every other code, including a missing body,
 * goes to the business error handler.
 */
package com.melvidex.bilinovel.http.Service

import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.UserProfileUpdateRequest

suspend fun updateUserProfile(
    request: UserProfileUpdateRequest,
    util: NetworkRequestUtil,
    onSuccess: (UserEntity) -> Unit,
    onError: (Throwable) -> Unit,
    onUnauthorized: () -> Unit
) {
    try {
        val userService = RetrofitClient.userService
        val response = userService.updateProfile(request)

        // Transport-level failures report the HTTP message and skip the body entirely.
        if (!response.isSuccessful) {
            onError.invoke(Throwable("请求失败: ${response.message()}"))
            return
        }

        val responseBody = response.body()
        when (responseBody?.code) {
            200 -> {
                val userInfo = responseBody?.data
                if (userInfo != null) {
                    util.putCachedUserInfo(userInfo)
                    onSuccess.invoke(userInfo)
                } else {
                    onError.invoke(Throwable("数据为空"))
                }
            }

            401 -> util.handleUnauthorized(responseBody?.code, onUnauthorized)
            else -> util.handleBusinessError(responseBody?.code, responseBody?.message, onError)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        util.dispatchError(e, onError)
    }
}
