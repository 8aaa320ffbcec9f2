/*
 * Reports each monitored API path as unavailable or healthy through injected callbacks, but only
 * while startup checking is active, and returns the response unchanged.
 * ApiFailureResponse.classify decides from the HTTP status and a top-level "code" that
 * businessCode reads. IOExceptions are reported and then rethrown.
 */
package com.melvidex.bilinovel.http.Retrofit

import com.google.gson.stream.JsonReader
import com.melvidex.bilinovel.http.ApiFailureResponse
import com.melvidex.bilinovel.http.ClientUpgradeRequiredException
import com.melvidex.bilinovel.utlis.NetworkFallbackNotice
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.io.StringReader

class ApiAvailabilityInterceptor(
    private val unavailable: (String) -> Unit = {},
    private val healthy: (String) -> Unit = NetworkFallbackNotice::onRequestSucceeded,
    private val isWatching: () -> Boolean = NetworkFallbackNotice::isCheckingStartup
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val path = chain.request().url.encodedPath
        if (!isWatching() || !ApiFailureResponse.monitors(path)) return chain.proceed(chain.request())

        var response: Response? = null
        return try {
            response = chain.proceed(chain.request())
            // peekBody copies at most 1024 bytes and leaves the real body readable for the caller.
            // A BOM and whitespace are trimmed so the JSON check can see the opening brace.
            val body = response.peekBody(1024).string().trim('\uFEFF', ' ', '\n', '\r', '\t')
            val json = body.startsWith("{")
            when (ApiFailureResponse.classify(response.code, json, if (json) businessCode(body) else null)) {
                ApiFailureResponse.State.UNAVAILABLE -> unavailable(path)
                ApiFailureResponse.State.HEALTHY, ApiFailureResponse.State.IGNORE -> healthy(path)
            }
            response
        } catch (e: IOException) {
            // The response is closed because the caller never receives it. A cancelled call is not
            // reported, since its failure says nothing about the API.
            response?.close()
            // A demand to upgrade the client still counts as an answer from the API.
            if (e is ClientUpgradeRequiredException) healthy(path)
            else if (!chain.call().isCanceled()) unavailable(path)
            throw e
        }
    }

    private fun businessCode(body: String): Int? = runCatching {
        JsonReader(StringReader(body)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // The first "code" wins. Malformed or truncated JSON, or a value that is not an
                // int, makes runCatching return null.
                if (name == "code") return@use reader.nextInt()
                reader.skipValue()
            }
            null
        }
    }.getOrNull()
}
