package com.melvidex.bilinovel.http.Service

/** 修改密码授权 token 及其有效期。 */
class PasswordChangeGrant(
    val verificationToken: String,
    val expiresIn: Long,
)
