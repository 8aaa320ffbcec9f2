package com.melvidex.bilinovel.utlis

import java.util.Locale

/**
 * Registration accepts only mailboxes of the providers named to the user: QQ, NetEase, Gmail,
 * Microsoft and Yahoo.
 */
object RegistrationEmailPolicy {
    private val SUPPORTED_DOMAINS = setOf(
        "qq.com", "vip.qq.com", "foxmail.com",
        "163.com", "126.com", "yeah.net", "188.com", "vip.163.com", "vip.126.com",
        "gmail.com", "googlemail.com",
        "outlook.com", "hotmail.com", "live.com", "msn.com",
        "yahoo.com", "ymail.com"
    )

    fun isSupported(email: String): Boolean {
        val domain = email.trim().substringAfterLast('@', "").lowercase(Locale.ROOT)
        return domain in SUPPORTED_DOMAINS
    }
}
