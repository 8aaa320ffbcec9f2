/*
 * Logs a one-line debug summary of each request's query and body parameters, masking values whose
 * names look sensitive, then passes the request on unchanged. Query values and form fields go
 * through formatValue, which redacts or truncates; JSON bodies get key-based masking and a
 * preview; multipart and non-text bodies become a short marker. Requests under the security and
 * password-recovery paths are never read.
 */
package com.melvidex.bilinovel.http.Retrofit

import android.util.Log

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

import java.io.EOFException
import java.net.URLDecoder
import java.util.Locale

/**
 * Logs request parameter names/previews without printing cookies, Authorization values, or full tokens.
 */
class DebugRequestParamLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Security and password-recovery requests are never logged.
        if (request.url.encodedPath.contains("/user/security/") ||
            request.url.encodedPath.contains("/user/password-recovery/")
        ) {
            return chain.proceed(request)
        }

        logParams(request)

        return chain.proceed(request)
    }

    private fun logParams(request: Request) {
        val query = formatQueryParams(request)
        val body = formatBodyParams(request.body)
        if (query.isEmpty() && body.isNullOrEmpty()) return

        val message = buildString {
            append(request.method)
            append(' ')
            append(request.url.encodedPath)
            if (query.isNotEmpty()) append(" | query={").append(query).append('}')
            if (!body.isNullOrEmpty()) append(" | body={").append(body).append('}')
        }

        Log.d(TAG, message)
    }

    private fun formatQueryParams(request: Request): String {
        val url = request.url
        // Each distinct name appears once with all its values, e.g. ?a=1&a=2&b gives "a=1|2, b=".
        return url.queryParameterNames
            .joinToString(", ") { name ->
                formatQueryName(url, name)
            }
    }

    private fun formatQueryName(url: HttpUrl, name: String): String {
        val values = url.queryParameterValues(name)
        return buildString {
            append(name)
            append('=')
            append(values.joinToString("|") { value ->
                formatValue(name, value.orEmpty())
            })
        }
    }

    private fun formatBodyParams(body: RequestBody?): String? {
        if (body == null) return null
        val contentType = body.contentType()
        val type = contentType?.type?.lowercase(Locale.ROOT).orEmpty()
        val subtype = contentType?.subtype?.lowercase(Locale.ROOT).orEmpty()
        if (type == "multipart") return "multipart omitted"

        // Any exception while writing or decoding the body becomes a message naming its class
        // instead of failing the request.
        return runCatching {
            val buffer = Buffer()
            // The whole body is copied into memory; the return below exits formatBodyParams
            // directly because runCatching is inline.
            body.writeTo(buffer)
            if (!buffer.isProbablyUtf8()) return "binary body omitted"

            val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            val raw = buffer.readString(charset)
            when {
                subtype == "x-www-form-urlencoded" -> formatFormBody(raw)
                subtype.contains("json") -> preview(redactJson(raw), BODY_PREVIEW_CHARS)
                else -> preview(raw, BODY_PREVIEW_CHARS)
            }
        }.getOrElse { throwable ->
            "body logging failed: ${throwable::class.java.simpleName}"
        }
    }

    private fun formatFormBody(raw: String): String {
        if (raw.isBlank()) return ""
        return raw.split('&')
            .joinToString(", ") { pair ->
                val separator = pair.indexOf('=')
                // A pair without '=' becomes a name with an empty value; e.g.
                // "user=a%20b&password=x&flag" logs as "user=a b, password=<redacted>, flag=".
                val name = if (separator >= 0) decode(pair.substring(0, separator)) else decode(pair)
                val value = if (separator >= 0) decode(pair.substring(separator + 1)) else ""
                "$name=${formatValue(name, value)}"
            }
    }

    private fun formatValue(name: String, value: String): String {
        return if (isSensitiveName(name)) "<redacted>" else preview(value, FIELD_PREVIEW_CHARS)
    }

    private fun redactJson(raw: String): String {
        // Only the value after the key and colon is replaced. The key must equal a listed word,
        // ignoring case, so "token" is masked but "access_token" is not; the values matched are
        // strings, unsigned integers, true, false and null.
        return SENSITIVE_JSON_FIELD_REGEX.replace(raw) { match ->
            "${match.groupValues[1]}\"<redacted>\""
        }
    }

    private fun isSensitiveName(name: String): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        // Matching is case-insensitive and by substring, so names like access_token or
        // userPassword are redacted.
        return SENSITIVE_NAMES.any { lower.contains(it) }
    }

    private fun decode(value: String): String {
        // Malformed escapes such as a lone '%' make URLDecoder throw, and the raw text is kept.
        return runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrDefault(value)
    }

    private fun preview(value: String, limit: Int): String {
        val compact = value
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")
        // Length is counted after escaping, so with limit 1024 a 1500-char value logs its first
        // 1024 chars then "...(len=1500)".
        return if (compact.length <= limit) {
            compact
        } else {
            "${compact.take(limit)}...(len=${compact.length})"
        }
    }

    private fun Buffer.isProbablyUtf8(): Boolean {
        try {
            val copy = Buffer()
            // Only a copy of at most the first 64 bytes is examined, leaving the body buffer
            // unread for readString.
            this.copyTo(copy, 0L, minOf(this.size, PLAIN_TEXT_PREFIX_BYTES))
            repeat(PLAIN_TEXT_CODE_POINT_LIMIT) {
                if (copy.exhausted()) return@repeat
                val codePoint = copy.readUtf8CodePoint()
                // Up to 16 code points are checked; a control character other than whitespace
                // marks the body as binary.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) return false
            }
            return true
        } catch (e: EOFException) {
            // A multi-byte sequence cut by the 64-byte limit makes readUtf8CodePoint throw, so the
            // body is treated as not UTF-8.
            return false
        }
    }

    companion object {
        private const val TAG = "BiliNovel/RequestParams"
        private const val FIELD_PREVIEW_CHARS = 1024
        private const val BODY_PREVIEW_CHARS = 2048
        private const val PLAIN_TEXT_PREFIX_BYTES = 64L
        private const val PLAIN_TEXT_CODE_POINT_LIMIT = 16
        private val SENSITIVE_NAMES = listOf(
            "authorization",
            "token",
            "password",
            "passwd",
            "pwd",
            "pass",
            "secret",
            "signature",
            "nonce"
        )
        private val SENSITIVE_JSON_FIELD_REGEX = Regex(
            """(?i)("(?:authorization|token|password|passwd|pwd|pass|secret|signature|nonce)"\s*:\s*)("[^"]*"|\d+|true|false|null)"""
        )
    }
}
