package com.melvidex.bilinovel.http.Retrofit

import com.google.gson.stream.JsonReader
import com.melvidex.bilinovel.http.ApiFailureResponse
import com.melvidex.bilinovel.http.ClientUpgradeRequiredException
import com.melvidex.bilinovel.utlis.NetworkFallbackNotice
import N3.F_2
import N3.s_2
import N3.t_2
import S3.g
import java.io.IOException
import java.io.StringReader

class ApiAvailabilityInterceptor(
    private val unavailable: (String) -> Unit = {},
    private val healthy: (String) -> Unit = NetworkFallbackNotice::onRequestSucceeded,
    private val isWatching: () -> Boolean = NetworkFallbackNotice::isCheckingStartup
) : t_2 {
    override fun intercept(chain: s_2): F_2 {
        chain as g
        val path = chain.e.a.b()
        // Paths that are not watched or monitored pass straight through without any callback.
        if (!isWatching() || !ApiFailureResponse.monitors(path)) return chain.b(chain.e)

        var response: F_2? = null
        return try {
            response = chain.b(chain.e)
            // A BOM and surrounding whitespace are trimmed so a JSON object is still recognised by
            // its opening brace.
            val body = response.i(1024).i().trim('\uFEFF', ' ', '\n', '\r', '\t')
            val json = body.startsWith("{")
            when (ApiFailureResponse.classify(response.d, json, if (json) businessCode(body) else null)) {
                ApiFailureResponse.State.UNAVAILABLE -> unavailable(path)
                ApiFailureResponse.State.HEALTHY, ApiFailureResponse.State.IGNORE -> healthy(path)
            }
            response
        } catch (e: IOException) {
            // Closed because it is never returned on this path. It is still null if the call
            // itself threw.
            response?.close()
            // A demand to upgrade the client still counts as an answer from the API.
            if (e is ClientUpgradeRequiredException) healthy(path)
            else if (!chain.a.B) unavailable(path)
            throw e
        }
    }

    // Reads only the top-level "code". A non-object or malformed body, a non-integer code or a
    // missing key all yield null.
    private fun businessCode(body: String): Int? = runCatching {
        JsonReader(StringReader(body)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "code") return@use reader.nextInt()
                reader.skipValue()
            }
            null
        }
    }.getOrNull()
}
