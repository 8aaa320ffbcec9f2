/*
 * Keeps an anchored adaptive banner ad in a container whose height is reserved to fit it, driven
 * by the activity lifecycle. On resume a coroutine calls update() once a second. update checks the
 * ads gate and SDK readiness, rebuilds the banner when the usable width changes, times out stalled
 * loads, and calls load() when no banner exists and the retry window allows. load() creates an
 * AdView, reserves its height and requests an ad only once the banner is laid out with nonzero
 * size. failLoad(), releaseAd() and the ad listener share the adView, loaded, loadingSince,
 * failures and retryAt state.
 */
package com.melvidex.bilinovel.ads

import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ReaderBannerController(
    private val activity: AppCompatActivity,
    private val container: FrameLayout,
) : DefaultLifecycleObserver {
    private var job: Job? = null
    private var adView: AdView? = null
    /**
     * Elapsed-realtime start of the pending load. It is non-null only while a load is in flight,
     * so update() can time it out.
     */
    private var loadingSince: Long? = null
    /**
     * Earliest elapsed-realtime time at which update() may call load() again; 0 allows a load at
     * once.
     */
    private var retryAt = 0L
    private var failures = 0
    private var loaded = false
    private var destroyed = false
    /**
     * Width in dp that the current banner was sized for. A different measured width makes update()
     * discard and rebuild the banner.
     */
    private var requestedWidth = 0
    /**
     * Set by the insets listener, and applied as bottom padding only while banner height is
     * reserved.
     */
    private var bottomInset = 0
    /**
     * Pixel height of the current ad size; 0 collapses the container to zero height.
     */
    private var reservedBannerHeight = 0

    init {
        activity.lifecycle.addObserver(this)
        // Takes the larger of the cutout bottom and the navigation bar bottom, ignoring bar
        // visibility, so the space stays the same when the bars hide. Top and bottom padding are
        // then overwritten by updateReservedSpace(). The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            bottomInset = cutout.bottom
                .coerceAtLeast(
                    insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars()).bottom,
                )
            container.setPadding(
                cutout.left,
                container.paddingTop,
                cutout.right,
                container.paddingBottom,
            )
            updateReservedSpace()
            insets
        }
        // Forces an insets pass so bottomInset is set before the first banner is reserved.
        ViewCompat.requestApplyInsets(container)
    }

    override fun onResume(owner: LifecycleOwner) {
        // Only an exhausted count is reset, so each resume allows a fresh series of attempts; a
        // count below the limit carries over.
        if (failures >= maxFailures) failures = 0
        job = activity.lifecycleScope.launch {
            adView?.resume()
            // Runs as a child of the polling job, so pausing cancels it too. withTimeoutOrNull
            // gives up after 15 s without blocking the loop.
            launch {
                withTimeoutOrNull(15_000) {
                    AdRewardRepository.refreshCachedEntitlement(activity)
                }
            }
            // Loops until onPause or destroy cancels the job; delay is the cancellation point.
            while (true) {
                update()
                delay(1_000)
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        job?.cancel(null)
        adView?.pause()
    }

    /**
     * Sets destroyed first so that late ad and layout callbacks, which check it, return early.
     */
    fun destroy() {
        destroyed = true
        job?.cancel(null)
        activity.lifecycle.removeObserver(this)
        ViewCompat.setOnApplyWindowInsetsListener(container, null)
        releaseAd()
        clearReservedSpace()
    }

    private fun update() {
        if (destroyed) return
        if (!AdsGate.readerAdsEnabled(activity)) {
            releaseAd()
            clearReservedSpace()
            failures = 0
            retryAt = 0L
            return
        }
        if (!MobileAdsAvailability.isInitialized()) return
        // Converts the usable pixel width to dp for the adaptive size; for example, 1080 px with
        // no padding at density 2.75 gives 392 dp.
        val width = ((container.width - container.paddingLeft - container.paddingRight) /
            activity.resources.displayMetrics.density).toInt()
        // Before the first layout the width is 0, so nothing is loaded yet.
        if (width <= 0) return
        if (requestedWidth != width) {
            releaseAd()
            failures = 0
            retryAt = 0L
        }
        val now = SystemClock.elapsedRealtime()
        // A load with no callback after 30 s counts as a failure; for example, one started at
        // 100000 ms times out at 130000 ms.
        if (loadingSince?.let { now - it >= loadingTimeoutMs } == true) {
            Log.w(TAG, "banner load timed out")
            failLoad()
        }
        // failLoad() pushes retryAt a minute ahead. After four failures no further load runs until
        // the gate turns ads off, the width changes or onResume resets the count.
        if (adView == null && failures < maxFailures && now >= retryAt) {
            load(width)
        }
    }

    private fun load(width: Int) {
        requestedWidth = width
        val banner = AdView(activity)
        adView = banner
        // INVISIBLE rather than GONE keeps the banner in layout, so it gets measured for the size
        // check below.
        banner.visibility = View.INVISIBLE
        banner.setAdUnitId(AdConfig.bannerUnitId)
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width)
        banner.setAdSize(adSize)
        // Reserving the height before the request keeps the container at its final size while the
        // ad loads.
        reservedBannerHeight = adSize.getHeightInPixels(activity)
        updateReservedSpace()
        container.addView(
            banner,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        banner.setAdListener(
            object : AdListener() {
                override fun onAdLoaded() {
                    // The identity check drops callbacks from a banner that has since been
                    // released or replaced.
                    if (destroyed || adView !== banner) return
                    if (!AdsGate.readerAdsEnabled(activity)) {
                        releaseAd()
                        clearReservedSpace()
                        return
                    }
                    loadingSince = null
                    failures = 0
                    loaded = true
                    banner.visibility = View.VISIBLE
                    Log.i(TAG, "banner ready width=$width")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (destroyed || adView !== banner) return
                    Log.w(TAG, "banner failed code=${error.code} message=${error.message}")
                    // A failure after a successful load keeps the shown ad and is not counted.
                    if (!loaded) failLoad()
                }
            },
        )
        // Set before the request, so the 30 s timeout also covers waiting for layout.
        loadingSince = SystemClock.elapsedRealtime()
        fun requestBanner() {
            try {
                Log.i(
                    TAG,
                    "banner request width=$width measured=${banner.width}x${banner.height}",
                )
                banner.loadAd(AdRequest.Builder().build())
            } catch (failure: Exception) {
                Log.w(TAG, "banner request failed", failure)
                failLoad()
            }
        }
        // If layout is already complete, the request goes out now; otherwise it waits for the next
        // layout pass.
        if (banner.isLaidOut && !banner.isLayoutRequested) {
            if (destroyed || adView !== banner) return
            if (banner.width > 0 && banner.height > 0) {
                requestBanner()
            } else {
                Log.w(TAG, "banner has no measured space")
                failLoad()
            }
        } else {
            banner.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // Removed first so the request runs at most once per banner.
                        view.removeOnLayoutChangeListener(this)
                        if (destroyed || adView !== banner) return
                        if (banner.width > 0 && banner.height > 0) {
                            requestBanner()
                        } else {
                            Log.w(TAG, "banner has no measured space")
                            failLoad()
                        }
                    }
                },
            )
        }
    }

    private fun failLoad() {
        releaseAd()
        failures++
        retryAt = SystemClock.elapsedRealtime() + singleRetryDelayMs
        // For example, the fourth failure reaches maxFailures and collapses the container.
        if (failures >= maxFailures) clearReservedSpace()
    }

    private fun releaseAd() {
        val oldAd = adView
        // Returns early when there is nothing to release. removeAllViews clears the whole
        // container, so the container is assumed to hold only the banner.
        if (oldAd == null && !loaded) return
        adView = null
        loaded = false
        loadingSince = null
        container.removeAllViews()
        oldAd?.destroy()
    }

    private fun clearReservedSpace() {
        reservedBannerHeight = 0
        updateReservedSpace()
    }

    private fun updateReservedSpace() {
        // The 8 dp top gap and the bottom inset are added only while height is reserved. For
        // example, a 100 px banner at density 2 with a 48 px inset gives 16 + 100 + 48 = 164 px.
        val top = if (reservedBannerHeight > 0) {
            (8 * activity.resources.displayMetrics.density).toInt()
        } else {
            0
        }
        val bottom = if (reservedBannerHeight > 0) bottomInset else 0
        container.updatePadding(
            left = container.paddingLeft,
            right = container.paddingRight,
            top = top,
            bottom = bottom,
        )
        val targetHeight = top + reservedBannerHeight + bottom
        // Reassigning layoutParams triggers a relayout, so it is done only when the height
        // actually changes.
        if (container.layoutParams.height != targetHeight) {
            container.layoutParams = container.layoutParams.apply {
                height = targetHeight
            }
        }
    }

    companion object {
        private const val TAG = "ReaderBanner"
        private const val loadingTimeoutMs = 30_000L
        private const val singleRetryDelayMs = 60_000L
        private const val maxFailures = 4
    }
}
