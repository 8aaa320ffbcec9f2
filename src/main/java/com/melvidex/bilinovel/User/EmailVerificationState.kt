/*
 * Checks an email-verification status bit and the format of a verification code.
 */
package com.melvidex.bilinovel.User

private const val EMAIL_VERIFICATION_FLAG = 1 shl 0

fun isEmailVerified(verify: Int?): Boolean {
    // Only the lowest bit counts, so 3 passes while 2 and null fail.
    return verify != null && verify and EMAIL_VERIFICATION_FLAG == EMAIL_VERIFICATION_FLAG
}

fun isValidEmailVerificationCode(code: String?): Boolean {
    // Null fails, and otherwise exactly six digits must remain after trimming.
    return code?.trim()?.matches(Regex("^\\d{6}$")) == true
}
