package com.melvidex.bilinovel.http.Service

/** 忘记密码验证码请求成功后返回的临时校验上下文。 */
data class PasswordRecoveryChallenge(
    val challengeId: String,
    val expiresIn: Int,
    val resendAfter: Int,
)
