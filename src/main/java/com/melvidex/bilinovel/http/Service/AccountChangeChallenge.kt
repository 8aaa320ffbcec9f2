package com.melvidex.bilinovel.http.Service

/** 邮件验证码挑战；resendAfter 与 expiresIn 以秒计。 */
data class AccountChangeChallenge(
    val challengeId: String,
    val oldEmailRequired: Boolean,
    val newEmailRequired: Boolean,
    val oldEmail: String?,
    val newEmail: String?,
    val resendAfter: Long,
    val expiresIn: Long,
)
