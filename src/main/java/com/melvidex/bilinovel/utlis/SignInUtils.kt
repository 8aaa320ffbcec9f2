package com.melvidex.bilinovel.utlis

import com.melvidex.bilinovel.User.Entity.SignInResponse
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.TaskApiService

/**
 * Daily sign-in through task/sign_in. The request is sent with the login token by the shared
 * client; callers run it off the main thread.
 */
object SignInUtils {

    /**
     * [responseCode] is 0 on success, otherwise the business code, or the HTTP code when the
     * request failed. [givePoints] is the number of points awarded, 0 if unknown.
     */
    data class SignInResult(val responseCode: Int, val givePoints: Int)

    suspend fun signIn(): SignInResult {
        val response = RetrofitClient.getService(TaskApiService::class.java).signIn()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            return SignInResult(response.code(), 0)
        }
        if (body.code != 200) return SignInResult(body.code, 0)
        // Gson may leave data null when the server omits it, despite the non-null type.
        val data: SignInResponse? = body.data
        return SignInResult(0, data?.points ?: 0)
    }
}
