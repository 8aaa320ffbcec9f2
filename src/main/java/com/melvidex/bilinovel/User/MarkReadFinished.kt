/*
 * Handles a finished mark-read request by clearing the in-flight flag, then rerunning or retrying.
 */
package com.melvidex.bilinovel.User

private fun ChatConversationActivity.markReadFinished(success: Boolean, isRetry: Boolean) {
    isMarkReadRequestInFlight = false
    when {
        markReadAgainWhenDone -> {
            markReadAgainWhenDone = false
            markRead(true)
        }

        // Only a failed first attempt schedules a retry, which is flagged as a retry so retries
        // never chain.
        !success && !isRetry -> {
            messageRecycler.postDelayed({
                markRead(true, true)
            }, markReadRetryDelayMs)
        }
    }
}
