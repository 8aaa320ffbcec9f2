/*
 * Sends a sign-in request for the logged-in user unless one already succeeded for that uid today,
 * and shows a success toast at most once per uid per day. A per-uid date string in the
 * "auto_sign_in" preferences skips the request, while a flag guarded by a lock keeps overlapping
 * calls from starting a second request. A separate per-uid date string gates the toast.
 */
package com.melvidex.bilinovel.utlis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AutoSignInManager {
    private const val PREF_NAME = "auto_sign_in"
    private const val DEFAULT_SIGN_IN_POINTS = 3

    private val lock = Any()
    /**
     * True while a launched request is unfinished. It is only read or written inside
     * synchronized(lock), and the finally block resets it so a failed or thrown request lets the
     * next call retry.
     */
    private var requestInFlight = false

    fun signInIfNeeded(context: Context, scope: CoroutineScope) {
        val appContext = context.applicationContext
        if (!TokenUtils.isLogin(appContext)) return

        val uid = TokenUtils.getLoggedInUid(appContext) ?: return
        // The day is formatted in the device's default time zone and compared as a plain string
        // against the stored value.
        val today = todayKey()
        val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        if (prefs.getString(checkedDayKey(uid), null) == today) return

        // This is a test-and-set under the lock. Of two callers arriving together, only the first
        // sees false and launches; the other returns.
        val shouldRun = synchronized(lock) {
            if (requestInFlight) {
                false
            } else {
                requestInFlight = true
                true
            }
        }
        if (!shouldRun) return

        scope.launch(Dispatchers.IO) {
            try {
                val result = SignInUtils.signIn()
                // The day is recorded only when responseCode is 0. Any other code or an exception
                // leaves it unset, so the next call tries again.
                if (result.responseCode == 0) {
                    prefs.edit().putString(checkedDayKey(uid), today).apply()
                    // A givePoints of zero or less falls back to DEFAULT_SIGN_IN_POINTS, so the
                    // toast shows 3 in that case.
                    showSuccessToastOnce(
                        context = appContext,
                        uid = uid,
                        today = today,
                        points = if (result.givePoints > 0) result.givePoints else DEFAULT_SIGN_IN_POINTS
                    )
                }
            } catch (_: Exception) {
            } finally {
                synchronized(lock) {
                    requestInFlight = false
                }
            }
        }
    }

    private fun todayKey(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    private fun checkedDayKey(uid: Long) = "checked_day_$uid"

    private fun toastDayKey(uid: Long) = "toast_day_$uid"

    /**
     * The toast day is written before switching to the main thread, so a repeat success for the
     * same uid on the same day shows nothing.
     */
    private suspend fun showSuccessToastOnce(context: Context, uid: Long, today: String, points: Int) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        if (prefs.getString(toastDayKey(uid), null) == today) return

        prefs.edit().putString(toastDayKey(uid), today).apply()
        withContext(Dispatchers.Main) {
            ToastUtils.showToast(context, "签到成功，获得 $points 积分")
        }
    }
}
