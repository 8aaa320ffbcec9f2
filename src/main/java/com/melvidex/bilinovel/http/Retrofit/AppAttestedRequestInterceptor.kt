/*
 * Adds a signed proof to requests for four reading and reward endpoints and passes every other
 * request through untouched. For a matching request, intercept normalizes the path and hashes the
 * body and the Authorization header. It then asks the AppRequestProofProvider for a proof over the
 * method, path, query and those hashes, and copies the proof fields into X-App-* headers. If the
 * server answers CLOCK_SKEW with a readable server time, or REGISTRATION_REQUIRED, the first
 * response is closed and the provider's clock or registration is updated. A newly signed request
 * is then sent once.
 */
package com.melvidex.bilinovel.http.Retrofit

import com.melvidex.bilinovel.security.AppAttestationManager
import com.melvidex.bilinovel.security.AppRequestProofProvider
import com.melvidex.bilinovel.security.AppRequestSignature
import okhttp3.Interceptor
import okhttp3.Request
import okio.Buffer
import java.io.IOException

class AppAttestedRequestInterceptor constructor(
    private val proofProvider: AppRequestProofProvider
) : Interceptor {
    /**
     * The no-argument constructor uses the AppAttestationManager object as the proof provider.
     */
    constructor() : this(AppAttestationManager)

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val path = normalizePath(request.url.encodedPath)
        if (!requiresAttestation(path)) {
            return chain.proceed(request)
        }

        // Reads the whole body into memory so its SHA-256 can be signed and sent in
        // X-App-Body-SHA256; a request with no body is hashed as an empty byte array.
        val bodyBytes = request.body?.let { body ->
            Buffer().use { buffer ->
                body.writeTo(buffer)
                buffer.readByteArray()
            }
        } ?: ByteArray(0)
        val bodyHash = AppRequestSignature.sha256Hex(bodyBytes)
        // A missing Authorization header is hashed as an empty string, so the proof still covers
        // whether a token was sent.
        val authHash = AppRequestSignature.sha256Hex(
            request.header("Authorization").orEmpty().toByteArray(Charsets.UTF_8)
        )

        // A local function so the retry asks the provider for a fresh proof after its clock or
        // registration has changed, while reusing the body and auth hashes computed once above.
        fun signedRequest(): Request {
            val proof = proofProvider.createProof(
                method = request.method,
                path = path,
                query = request.url.query,
                bodyHash = bodyHash,
                authorizationHash = authHash
            )
            return request.newBuilder()
                .header("X-App-Install-Id", proof.installationId)
                .header("X-App-Key-Id", proof.keyId)
                .header("X-App-Key-Timestamp", proof.timestamp)
                .header("X-App-Key-Nonce", proof.nonce)
                .header("X-App-Body-SHA256", bodyHash)
                .header("X-App-Key-Signature", proof.signature)
                .build()
        }

        val signed = signedRequest()
        val response = chain.proceed(signed)
        val attestationError = response.header("X-App-Attestation-Error") ?: return response
        val serverTime = response.header("X-App-Server-Time")?.toLongOrNull()
        // Only CLOCK_SKEW and REGISTRATION_REQUIRED trigger a retry, and CLOCK_SKEW without a
        // parseable X-App-Server-Time is returned as is because there is no time to sync to.
        if (attestationError !in setOf(
                "CLOCK_SKEW", "REGISTRATION_REQUIRED"
            ) || attestationError == "CLOCK_SKEW" && serverTime == null
        ) {
            return response
        }

        // Retry once after syncing the clock or recovering the registration.
        response.close()
        serverTime?.let(proofProvider::syncServerTime)
        when (attestationError) {
            "REGISTRATION_REQUIRED" -> {
                // Takes the key id from the request that was actually rejected, so recovery
                // targets that key; a failed recovery surfaces as an IOException carrying a
                // user-facing message.
                val expectedKeyId = signed.header("X-App-Key-Id").orEmpty()
                if (!proofProvider.recoverRegistration(expectedKeyId)) {
                    throw IOException("设备验证暂未完成，请稍后重试")
                }
            }
        }
        // The second response is returned even if it carries another attestation error, so there
        // is at most one retry.
        return chain.proceed(signedRequest())
    }

    companion object {
        private val PROTECTED_PATHS = setOf(
            "/client/bilinovel/novel/getchapter",
            "/client/bilinovel/novel/getNovelText",
            "/client/bilinovel/ads/reward/session",
            "/client/bilinovel/ads/reward/entitlement"
        )

        /**
         * Drops anything before "/client/", so "/api/client/bilinovel/novel/getchapter" becomes
         * "/client/bilinovel/novel/getchapter"; a path without the marker is kept whole.
         */
        private fun normalizePath(encodedPath: String): String {
            val index = encodedPath.indexOf("/client/")
            return if (index >= 0) encodedPath.substring(index) else encodedPath
        }

        /**
         * Normalizes its input itself, so callers may pass the raw encoded path.
         */
        internal fun requiresAttestation(encodedPath: String): Boolean {
            return normalizePath(encodedPath) in PROTECTED_PATHS
        }
    }
}
