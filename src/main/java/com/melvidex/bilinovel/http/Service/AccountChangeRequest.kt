package com.melvidex.bilinovel.http.Service

/**
 * action 为 verify_email、change_email 或 unbind_email；确认时再带上 challengeId 和对应地址的验证码。
 */
data class AccountChangeRequest(
    val action: String,
    val password: String,
    val target: String,
    val challengeId: String? = null,
    val oldEmailCode: String? = null,
    val newEmailCode: String? = null,
)
