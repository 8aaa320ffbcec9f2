/*
 * Asks the user service whether registration is open and maps the answer to Allowed or to Blocked
 * with a message to display. A timeout after 15 seconds, a thrown exception or an unknown value
 * blocks with UNAVAILABLE_MESSAGE.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.http.Service.UserApiService
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

class RegistrationEntryGate(private val userService: UserApiService) {
    sealed interface Result {
        data object Allowed : Result
        data class Blocked(val message: String) : Result
    }

    suspend fun check(): Result {
        return try {
            withTimeoutOrNull(15_000L) {
                val response = userService.registrationStatus()
                val body = response.body()
                if (!response.isSuccessful || body == null || body.code != 200) {
                    // A failed status, a missing body or a code other than 200 blocks with the
                    // server's message when it is non-blank, and with the generic message
                    // otherwise; for example, code 500 with message "" gives UNAVAILABLE_MESSAGE.
                    return@withTimeoutOrNull Result.Blocked(body?.message?.takeIf(String::isNotBlank) ?: UNAVAILABLE_MESSAGE)
                }
                // Only cvalue 1 allows registration, 0 means closed, and null or any other number
                // counts as unknown.
                when (body.data?.cvalue) {
                    1 -> Result.Allowed
                    0 -> Result.Blocked(CLOSED_MESSAGE)
                    else -> Result.Blocked(UNAVAILABLE_MESSAGE)
                }
            } ?: Result.Blocked(UNAVAILABLE_MESSAGE)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops; the generic catch below
            // would otherwise swallow it.
            throw cause
        } catch (_: Exception) {
            Result.Blocked(UNAVAILABLE_MESSAGE)
        }
    }

    companion object {
        const val CLOSED_MESSAGE: String = "\u4e34\u65f6\u5173\u95ed\u6ce8\u518c\uff0c\u5f00\u653e\u6ce8\u518c\u65f6\u95f4\u5f85\u5b9a"
        const val UNAVAILABLE_MESSAGE: String = "\u6682\u65f6\u65e0\u6cd5\u67e5\u8be2\u6ce8\u518c\u72b6\u6001\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
    }
}
