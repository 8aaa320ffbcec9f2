package com.melvidex.bilinovel.http.Service

/** 提交邮箱和收到的验证码，兑换重置密码授权 token。 */
class PasswordRecoveryVerification(
    val challengeId: String,
    val email: String,
    val code: String,
)
