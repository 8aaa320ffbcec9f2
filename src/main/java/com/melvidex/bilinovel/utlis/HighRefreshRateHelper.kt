/*
 * Keeps each activity's window at a refresh-rate mode stored in SharedPreferences, which defaults
 * to HIGH. install registers lifecycle callbacks and a preference listener once. Each created or
 * resumed activity is tracked weakly and given the current mode, and any change to the stored mode
 * is reapplied to all tracked activities. HIGH asks the window for the fastest display mode at or
 * just above 120 Hz, preferring the current resolution; SYSTEM resets the window's preference to
 * 0.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Display
import java.util.WeakHashMap

object HighRefreshRateHelper : Application.ActivityLifecycleCallbacks {
    private const val PREFS_NAME = "refresh_rate_settings"
    private const val KEY_REFRESH_RATE_MODE = "refresh_rate_mode"
    private const val TARGET_REFRESH_RATE = 120f
    private const val TARGET_TOLERANCE = 0.75f

    data class PreferredMode(val modeId: Int, val refreshRate: Float)

    /**
     * Becomes non-null once install has run, so later install calls return early.
     */
    private var appContext: Context? = null
    /**
     * Used as a weak set, so tracking an activity does not keep it alive after it is destroyed.
     */
    private val activeActivities = WeakHashMap<Activity, Unit>()

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == KEY_REFRESH_RATE_MODE) {
            applyCurrentModeToAllActivities()
        }
    }

    fun install(application: Application) {
        if (appContext != null) return
        val context = application.applicationContext
        appContext = context

        prefs(context).registerOnSharedPreferenceChangeListener(prefListener)
        application.registerActivityLifecycleCallbacks(this)
    }

    fun getMode(context: Context): RefreshRateMode {
        val stored = prefs(context).getString(KEY_REFRESH_RATE_MODE, RefreshRateMode.HIGH.value)
        return RefreshRateMode.fromValue(stored)
    }

    /**
     * apply also notifies prefListener for the same key, so the mode may be applied twice; the
     * second pass changes nothing because both helpers skip unchanged attributes.
     */
    fun setMode(context: Context, mode: RefreshRateMode) {
        prefs(context).edit()
            .putString(KEY_REFRESH_RATE_MODE, mode.value)
            .apply()
        // 用户一旦切换模式，立即生效（无需重启 App）
        applyCurrentModeToAllActivities()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activeActivities[activity] = Unit
        applyCurrentMode(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    /**
     * Resuming re-tracks the activity and reapplies the mode, so the choice is recomputed from the
     * display's current mode each time.
     */
    override fun onActivityResumed(activity: Activity) {
        activeActivities[activity] = Unit
        applyCurrentMode(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        activeActivities.remove(activity)
    }

    private fun prefs(context: Context): android.content.SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun applyCurrentMode(activity: Activity) {
        when (getMode(activity)) {
            RefreshRateMode.SYSTEM -> clearPreferredRefreshRate(activity)
            RefreshRateMode.HIGH -> applyHighRefreshRate(activity)
        }
    }

    private fun applyCurrentModeToAllActivities() {
        // 复制一份，避免遍历时 WeakHashMap 回收/变更
        activeActivities.keys.toList().forEach { activity ->
            applyCurrentMode(activity)
        }
    }

    private fun applyHighRefreshRate(activity: Activity) {
        val best = resolvePreferredMode(activity)
        val lp = activity.window.attributes

        // Compares rates with a 0.01 margin so float noise alone does not rewrite the attributes.
        val shouldUpdate = lp.preferredDisplayModeId != best.modeId ||
            kotlin.math.abs(lp.preferredRefreshRate - best.refreshRate) >= 0.01f
        if (!shouldUpdate) return

        lp.preferredDisplayModeId = best.modeId
        lp.preferredRefreshRate = best.refreshRate
        // Assigning the attributes back is what pushes the new preference to the window; changing
        // lp alone does not.
        activity.window.attributes = lp
    }

    private fun clearPreferredRefreshRate(activity: Activity) {
        val lp = activity.window.attributes
        // A value of 0 in both fields means no preference, which leaves the choice to the system.
        if (lp.preferredDisplayModeId == 0 && lp.preferredRefreshRate == 0f) return
        lp.preferredDisplayModeId = 0
        lp.preferredRefreshRate = 0f
        activity.window.attributes = lp
    }

    private fun resolvePreferredMode(activity: Activity): PreferredMode {
        val display = activity.windowManager.defaultDisplay
            ?: return PreferredMode(modeId = 0, refreshRate = TARGET_REFRESH_RATE)

        val currentMode = display.mode
        val supportedModes = display.supportedModes.orEmpty()

        val sameSizeModes = supportedModes.filter { it.isSameSizeAs(currentMode) }

        // Example: at 1080x2400 with modes of 60, 90, 120 and 144 Hz, 120 Hz is chosen; if every
        // same-size mode is above 120.75 Hz, the search widens to all sizes.
        val chosen =
            bestAtOrBelowTarget(sameSizeModes) ?:
            bestAtOrBelowTarget(supportedModes.toList())

        return if (chosen != null) {
            PreferredMode(modeId = chosen.modeId, refreshRate = chosen.refreshRate)
        } else {
            PreferredMode(modeId = 0, refreshRate = TARGET_REFRESH_RATE)
        }
    }

    private fun bestAtOrBelowTarget(modes: Iterable<Display.Mode>): Display.Mode? {
        val candidates = modes
            .filter { it.refreshRate <= TARGET_REFRESH_RATE + TARGET_TOLERANCE }
            .sortedWith(compareBy<Display.Mode> { it.refreshRate }.thenBy { it.modeId })

        // Sorting by rate and then modeId makes lastOrNull pick the highest allowed rate, or the
        // larger modeId on a tie.
        return candidates.lastOrNull()
    }

    private fun Display.Mode.isSameSizeAs(other: Display.Mode): Boolean {
        return physicalWidth == other.physicalWidth && physicalHeight == other.physicalHeight
    }
}
