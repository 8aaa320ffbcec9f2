/*
 * Wraps Google Mobile Ads rewarded ads around a RewardedAdLoader, giving it an elapsed-realtime
 * clock, a main-thread delayed scheduler that returns a cancel function, and a load function that
 * maps load errors to a RewardedAdFailure plus diagnostic text. The entry points
 * onMobileAdsInitialized, preload and prepare each store the application context before calling
 * the loader, because the load function requires that context to be set. prepare turns the
 * loader's state into null or a RewardedAdProblem. show takes the loaded ad, attaches verification
 * data and callbacks, and reports reward, close or failure, calling finishShowing at most once.
 */
package com.melvidex.bilinovel.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions

object RewardedAdManager {
    private const val TAG = "RewardedAdManager"

    /**
     * Created on first use; every scheduled action is posted to the main looper, so it runs on the
     * main thread.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * The lambdas read loader.status only when they run, which is after this lazy value has been
     * assigned.
     */
    private val loader: RewardedAdLoader<RewardedAd> by lazy {
        RewardedAdLoader(
            SystemClock::elapsedRealtime,
            { delayMs, action ->
                val task = Runnable {
                    action()
                    Log.i(TAG, "rewarded ad state=${loader.status.value}")
                }
                // The semicolon is required: without it, the following lambda would be parsed as a
                // trailing-lambda argument to postDelayed.
                mainHandler.postDelayed(task, delayMs);
                // The returned function cancels the scheduled action.
                { mainHandler.removeCallbacks(task) }
            },
            { onLoaded, onFailed ->
                Log.i(TAG, "rewarded ad load started")
                // Throws IllegalArgumentException if no entry point has stored a context yet.
                val context = requireNotNull(appContext)
                RewardedAd.load(
                    context,
                    AdConfig.rewardedUnitId,
                    AdRequest.Builder().build(),
                    object : RewardedAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedAd) {
                            onLoaded(ad)
                            Log.i(TAG, "rewarded ad load callback state=${loader.status.value}")
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            // Only codes from the Mobile Ads domain map to specific failures.
                            val failure = if (error.domain == "com.google.android.gms.ads") {
                                // For example, code 3 in this domain gives NO_FILL, while code 0
                                // or any unlisted code gives SERVICE.
                                when (error.code) {
                                    1 -> RewardedAdFailure.REQUEST
                                    2 -> RewardedAdFailure.NETWORK
                                    3 -> RewardedAdFailure.NO_FILL
                                    else -> RewardedAdFailure.SERVICE
                                }
                            } else {
                                RewardedAdFailure.SERVICE
                            }
                            // responseInfo can be null, in which case the text shows
                            // responseId=null.
                            val responseId = error.responseInfo?.responseId
                            // The diagnostic is newline-separated key=value text, built next to
                            // the classified failure.
                            onFailed(
                                failure,
                                "stage=ad-load\nversion=1.77.8 (64)\nchannel=direct\ncode=${error.code}" +
                                    "\ndomain=${error.domain}\nmessage=${error.message}" +
                                    "\ncause=${error.cause}\nresponseId=$responseId"
                            )
                            Log.w(
                                TAG,
                                "rewarded ad load failed code=${error.code} domain=${error.domain} " +
                                    "message=${error.message} cause=${error.cause} " +
                                    "response=${error.responseInfo} state=${loader.status.value}"
                            )
                        }
                    }
                )
            }
        )
    }
    /**
     * Only the application context is stored, so this singleton keeps no reference to an Activity.
     */
    private var appContext: Context? = null

    /**
     * The context is set before onInitialized, so any load this triggers can read it.
     */
    fun onMobileAdsInitialized(context: Context) {
        appContext = context.applicationContext
        loader.onInitialized()
    }

    fun preload(context: Context) {
        appContext = context.applicationContext
        loader.preload()
    }

    /**
     * Returns null only for READY. Any other phase apart from SHOWING becomes a message with its
     * diagnostic.
     */
    suspend fun prepare(context: Context): RewardedAdProblem? {
        appContext = context.applicationContext
        val state = loader.prepare()
        return when (state.phase) {
            RewardedAdLoadStatus.Phase.READY -> null
            RewardedAdLoadStatus.Phase.SHOWING -> RewardedAdProblem("广告正在播放，请关闭后再试。")
            else -> RewardedAdProblem(
                message = buildString {
                    // Uses the SERVICE message when no failure is recorded, and adds a retry note
                    // only when a retry time is set.
                    append((state.failure ?: RewardedAdFailure.SERVICE).userMessage)
                    if (state.retryAtMs != null) append("\n已安排自动重试，也可点击“重试”立即重新加载。")
                },
                diagnostic = state.diagnostic
            )
        }
    }

    fun show(
        activity: Activity,
        customData: String,
        onReward: () -> Unit,
        onUnavailable: (String) -> Unit,
        onClosed: (Boolean) -> Unit = {}
    ) {
        // Returns without calling any callback.
        if (activity.isFinishing || activity.isDestroyed) return
        // If no ad is available, the caller is told and a new load is started with the activity as
        // context.
        val ad = loader.takeForShow() ?: run {
            onUnavailable("广告尚未准备好，请重新加载后再试。")
            preload(activity)
            return
        }
        // The finished flag ensures finishShowing runs once across the dismiss, show-failure and
        // exception paths.
        var finished = false
        var rewarded = false
        fun finish() {
            if (finished) return
            finished = true
            loader.finishShowing()
        }
        try {
            ad.setServerSideVerificationOptions(
                ServerSideVerificationOptions.Builder().setCustomData(customData).build()
            )
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.i(TAG, "rewarded ad dismissed rewarded=$rewarded")
                    finish()
                    onClosed(rewarded)
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    // A show failure reported after finishing is ignored, so onUnavailable cannot
                    // follow a close.
                    if (finished) return
                    Log.w(TAG, "rewarded ad show failed code=${error.code} message=${error.message}")
                    finish()
                    onUnavailable(RewardedAdFailure.SHOW.userMessage)
                }
            }
            Log.i(TAG, "rewarded ad show started")
            ad.show(activity) {
                // Guards onReward to a single call; the same flag is later passed to onClosed.
                if (!rewarded) {
                    rewarded = true
                    onReward()
                }
            }
        } catch (error: Exception) {
            // Any exception while setting up or showing the ad releases the loader and is reported
            // as a show failure.
            Log.w(TAG, "rewarded ad show exception", error)
            finish()
            onUnavailable(RewardedAdFailure.SHOW.userMessage)
        }
    }
}
