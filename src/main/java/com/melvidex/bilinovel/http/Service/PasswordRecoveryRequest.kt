package com.melvidex.bilinovel.http.Service

/** 使用重置授权 token 提交新密码，完成忘记密码流程。 */
class PasswordRecoveryRequest(
    val resetToken: String,
    val newPassword: String,
    val confirmPassword: String,
)
