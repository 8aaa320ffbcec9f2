/*
 * Shows a preloaded app-open ad when the app process comes back to the foreground, on the most
 * recently started activity from the app's own package. Call start once to register both
 * observers. After that, onMobileAdsInitialized allows loading to begin. A loaded ad is stored
 * with its load time and stays usable for under four hours. When the ad is dismissed or fails to
 * show, it is dropped and a new preload begins. AdsGate is checked before loading, after loading
 * and before showing.
 */
package com.melvidex.bilinovel.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback

object AppOpenAdManager : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Four hours: 4*60*60*1000 = 14,400,000 ms.
     */
    private const val MAX_AD_AGE_MS: Long = 4 * 60 * 60 * 1000L
    private const val TAG: String = "AppOpenAdManager"

    /**
     * Non-null once start has run; later start calls return early, so the callbacks are registered
     * only once.
     */
    private var application: Application? = null
    private var currentActivity: Activity? = null
    private var appOpenAd: AppOpenAd? = null
    /**
     * Measured on the elapsedRealtime clock, the same one isAdAvailable compares against.
     */
    private var loadTimeMs: Long = 0L
    /**
     * Blocks overlapping load requests; both load callbacks clear it.
     */
    private var isLoadingAd: Boolean = false
    /**
     * True from just before show until the ad is dismissed or fails to show.
     */
    var isShowingAd: Boolean = false
        private set
    private var mobileAdsInitialized: Boolean = false

    fun start(application: Application) {
        if (this.application != null) return
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        Log.i("AppOpenAdManager", "lifecycle tracking started")
    }

    /**
     * Preloading needs the application that start stores; without it, loading waits until a
     * foreground finds no ad and retries.
     */
    fun onMobileAdsInitialized() {
        mobileAdsInitialized = true
        Log.i("AppOpenAdManager", "Mobile Ads initialized; preload requested")
        application?.let { preload(it) }
    }

    /**
     * The process-level onStart fires when the app as a whole becomes visible, not on each switch
     * between activities.
     */
    override fun onStart(owner: LifecycleOwner) {
        Log.i(
            "AppOpenAdManager",
            "app foregrounded; activity=" + currentActivity?.javaClass?.simpleName + " ready=" + isAdAvailable() + " showing=" +
                isShowingAd,
        )
        currentActivity?.let { showIfAvailable(it) }
    }

    override fun onActivityStarted(activity: Activity) {
        val app = application ?: return
        // Activities are not tracked while an ad is showing, and only classes under the app's
        // package count, so the ad's own activity never becomes the target.
        if (!isShowingAd && activity.javaClass.name.startsWith(app.packageName)) {
            currentActivity = activity
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Forgets a destroyed activity so it is neither kept in memory nor used as a show target.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) {
            currentActivity = null
        }
    }

    /**
     * The checks run in order: already showing, activity ending, gate closed, no fresh ad. Only
     * the last of these starts a new preload.
     */
    private fun showIfAvailable(activity: Activity) {
        if (isShowingAd) return
        if (activity.isFinishing || activity.isDestroyed) return
        if (!AdsGate.adsEnabled(activity)) {
            appOpenAd = null
            Log.i("AppOpenAdManager", "show skipped by VIP/ad-free gate")
            return
        }
        if (!isAdAvailable()) {
            appOpenAd = null
            Log.i("AppOpenAdManager", "show skipped because no valid preloaded ad; retrying preload")
            preload(activity.applicationContext)
            return
        }
        val ad = appOpenAd ?: return
        ad.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.i("AppOpenAdManager", "app-open ad dismissed")
                    finishShowing(activity.applicationContext)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.w(
                        "AppOpenAdManager",
                        ((("app-open show failed code=" + adError.code) + " domain=") + adError.domain + " message=") +
                            adError.message,
                    )
                    finishShowing(activity.applicationContext)
                }
            }

        // Set before show so that starts triggered by the ad's own screen see the flag.
        isShowingAd = true
        Log.i("AppOpenAdManager", "showing app-open ad")
        ad.show(activity)
    }

    private fun preload(context: Context) {
        // Returns without loading until ads are initialized, and while a load is in flight or a
        // fresh ad is held.
        if (!mobileAdsInitialized || isLoadingAd || isAdAvailable()) return
        if (!AdsGate.adsEnabled(context)) {
            appOpenAd = null
            Log.i("AppOpenAdManager", "preload skipped by VIP/ad-free gate")
            return
        }

        isLoadingAd = true
        val adUnitId = AdConfig.appOpenUnitId
        Log.i("AppOpenAdManager", "loading app-open ad unit=$adUnitId")
        AppOpenAd.load(
            context.applicationContext,
            adUnitId,
            AdRequest.Builder().build(),
            object : AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    isLoadingAd = false
                    // The gate is checked again because it may change during the asynchronous
                    // load. A discarded ad leaves the field as it was.
                    if (AdsGate.adsEnabled(context)) {
                        appOpenAd = ad
                        loadTimeMs = SystemClock.elapsedRealtime()
                        Log.i("AppOpenAdManager", "app-open ad loaded")
                    } else {
                        Log.i("AppOpenAdManager", "loaded ad discarded by VIP/ad-free gate")
                    }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    appOpenAd = null
                    isLoadingAd = false
                    Log.w(
                        "AppOpenAdManager",
                        ((("app-open load failed code=" + error.code) + " domain=") +
                            error.domain + " message=" + error.message + " response=" + error.responseInfo),
                    )
                }
            },
        )
    }

    /**
     * Example: an ad loaded at 1,000 ms is available at 14,400,999 ms (age 14,399,999) but not at
     * 14,401,000 ms. A negative age also fails.
     */
    private fun isAdAvailable(nowMs: Long = SystemClock.elapsedRealtime()): Boolean =
        appOpenAd != null && (nowMs - loadTimeMs) in 0 until MAX_AD_AGE_MS

    /**
     * Clearing the ad first lets preload pass its isAdAvailable check and fetch a replacement.
     */
    private fun finishShowing(context: Context) {
        appOpenAd = null
        isShowingAd = false
        preload(context)
    }
}
