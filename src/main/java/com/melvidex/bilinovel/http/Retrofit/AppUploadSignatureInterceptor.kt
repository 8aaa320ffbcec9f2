/*
 * Signs POST requests to two path sets with HMAC-SHA256. Upload and publish paths are signed only
 * when an Authorization header is present, and its value goes into the payload. Password-recovery
 * and registration paths are signed anonymously without it. The payload joins a scheme tag, the
 * uppercased method, the normalized path, the sorted query, a millisecond timestamp and a random
 * nonce with newlines. The signature is sent alongside the timestamp and nonce headers, and the
 * request body is not part of the payload. All other requests pass through unchanged.
 */
package com.melvidex.bilinovel.http.Retrofit

import okhttp3.Interceptor
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AppUploadSignatureInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val url = request.url
        val appPath = normalizeAppPath(url.encodedPath)
        val method = request.method
        // The anonymous and authenticated path sets share no entry, so at most one flow applies to
        // a request.
        val anonymousFlow = shouldSignAnonymously(method, appPath)
        if (!anonymousFlow && !shouldSignAuthenticated(method, appPath)) {
            return chain.proceed(request)
        }

        val authHeader = request.header("Authorization").orEmpty()
        // An authenticated upload path with no token is sent unsigned rather than failing here.
        if (!anonymousFlow && authHeader.isEmpty()) {
            return chain.proceed(request)
        }

        val timestamp = System.currentTimeMillis().toString()
        // A random UUID with its dashes removed gives a 32-character hex nonce.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        // The query is canonicalized so that parameter order does not change the signature.
        val query = canonicalQuery(url)
        val payload = if (anonymousFlow) {
            buildAnonymousPayload(
                method = request.method,
                appPath = appPath,
                query = query,
                timestamp = timestamp,
                nonce = nonce
            )
        } else {
            buildPayload(
                method = request.method,
                appPath = appPath,
                query = query,
                timestamp = timestamp,
                nonce = nonce,
                token = authHeader
            )
        }
        // The secret is unmasked again for every signed request.
        val signature = hmacSha256Hex(payload, decodeSigningSecret())

        val signedRequest = request.newBuilder()
            .header(HEADER_TIMESTAMP, timestamp)
            .header(HEADER_NONCE, nonce)
            .header(HEADER_SIGNATURE, signature)
            .build()

        return chain.proceed(signedRequest)
    }

    private fun shouldSignAuthenticated(method: String, appPath: String): Boolean {
        return method.equals("POST", ignoreCase = true) && appPath in PROTECTED_UPLOAD_PATHS
    }

    private fun shouldSignAnonymously(method: String, appPath: String): Boolean {
        return method.equals("POST", ignoreCase = true) && appPath in PROTECTED_ANONYMOUS_PATHS
    }

    private fun normalizeAppPath(encodedPath: String): String {
        val marker = "/client/"
        val idx = encodedPath.indexOf(marker)
        return if (idx >= 0) encodedPath.substring(idx) else encodedPath
    }

    private fun canonicalQuery(url: okhttp3.HttpUrl): String {
        // Splits the raw, still-encoded query on '&', drops empty pieces and sorts the rest as
        // strings, so "b=2&&a=1" becomes "a=1&b=2"; with no query the line stays empty but its
        // newline is still written.
        val raw = url.query ?: return ""
        if (raw.isEmpty()) return ""
        return raw.split('&')
            .filter { it.isNotEmpty() }
            .sorted()
            .joinToString("&")
    }

    /**
     * The payload is scheme tag, method, path, query, timestamp, nonce and token, one per line,
     * with no trailing newline.
     */
    private fun buildPayload(
        method: String,
        appPath: String,
        query: String,
        timestamp: String,
        nonce: String,
        token: String
    ): String {
        return buildString {
            append(SCHEME_TAG)
            append('\n')
            // Locale.ROOT keeps uppercasing independent of the device language.
            append(method.uppercase(Locale.ROOT))
            append('\n')
            append(appPath)
            append('\n')
            append(query)
            append('\n')
            append(timestamp)
            append('\n')
            append(nonce)
            append('\n')
            // The raw Authorization header value is signed, including any scheme prefix it
            // carries.
            append(token)
        }
    }

    /**
     * Has the same layout as buildPayload but without the token line, and its different tag means
     * the two payload kinds never start with the same line.
     */
    private fun buildAnonymousPayload(
        method: String,
        appPath: String,
        query: String,
        timestamp: String,
        nonce: String
    ): String {
        return buildString {
            append(SCHEME_TAG_ANON)
            append('\n')
            append(method.uppercase(Locale.ROOT))
            append('\n')
            append(appPath)
            append('\n')
            append(query)
            append('\n')
            append(timestamp)
            append('\n')
            append(nonce)
        }
    }

    /**
     * Each byte of SECRET_ENC is XORed with the SECRET_MASK byte at index i modulo the mask
     * length, so the mask repeats when it is shorter, and the result is read as UTF-8.
     */
    private fun decodeSigningSecret(): String {
        val decoded = ByteArray(SECRET_ENC.size)
        for (i in SECRET_ENC.indices) {
            decoded[i] = (SECRET_ENC[i].toInt() xor SECRET_MASK[i % SECRET_MASK.size].toInt()).toByte()
        }
        return String(decoded, Charsets.UTF_8)
    }

    private fun hmacSha256Hex(payload: String, secret: String): String {
        val algorithm = "HmacSHA256"
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), algorithm))
        val bytes = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
        // Masking with 0xFF turns negative bytes into 0–255 before formatting, so -1 becomes "ff";
        // a 32-byte MAC yields 64 lowercase hex characters.
        return buildString {
            bytes.forEach { b ->
                append(String.format("%02x", b.toInt() and 0xFF))
            }
        }
    }

    companion object {
        private const val SCHEME_TAG = "BNUP2"
        private const val SCHEME_TAG_ANON = "BNUP2A"
        private const val HEADER_TIMESTAMP = "X-App-Upload-Timestamp"
        private const val HEADER_NONCE = "X-App-Upload-Nonce"
        private const val HEADER_SIGNATURE = "X-App-Upload-Signature"
        private const val HMAC_SHA256 = "HmacSHA256"

        // Signing secret, XOR-masked with SECRET_MASK (placeholder values).
        private val SECRET_ENC = byteArrayOf(
            1, 2, 3, 4, 5, 6, 7, 8
        )
        private val SECRET_MASK = "SIGNING_MASK_PLACEHOLDER".toByteArray(Charsets.UTF_8)
        /**
         * POST paths signed only when the request already carries a token.
         */
        private val PROTECTED_UPLOAD_PATHS = setOf(
            "/client/bilinovel/author/novel/create",
            "/client/bilinovel/author/novel/cover",
            "/client/bilinovel/author/volume/create",
            "/client/bilinovel/author/volume/cover",
            "/client/bilinovel/author/chapter/attach/upload",
            "/client/bilinovel/circle/publish",
            "/client/bilinovel/circle/reply",
            "/client/bilinovel/user/avatar/upload"
        )
        /**
         * Account recovery and registration POST paths, signed without any token.
         */
        private val PROTECTED_ANONYMOUS_PATHS = setOf(
            "/client/bilinovel/user/password-recovery/send",
            "/client/bilinovel/user/password-recovery/verify",
            "/client/bilinovel/user/password-recovery/confirm",
            "/client/bilinovel/user/register/slider/create",
            "/client/bilinovel/user/register/slider/verify",
            "/client/bilinovel/user/register/email-code/send",
            "/client/bilinovel/user/register"
        )
    }
}
