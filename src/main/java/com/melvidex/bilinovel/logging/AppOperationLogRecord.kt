/*
 * Holds one logged app event as stored in the local log table and turns it into the request entry
 * used for upload.
 */
package com.melvidex.bilinovel.logging

import com.melvidex.bilinovel.http.Service.AppLogEntryRequest

/**
 * id stays null until the row is read back from the database, because insert lets the table assign
 * it; uploaded mirrors the stored 0 or 1 flag.
 */
internal data class AppOperationLogRecord(
    val id: Long? = null,
    val eventId: String,
    val eventType: String,
    val eventName: String,
    val eventTimeMs: Long,
    val activityName: String? = null,
    val message: String? = null,
    val throwableClass: String? = null,
    val throwableMessage: String? = null,
    val stackTrace: String? = null,
    val extraJson: String? = null,
    val uploaded: Boolean = false
) {
    /**
     * Leaves out id and uploaded, since both are local store state.
     */
    fun toRequest(): AppLogEntryRequest {
        return AppLogEntryRequest(
            eventId = eventId,
            eventType = eventType,
            eventName = eventName,
            eventTimeMs = eventTimeMs,
            activityName = activityName,
            message = message,
            throwableClass = throwableClass,
            throwableMessage = throwableMessage,
            stackTrace = stackTrace,
            extraJson = extraJson
        )
    }
}
