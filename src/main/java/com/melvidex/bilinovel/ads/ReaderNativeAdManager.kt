/*
 * Loads native ads one at a time for reader slots identified by positive Long ids, holds them
 * until their slot can show them, and fills bound NativeAdViews with them. Callers bind a view
 * with a status callback, then activate the slot. A ReaderNativeAdRequestLedger decides which slot
 * loads next and records each slot's state. drainQueue starts one AdLoader request, and every
 * success or failure callback calls it again, so loads run one after another. All state lives in
 * unsynchronized maps on this singleton, and releaseAll destroys every held ad and resets the
 * ledger.
 */
package com.melvidex.bilinovel.ads

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.melvidex.bilinovel.R

import java.lang.ref.WeakReference

object ReaderNativeAdManager {

    enum class BindStatus { LOADING, DISPLAYED, UNAVAILABLE }

    private const val TAG = "ReaderNativeAds"
    /**
     * Cap on ads that are loaded but not yet shown; trimReadyAds discards the rest.
     */
    private const val MAX_READY_ADS = 2

    data class Binding(
        val adView: WeakReference<NativeAdView>,
        val onStatus: (BindStatus) -> Unit,
    )

    private val ledger = ReaderNativeAdRequestLedger()
    private val adsBySlot = mutableMapOf<Long, NativeAd>()
    /**
     * Ads handed over by forNativeAd, keyed by load token, held until that token's onAdLoaded or
     * onAdFailedToLoad claims or destroys them.
     */
    private val pendingLoadedAds = mutableMapOf<ReaderNativeAdRequestLedger.LoadToken, NativeAd>()
    private val bindings = mutableMapOf<Long, Binding>()
    /**
     * View currently showing each slot's ad, held weakly so a discarded view is not kept alive;
     * releaseBinding matches against it by identity.
     */
    private val showingViews = mutableMapOf<Long, WeakReference<NativeAdView>>()
    /**
     * A ready ad is shown only after its slot has been activated; before that, a bound slot
     * reports LOADING.
     */
    private val activatedSlots = mutableSetOf<Long>()

    private var applicationContext: Context? = null
    private var mobileAdsInitialized = false

    /**
     * The flag is set before drainQueue because drainQueue returns early until it is true, so
     * requests queued earlier start loading here.
     */
    fun onMobileAdsInitialized(context: Context) {
        mobileAdsInitialized = true
        applicationContext = context.applicationContext
        drainQueue()
    }

    fun request(slotId: Long, context: Context) {
        applicationContext = context.applicationContext
        if (!AdsGate.readerAdsEnabled(applicationContext!!)) return
        // drainQueue runs only when enqueue returns true.
        if (ledger.enqueue(slotId)) drainQueue()
    }

    fun activate(slotId: Long) {
        if (slotId <= 0L) return
        activatedSlots += slotId
        // A slot whose ad has already loaded is shown at once; for queued or loading slots,
        // onAdLoaded later calls showReadyAdIfBound.
        when (ledger.state(slotId)) {
            ReaderNativeAdRequestLedger.State.READY -> showReadyAdIfBound(slotId)
            ReaderNativeAdRequestLedger.State.SHOWING ->
                notifyStatus(slotId, BindStatus.DISPLAYED)
            else -> Unit
        }
    }

    fun bind(slotId: Long, adView: NativeAdView, context: Context, onStatus: (BindStatus) -> Unit) {
        if (slotId <= 0L) {
            onStatus(BindStatus.UNAVAILABLE)
            return
        }
        // Replaces any earlier binding for the slot, so only the latest view receives status
        // callbacks.
        bindings[slotId] = Binding(WeakReference(adView), onStatus)
        request(slotId, context)

        when (ledger.state(slotId)) {
            ReaderNativeAdRequestLedger.State.READY -> showReadyAdIfBound(slotId)
            ReaderNativeAdRequestLedger.State.SHOWING -> {
                // One NativeAd is shown in only one view, so a second view bound to a showing slot
                // gets UNAVAILABLE.
                val boundView = showingViews[slotId]?.get()
                if (boundView === adView) onStatus(BindStatus.DISPLAYED)
                else onStatus(BindStatus.UNAVAILABLE)
            }
            ReaderNativeAdRequestLedger.State.FAILED,
            ReaderNativeAdRequestLedger.State.CONSUMED,
            null -> onStatus(BindStatus.UNAVAILABLE)
            ReaderNativeAdRequestLedger.State.QUEUED,
            ReaderNativeAdRequestLedger.State.LOADING -> onStatus(BindStatus.LOADING)
        }
    }

    fun releaseBinding(slotId: Long, adView: NativeAdView) {
        if (slotId <= 0L) return
        // Identity checks stop a recycled view that releases an old slot from dropping a newer
        // view's binding or ad.
        if (bindings[slotId]?.adView?.get() === adView) {
            bindings.remove(slotId)
        }
        if (showingViews[slotId]?.get() === adView) {
            showingViews.remove(slotId)
            adsBySlot.remove(slotId)?.destroy()
            // While the ledger reports CONSUMED, a later bind maps the slot to UNAVAILABLE.
            ledger.markConsumed(slotId)
        }
    }

    fun releaseAll() {
        adsBySlot.values.forEach { it.destroy() }
        pendingLoadedAds.values.forEach { it.destroy() }
        adsBySlot.clear()
        pendingLoadedAds.clear()
        bindings.clear()
        showingViews.clear()
        activatedSlots.clear()
        ledger.reset()
    }

    private fun drainQueue() {
        if (!mobileAdsInitialized) return
        val ctx = applicationContext ?: return
        if (!AdsGate.readerAdsEnabled(ctx)) return
        // A null token ends the load chain.
        val token = ledger.nextLoad() ?: return

        val adUnitId = AdConfig.nativeUnitId
        // forNativeAd only stores the ad under this call's token; the listener below decides
        // whether to keep it.
        val adLoader = AdLoader.Builder(ctx, adUnitId)
            .forNativeAd { ad ->
                storePendingAd(token, ad)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    pendingLoadedAds.remove(token)?.destroy()
                    Log.w(
                        TAG,
                        "native load failed slot=${token.slotId} code=${error.code} domain=${error.domain}" +
                            " message=${error.message} response=${error.responseInfo}"
                    )
                    // No status is sent when the ledger rejects the token.
                    if (ledger.acceptFailed(token)) {
                        notifyStatus(token.slotId, BindStatus.UNAVAILABLE)
                    }
                    drainQueue()
                }

                override fun onAdLoaded() {
                    val ad = pendingLoadedAds.remove(token)
                    // onAdLoaded with no stored ad is handled as a failed load.
                    if (ad == null) {
                        if (ledger.acceptFailed(token)) {
                            notifyStatus(token.slotId, BindStatus.UNAVAILABLE)
                        }
                        drainQueue()
                        return
                    }
                    // A token the ledger rejects, for example after releaseAll reset it during the
                    // load, has its ad destroyed instead of kept.
                    if (!ledger.acceptLoaded(token)) {
                        ad.destroy()
                        drainQueue()
                        return
                    }
                    // The gate is checked again because ads may have been turned off while the
                    // load was in flight.
                    if (!AdsGate.readerAdsEnabled(ctx)) {
                        ad.destroy()
                        ledger.markConsumed(token.slotId)
                        notifyStatus(token.slotId, BindStatus.UNAVAILABLE)
                        drainQueue()
                        return
                    }
                    adsBySlot[token.slotId] = ad
                    Log.i(TAG, "native ad loaded; slot=${token.slotId}")
                    showReadyAdIfBound(token.slotId)
                    // Trimming happens after the show attempt, so an ad just placed in a view no
                    // longer counts as ready.
                    trimReadyAds()
                    drainQueue()
                }
            })
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun storePendingAd(token: ReaderNativeAdRequestLedger.LoadToken, ad: NativeAd) {
        // Destroys any earlier ad stored under the same token so it is not leaked.
        pendingLoadedAds.remove(token)?.destroy()
        pendingLoadedAds[token] = ad
    }

    private fun showReadyAdIfBound(slotId: Long) {
        val binding = bindings[slotId] ?: return
        // For example, slot 5 has loaded and is bound but not activated: it reports LOADING, and
        // activate(5) later shows it.
        if (slotId !in activatedSlots) {
            binding.onStatus(BindStatus.LOADING)
            return
        }
        val adView = binding.adView.get()
        if (adView == null) {
            bindings.remove(slotId)
            return
        }
        val ad = adsBySlot[slotId]
        if (ad == null) {
            binding.onStatus(BindStatus.UNAVAILABLE)
            return
        }
        populate(adView, ad)
        // The ledger marks the slot SHOWING before showingViews records the view, and both happen
        // only after the view has been filled.
        ledger.markShowing(slotId)
        showingViews[slotId] = WeakReference(adView)
        binding.onStatus(BindStatus.DISPLAYED)
    }

    private fun notifyStatus(slotId: Long, status: BindStatus) {
        val adView = bindings[slotId]?.adView?.get()
        if (adView == null) {
            bindings.remove(slotId)
            return // bound view was collected
        }
        bindings[slotId]?.onStatus?.invoke(status)
    }

    private fun populate(adView: NativeAdView, ad: NativeAd) {
        val headline = adView.findViewById<TextView>(R.id.adHeadline)
        val body = adView.findViewById<TextView>(R.id.adBody)
        val cta = adView.findViewById<Button>(R.id.adCallToAction)
        val icon = adView.findViewById<ImageView>(R.id.adAppIcon)
        val advertiser = adView.findViewById<TextView>(R.id.adAdvertiser)
        val media = adView.findViewById<MediaView>(R.id.adMedia)

        adView.headlineView = headline
        adView.bodyView = body
        adView.callToActionView = cta
        adView.iconView = icon
        adView.advertiserView = advertiser
        adView.mediaView = media

        headline.text = ad.headline
        // A missing body or call to action is hidden with INVISIBLE, which keeps its layout space.
        // A missing icon or advertiser uses GONE, which collapses it.
        if (!ad.body.isNullOrEmpty()) { body.visibility = View.VISIBLE; body.text = ad.body }
        else body.visibility = View.INVISIBLE

        if (!ad.callToAction.isNullOrEmpty()) { cta.visibility = View.VISIBLE; cta.text = ad.callToAction }
        else cta.visibility = View.INVISIBLE

        val iconDrawable = ad.icon?.drawable
        if (iconDrawable == null) icon.visibility = View.GONE
        else { icon.visibility = View.VISIBLE; icon.setImageDrawable(iconDrawable) }

        if (!ad.advertiser.isNullOrEmpty()) { advertiser.visibility = View.VISIBLE; advertiser.text = ad.advertiser }
        else advertiser.visibility = View.GONE

        ad.mediaContent?.let { media.mediaContent = it }
        // Called last, after every asset view has been registered on the NativeAdView.
        adView.setNativeAd(ad)
    }

    private fun trimReadyAds() {
        val readySlots = ledger.readySlotIds()
        // For example, with 3 ready slots, excess is 1, so the first slot in readySlotIds order is
        // destroyed, consumed and told UNAVAILABLE.
        val excess = readySlots.size - MAX_READY_ADS
        if (excess <= 0) return
        for (slotId in readySlots.take(excess)) {
            adsBySlot.remove(slotId)?.destroy()
            ledger.markConsumed(slotId)
            notifyStatus(slotId, BindStatus.UNAVAILABLE)
        }
    }
}
