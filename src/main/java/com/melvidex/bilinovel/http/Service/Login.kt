/*
 * Logs a user in through a two-step challenge exchange and reports the resulting token. login
 * first asks the server for a challenge for the user name. It then signs the challenge together
 * with the credentials, a random nonce and the current time, and sends the result as a Login body
 * through NetworkRequestUtil.makeRequest. Every failure path ends in onError, except the early
 * foreground check, which returns without calling either callback.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.LoginChallengeRequest
import com.melvidex.bilinovel.http.Service.LoginResponse
import java.util.UUID

suspend fun login(util: NetworkRequestUtil, uname: String, pass: String, onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
    // Nothing is sent and neither callback runs while the app is in the background.
    if (!util.isAppInForeground) return

    try {
        val userService = RetrofitClient.userService
        val challengeRes =
            userService.loginChallenge(LoginChallengeRequest(uname))

        if (!challengeRes.isSuccessful) {
            onError.invoke(Throwable("请求失败: ${challengeRes.message()}"))
            return
        }

        val challengeResponse = challengeRes.body()
        // A missing body, a code other than 200 or absent data all go to the business error
        // handler with whatever code and message exist.
        if (challengeResponse == null || challengeResponse.code != 200 || challengeResponse.data == null) {
            util.handleBusinessError(challengeResponse?.code, challengeResponse?.message, onError)
            return
        }

        val challengeData = challengeResponse.data
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val ts = System.currentTimeMillis()
        // Signature over challenge, credentials, nonce and timestamp
        val raw = listOf(challengeData.challenge, uname, pass, nonce, ts.toString()).joinToString("|")
        val sig = util.md5(raw)

        val loginRequest = Login(
            uname,
            pass,
            challengeData.challengeId,
            sig,
            nonce,
            ts
        )
        util.makeRequest(
            loginRequest,
            apiCall = {
                RetrofitClient.userService.login(loginRequest)
            },
            onSuccess = { loginResponse: LoginResponse -> notifyToken(onSuccess, loginResponse) },
            onError = onError
        )
    } catch (e: Exception) {
        e.printStackTrace()
        util.dispatchError(e, onError)
    }
}

private fun notifyToken(onSuccess: (String) -> Unit, loginResponse: LoginResponse) {
    onSuccess.invoke(loginResponse.token)
}

/**
 * The signature travels under the JSON key proof, and the other keys match the property names.
 */
data class Login(
    @SerializedName("uname")
    val uname: String,
    @SerializedName("pass")
    val pass: String,
    @SerializedName("challengeId")
    val challengeId: String,
    @SerializedName("proof")
    val proof: String,
    @SerializedName("nonce")
    val nonce: String,
    @SerializedName("timestamp")
    val timestamp: Long
)
