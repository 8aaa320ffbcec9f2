/*
 * Trims raw profile inputs into a form, then checks that form against a sex range and per-field
 * length caps. It returns the first failure as a Chinese message, or null when every check passes.
 * Call normalize before validate so that surrounding whitespace doesn't count toward the limits.
 */
package com.melvidex.bilinovel.User

object UserProfileFormValidator {
    /**
     * Limits are compared with String.length, which counts UTF-16 chars.
     */
    const val NAME_MAX_LENGTH = 20
    const val QQ_MAX_LENGTH = 15
    const val URL_MAX_LENGTH = 100
    const val SIGN_MAX_LENGTH = 200
    const val INTRO_MAX_LENGTH = 1000

    fun normalize(
        name: String,
        sex: Int,
        qq: String,
        url: String,
        sign: String,
        intro: String
    ): UserProfileForm {
        return UserProfileForm(
            name = name.trim(),
            sex = sex,
            qq = qq.trim(),
            url = url.trim(),
            sign = sign.trim(),
            intro = intro.trim()
        )
    }

    fun validate(form: UserProfileForm): String? {
        // Checks run in order and stop at the first failure, so an empty name with a 30-char qq
        // returns only the name message.
        return when {
            form.name.isEmpty() -> "昵称不能为空"
            form.name.length > NAME_MAX_LENGTH -> "昵称最多填写${NAME_MAX_LENGTH}个字符"
            // Only sex codes 0, 1 and 2 pass.
            form.sex !in 0..2 -> "请选择性别"
            // qq, url, sign and intro may be empty, and only their lengths are capped.
            form.qq.length > QQ_MAX_LENGTH -> "QQ最多填写${QQ_MAX_LENGTH}位"
            form.url.length > URL_MAX_LENGTH -> "网站最多填写${URL_MAX_LENGTH}个字符"
            form.sign.length > SIGN_MAX_LENGTH -> "用户签名最多填写${SIGN_MAX_LENGTH}个字符"
            form.intro.length > INTRO_MAX_LENGTH -> "个人简介最多填写${INTRO_MAX_LENGTH}个字符"
            else -> null
        }
    }
}
