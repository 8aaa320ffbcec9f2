package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * Optional-update checks: once at startup, then after successful business requests as
 * [UpdateCheckPolicy] allows. A found update waits in [pending] until an activity can show it.
 * The policy's timestamps are kept in the `app_update_checks` prefs.
 */
object AppUpdateChecks {
    private const val PREFS_NAME = "app_update_checks"

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var currentActivity: WeakReference<Activity>? = null

    @Volatile
    private var pending: AppUpdateInfo? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Created on first use once an activity has supplied the application context. */
    private val policy: UpdateCheckPolicy? by lazy { createPolicy() }

    private fun policyOrNull(): UpdateCheckPolicy? = if (appContext == null) null else policy

    private fun createPolicy(): UpdateCheckPolicy? {
        val context = appContext ?: return null
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return UpdateCheckPolicy(object : UpdateCheckPolicy.Store {
            override fun read(key: String): Long = prefs.getLong(key, 0L)
            override fun write(key: String, value: Long) {
                prefs.edit().putLong(key, value).apply()
            }
        })
    }

    /**
     * Runs the startup check for [activity]. [onFinished] runs once nothing is to be shown, or
     * after an optional update dialog closed; it does not run for a required update.
     */
    fun checkAtStartup(activity: Activity, onFinished: (Activity) -> Unit) {
        appContext = activity.applicationContext
        currentActivity = WeakReference(activity)
        val policy = policyOrNull()
        if (policy == null || !policy.tryStartCheck(startup = true)) {
            onFinished(activity)
            return
        }
        runCheck(policy) { presentPending(activity, onFinished) }
    }

    /** Called by the version interceptor, on a network thread, for each successful response. */
    fun onBusinessResponse(path: String) {
        if (!UpdateCheckPolicy.isBusinessRequest(path)) return
        mainHandler.post { checkOnBusinessResponse() }
    }

    private fun checkOnBusinessResponse() {
        val policy = policyOrNull() ?: return
        if (!policy.tryStartCheck()) return
        runCheck(policy) { presentPending(currentActivity?.get(), null) }
    }

    fun onActivityChanged(activity: Activity?) {
        currentActivity = activity?.let { WeakReference(it) }
        if (activity == null) return
        appContext = activity.applicationContext
        // A prompt found while no activity was shown appears on the next one.
        if (pending != null) mainHandler.post { presentPending(currentActivity?.get(), null) }
    }

    fun canPrompt(version: String): Boolean = policyOrNull()?.canPrompt(version) ?: true

    fun markShown(version: String) {
        policyOrNull()?.markShown(version)
    }

    fun remindLater(version: String) {
        policyOrNull()?.remindLater(version)
    }

    private fun runCheck(policy: UpdateCheckPolicy, onChecked: () -> Unit) {
        val context = appContext ?: return
        CoroutineScope(Dispatchers.IO).launch {
            val result = runCatching {
                val response = RetrofitClient.versionService.checkVersion()
                val body = response.body()
                check(response.isSuccessful && body != null && body.code == 200) { "version/check failed" }
                // Gson leaves data null when the server sends none.
                val data: Map<String, Any>? = body.data
                data?.let { parseUpdate(context, it) }
            }
            policy.finishCheck(result.isSuccess)
            withContext(Dispatchers.Main) {
                result.getOrNull()?.let { pending = it }
                onChecked()
            }
        }
    }

    /** The announced version, or null when it is not newer than the installed one. */
    private fun parseUpdate(context: Context, data: Map<String, Any>): AppUpdateInfo? {
        val versionName = data["versionName"] as? String ?: return null
        val newer = data["hasUpdate"] as? Boolean ?: run {
            // Gson decodes numbers as Double.
            val latestCode = (data["versionCode"] as? Number)?.toLong() ?: return null
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            latestCode > PackageInfoCompat.getLongVersionCode(info)
        }
        if (!newer) return null
        val required = data["required"] as? Boolean ?: ((data["forceUpdate"] as? Number)?.toInt() == 1)
        return AppUpdateInfo(versionName, data["updateContent"] as? String ?: "", required)
    }

    /** [onFinished] belongs to the startup check and is called with that check's own activity. */
    private fun presentPending(activity: Activity?, onFinished: ((Activity) -> Unit)?) {
        val update = pending
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        if (update == null) {
            onFinished?.invoke(activity)
            return
        }
        if (update.required) {
            pending = null
            VersionUpdateDialog.show(activity, update.content.ifBlank { null })
            return
        }
        if (!canPrompt(update.versionName)) {
            pending = null
            onFinished?.invoke(activity)
            return
        }
        val shown = VersionUpdateDialog.showOptional(activity, update) { onFinished?.invoke(activity) }
        if (shown) pending = null else onFinished?.invoke(activity)
    }
}
