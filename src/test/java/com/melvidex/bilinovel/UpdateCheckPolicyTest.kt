/*
 * Drives UpdateCheckPolicy with a fake clock and an in-memory Store to fix its timing rules: when
 * a check may start, when an update prompt may show, and which request paths count as business
 * requests. The store reads unset keys as 0. The clock lambda is read on each call, so changing
 * clock moves the policy's notion of now.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.utlis.UpdateCheckPolicy
import com.melvidex.bilinovel.utlis.UpdateCheckPolicy.Companion.CHECK_INTERVAL_MS
import com.melvidex.bilinovel.utlis.UpdateCheckPolicy.Companion.FAILURE_RETRY_MS
import com.melvidex.bilinovel.utlis.UpdateCheckPolicy.Companion.REMIND_LATER_MS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckPolicyTest {
    /**
     * Unset keys read as 0, so with now at 1e9 ms any interval measured from an unset key has
     * already passed.
     */
    private var clock = 1_000_000_000L
    private val stored = HashMap<String, Long>()
    private val policy = UpdateCheckPolicy(object : UpdateCheckPolicy.Store {
        override fun read(key: String) = stored[key] ?: 0L
        override fun write(key: String, value: Long) { stored[key] = value }
    }) { clock }

    @Test
    fun checksWaitAMinuteAfterFailureAnHourAfterSuccessAndNeverOverlap() {
        assertTrue(policy.tryStartCheck())
        // A second start while the first is unfinished is refused even at startup, so checks do
        // not overlap.
        assertFalse(policy.tryStartCheck(startup = true))
        policy.finishCheck(success = false)
        // After a failure, FAILURE_RETRY_MS minus 1 ms is refused and exactly FAILURE_RETRY_MS is
        // allowed.
        clock += FAILURE_RETRY_MS - 1
        assertFalse(policy.tryStartCheck())
        clock += 1
        assertTrue(policy.tryStartCheck())
        policy.finishCheck(success = true)
        clock += FAILURE_RETRY_MS
        // After a success, FAILURE_RETRY_MS later an ordinary check is refused but a startup check
        // is let through.
        assertFalse(policy.tryStartCheck())
        assertTrue(policy.tryStartCheck(startup = true))
        policy.finishCheck(success = true)
        clock += CHECK_INTERVAL_MS
        assertTrue(policy.tryStartCheck())
    }

    @Test
    fun promptsAreHeldAnHourAfterShownADayAfterLaterAndNotByAClockTurnedBack() {
        policy.markShown("2.0")
        assertFalse(policy.canPrompt("2.0"))
        assertTrue(policy.canPrompt("2.1"))
        policy.remindLater("2.1")
        clock += CHECK_INTERVAL_MS
        assertTrue(policy.canPrompt("2.0"))
        assertFalse(policy.canPrompt("2.1"))
        clock += REMIND_LATER_MS - CHECK_INTERVAL_MS
        assertTrue(policy.canPrompt("2.1"))
        policy.markShown("2.2")
        // With the clock 1 ms before the shown time, the prompt is not held.
        clock -= 1
        assertTrue(policy.canPrompt("2.2"))
    }

    @Test
    fun onlyClientApiPathsOutsideVersionCountAsBusinessRequests() {
        // Both client paths count, with or without the /phone/api prefix; the version/latest path
        // does not, nor does the stub image path.
        assertEquals(
            listOf(true, true, false, false),
            listOf("/phone/api/client/bilinovel/novel/searchNovel", "/client/bilinovel/bookcase/list",
                "/phone/api/client/bilinovel/version/latest", "/phone/api/stub/img/x.png").map(UpdateCheckPolicy::isBusinessRequest)
        )
    }
}
