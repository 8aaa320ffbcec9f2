package com.melvidex.bilinovel.http.Service

/** 提交用于找回密码的邮箱地址。 */
class PasswordRecoveryEmailRequest(
    val email: String,
)
