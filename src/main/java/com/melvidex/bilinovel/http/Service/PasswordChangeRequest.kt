package com.melvidex.bilinovel.http.Service

/** 使用修改密码授权 token 提交新密码。 */
class PasswordChangeRequest(
    val verificationToken: String,
    val newPassword: String,
    val confirmPassword: String,
)
