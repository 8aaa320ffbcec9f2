/*
 * Builds the exact text that request signatures cover, plus a lowercase hex SHA-256 helper;
 * canonicalPayload joins ten fields with newlines, starting with the BNK1 scheme tag.
 */
package com.melvidex.bilinovel.security

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * 请求签名负载的规范化形式。
 */
object AppRequestSignature {
    private const val SCHEME = "BNK1"

    /**
     * 构建按行分隔的签名负载；正文和授权值只以摘要形式出现。
     */
    fun canonicalPayload(
        method: String,
        path: String,
        rawQuery: String?,
        bodySha256: String,
        authorizationSha256: String,
        installationId: String,
        keyId: String,
        timestamp: String,
        nonce: String
    ): String = listOf(
        SCHEME,
        method.uppercase(Locale.ROOT),
        path,
        canonicalQuery(rawQuery),
        bodySha256,
        authorizationSha256,
        installationId,
        keyId.lowercase(Locale.ROOT),
        timestamp,
        nonce
    ).joinToString("\n")

    /**
     * Sorts the raw &-separated parts as plain strings without decoding, so b=1&a=2 becomes
     * a=2&b=1; a null query gives an empty line.
     */
    fun canonicalQuery(rawQuery: String?): String =
        rawQuery?.split('&')?.sorted()?.joinToString("&").orEmpty()

    /**
     * Each byte is masked to 0..255 and printed as two hex digits, so a SHA-256 digest always
     * yields 64 characters.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }
}
