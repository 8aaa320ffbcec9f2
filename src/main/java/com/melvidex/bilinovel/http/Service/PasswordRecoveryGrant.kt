package com.melvidex.bilinovel.http.Service

/** 邮箱验证码校验成功后获得的重置授权 token。 */
class PasswordRecoveryGrant(
    val resetToken: String,
    val expiresIn: Int,
)
