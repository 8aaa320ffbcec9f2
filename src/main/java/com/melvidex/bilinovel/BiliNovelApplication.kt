/*
 * Sets up app-wide services when the process starts, then runs background coroutines that warm the
 * Chinese converter, refresh the cached ad entitlement and initialize the ads SDK. The context is
 * stored statically before any other setup, so getAppContext works from that point on. An activity
 * lifecycle callback points the version-check interceptor and the network notice at the resumed
 * activity, converts its view tree, and releases dialog references when it is destroyed. The
 * companion also offers a restart that relaunches the launcher activity in a fresh task and ends
 * the process.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.MobileAds
import com.melvidex.bilinovel.ads.AdRewardRepository
import com.melvidex.bilinovel.ads.AppOpenAdManager
import com.melvidex.bilinovel.ads.MobileAdsAvailability
import com.melvidex.bilinovel.ads.RewardedAdManager
import com.melvidex.bilinovel.chat.ChatSocketManager
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Retrofit.VersionCheckInterceptor
import com.melvidex.bilinovel.logging.AppOperationLogger
import com.melvidex.bilinovel.notification.AppForegroundTracker
import com.melvidex.bilinovel.notification.NotificationDebugLog
import com.melvidex.bilinovel.notification.NotificationPermissionHelper
import com.melvidex.bilinovel.notification.NotificationSocketManager
import com.melvidex.bilinovel.notification.SystemNotificationHelper
import com.melvidex.bilinovel.utlis.AnnouncementDialogUi
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.HighRefreshRateHelper
import com.melvidex.bilinovel.utlis.NetworkFallbackNotice
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.VersionUpdateDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BiliNovelApplication : Application() {
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling its siblings or the scope, and
     * Dispatchers.Default keeps this startup work off the main thread.
     */
    private val appScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        HighRefreshRateHelper.install(this)
        // Registered in Application.onCreate, before any activity exists, so the first activity's
        // resume is seen too.
        registerActivityLifecycleCallbacks(activityTracker)
        AppOpenAdManager.start(this)
        ChineseConverter.init(this)
        ThemeUtils.applySavedTheme(this)
        RetrofitClient.init(this)
        AppOperationLogger.install(this)
        AppOperationLogger.uploadCrashLogsIfNeeded(this, appScope)
        SystemNotificationHelper.ensureChannel(this)
        NotificationDebugLog.d("app start | ${NotificationPermissionHelper.describePermissionState(this)}")
        AppForegroundTracker.start()
        NotificationSocketManager.start(this)
        ChatSocketManager.start(this)
        // Three separate launches, so the converter warm-up, the entitlement refresh and the ads
        // initialization run concurrently rather than waiting on one another.
        appScope.launch {
            ChineseConverter.warmUp()
        }
        appScope.launch {
            // runCatching swallows any exception from the refresh, so a network or storage failure
            // is dropped silently and never leaves this coroutine.
            runCatching { AdRewardRepository.refreshCachedEntitlement(this@BiliNovelApplication) }
        }
        appScope.launch {
            initMobileAds()
        }
    }

    private fun initMobileAds() {
        // Called from a Default-dispatcher coroutine, so the completion callback gives no
        // main-thread guarantee on its own.
        MobileAds.initialize(this) {
            // Ad managers are notified on the main thread once the SDK is ready
            Handler(Looper.getMainLooper()).post {
                AppOpenAdManager.onMobileAdsInitialized()
                MobileAdsAvailability.onInitialized()
                RewardedAdManager.onMobileAdsInitialized(this@BiliNovelApplication)
            }
        }
    }

    private val activityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit

        // Runs on every resume, so each screen brought back to the front has its views converted
        // again and becomes the interceptor's current activity.
        override fun onActivityResumed(activity: Activity) {
            if (activity is AppCompatActivity) {
                VersionCheckInterceptor.setCurrentActivity(activity)
            }
            NetworkFallbackNotice.onActivityResumed(activity)
            ChineseConverter.convertViewTree(activity.window.decorView)
        }

        override fun onActivityPaused(activity: Activity) {
            NetworkFallbackNotice.onActivityPaused(activity)
            // Cleared on pause as well as on destroy, so the interceptor is not left pointing at
            // an activity that has left the foreground.
            VersionCheckInterceptor.clearCurrentActivity(activity)
        }
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) {
            VersionCheckInterceptor.clearCurrentActivity(activity)
            VersionUpdateDialog.releaseActivity(activity)
            AnnouncementDialogUi.releaseActivity(activity)
        }
    }

    companion object {
        /**
         * Holds the application context, not an activity, which is why the leak warning is
         * suppressed; reading it before onCreate throws UninitializedPropertyAccessException.
         */
        @android.annotation.SuppressLint("StaticFieldLeak")
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext

        /**
         * Callable from any context because it switches to the application context.
         * FLAG_ACTIVITY_NEW_TASK is required when starting from a non-activity context, and
         * CLEAR_TASK removes the old back stack. If the package has no launch intent, nothing is
         * started but the process still exits.
         */
        fun restartApp(context: Context) {
            val appContext = context.applicationContext
            val packageManager = appContext.packageManager
            val launchIntent = packageManager.getLaunchIntentForPackage(appContext.packageName)

            if (launchIntent != null) {
                launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                appContext.startActivity(launchIntent)
            }
            
            // 结束当前进程
            kotlin.system.exitProcess(0)
        }
    }
}
