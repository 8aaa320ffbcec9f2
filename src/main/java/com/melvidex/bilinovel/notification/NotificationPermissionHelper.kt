/*
 * Requests the Android 13+ notification permission at most once while the stored flag remains. The
 * flag is written before the system dialog opens, so after a denial or a dismissed dialog this
 * helper does not ask again. The answer and the current permission state are only logged.
 */
package com.melvidex.bilinovel.notification

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Asks for POST_NOTIFICATIONS (Android 13+) once, on the first launch of MainActivity.
 */
object NotificationPermissionHelper {
    const val REQUEST_CODE = 3017
    private const val PREFS = "notification_permission"
    private const val KEY_REQUESTED = "requested"

    fun requestOnFirstLaunch(activity: Activity) {
        // Below API 33 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < 33) return
        if (isGranted(activity)) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_REQUESTED, false)) return
        // The flag is set before the request, so even if the activity goes away before the answer
        // arrives, the request is not repeated.
        prefs.edit().putBoolean(KEY_REQUESTED, true).apply()
        NotificationDebugLog.d("notification permission requested")
        // The answer comes back through the activity's onRequestPermissionsResult with
        // REQUEST_CODE.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
    }

    fun logPermissionResult(context: Context, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // An empty grantResults array, as on a cancelled request, counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        NotificationDebugLog.d("notification permission result | granted=$granted | ${describePermissionState(context)}")
    }

    /**
     * The two values can differ: the permission can be granted while notifications are switched
     * off in settings, giving for example "sdk=34 permission=granted enabled=false".
     */
    fun describePermissionState(context: Context): String =
        "sdk=${Build.VERSION.SDK_INT} permission=${if (isGranted(context)) "granted" else "denied"} " +
            "enabled=${NotificationManagerCompat.from(context).areNotificationsEnabled()}"

    private fun isGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
