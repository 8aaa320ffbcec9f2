package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 注册图形验证码响应
 */
data class RegisterCaptchaResponse(
    /** 验证码ID */
    @SerializedName("captchaId")
    val captchaId: String,

    /** 图形验证码图片 */
    @SerializedName("img")
    val img: String,

    /** 验证码过期时间 */
    @SerializedName("expiresIn")
    val expiresIn: Long,
)
