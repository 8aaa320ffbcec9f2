/*
 * Turns a Retrofit response wrapped in BaseResponse into its payload or an IllegalStateException.
 * Both methods check, in order, HTTP success, a non-null body and body code 200. unwrap also
 * requires non-null data, while ensureSuccess fits calls whose data is not needed.
 */
package com.melvidex.bilinovel.author

import com.melvidex.bilinovel.http.Service.BaseResponse
import retrofit2.Response

object AuthorApiCaller {

    suspend fun <T> unwrap(response: Response<BaseResponse<T>>): T {
        if (!response.isSuccessful) {
            throw IllegalStateException("网络错误 ${response.message()}")
        }
        val body = response.body()
            ?: throw IllegalStateException("响应为空")
        if (body.code != 200) {
            // A blank server message falls back to a generic failure text.
            throw IllegalStateException(body.message.ifBlank { "请求失败" })
        }
        return body.data ?: throw IllegalStateException("数据为空")
    }

    suspend fun <T> ensureSuccess(response: Response<BaseResponse<T>>) {
        if (!response.isSuccessful) {
            throw IllegalStateException("网络错误 ${response.message()}")
        }
        val body = response.body()
            ?: throw IllegalStateException("响应为空")
        if (body.code != 200) {
            throw IllegalStateException(body.message.ifBlank { "请求失败" })
        }
    }
}
