/*
 * Lets a non-VIP user earn ad-free time by watching a rewarded ad, and shows how much ad-free time
 * is left. onResume starts a once-a-second render loop, refreshes the cached entitlement and
 * preloads an ad. watchAd runs one job that prepares the ad, creates a reward session and shows
 * the ad; when the reward is earned, verifyReward waits for the server-confirmed entitlement. The
 * four job fields and showingAd are shared state that render reads to pick button text and
 * enablement, so each job clears its field and calls render in finally.
 */
package com.melvidex.bilinovel.User

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.ads.AdFreeTime
import com.melvidex.bilinovel.ads.AdRewardRepository
import com.melvidex.bilinovel.ads.AdsGate
import com.melvidex.bilinovel.ads.RewardedAdManager
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.LanguageAlertDialogBuilder
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.applyNavigationBarInsetToBottomMargin
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.setupVersionCheck
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.text.DateFormat
import java.util.Date

internal class AdFreeActivity : AppCompatActivity() {
    private lateinit var watchButton: MaterialButton
    private lateinit var refreshButton: MaterialButton
    private lateinit var countdown: TextView
    private lateinit var status: TextView
    private lateinit var expires: TextView
    private lateinit var feedback: TextView
    private var countdownJob: Job? = null
    private var refreshJob: Job? = null
    private var requestJob: Job? = null
    private var verificationJob: Job? = null
    /**
     * Set just before the ad is shown and cleared by the ad's failure or dismissal callbacks; it
     * counts as busy even when no job is running.
     */
    private var showingAd = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val light = !ThemeUtils.isEffectiveDarkMode(this)
        val bg = ContextCompat.getColor(this, R.color.profile_page_background)
        applyOpaqueSystemBars(bg, bg, light, light)
        setContentView(R.layout.activity_ad_free)
        val toolbar = findViewById<MaterialToolbar>(R.id.adFreeToolbar)
        applyStatusBarInsetToTopBar(toolbar)
        applyNavigationBarInsetToBottomMargin(findViewById(R.id.adFreeScroll))
        toolbar.setNavigationOnClickListener { finish() }

        watchButton = findViewById(R.id.watchRewardButton)
        refreshButton = findViewById(R.id.refreshAdFreeButton)
        countdown = findViewById(R.id.adFreeCountdown)
        status = findViewById(R.id.adFreeStatus)
        expires = findViewById(R.id.adFreeExpires)
        feedback = findViewById(R.id.adFreeFeedback)
        watchButton.setOnClickListener { watchAd() }
        refreshButton.setOnClickListener { refreshEntitlement() }
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
        render()
        // A new loop starts on each resume and is cancelled in onPause, so only one ticks at a
        // time and the countdown advances every second.
        countdownJob = lifecycleScope.launch {
            while (true) {
                render()
                delay(1_000L)
            }
        }
        // Verification is not cancelled in onPause, so one may still be running on return; it is
        // left to finish instead of starting a refresh.
        if (verificationJob?.isActive != true) refreshEntitlement()
        if (!AdsGate.isVip(this)) RewardedAdManager.preload(this)
    }

    override fun onPause() {
        // Only verificationJob is left running, so a reward earned just before leaving is still
        // confirmed; lifecycleScope cancels it on destroy.
        requestJob?.cancel()
        countdownJob?.cancel()
        refreshJob?.cancel()
        clearVersionCheck()
        super.onPause()
    }

    private fun refreshEntitlement() {
        // This avoids two refreshes at once and a refresh racing the verification poll.
        if (refreshJob?.isActive == true || verificationJob?.isActive == true) return
        refreshJob = lifecycleScope.launch {
            showFeedback("")
            refreshButton.text = "刷新中"
            try {
                // A null result means the repository call took more than 15 s (or returned null),
                // and the retry message is shown.
                val entitlement = withTimeoutOrNull(15_000L) {
                    AdRewardRepository.refreshCachedEntitlement(this@AdFreeActivity)
                }
                showFeedback(if (entitlement == null) "刷新失败，请重试" else "")
            } finally {
                // The field is cleared before render so render sees no refresh in progress and
                // re-enables the buttons.
                refreshJob = null
                refreshButton.text = "刷新"
                render()
            }
        }
    }

    private fun render() {
        val vip = AdsGate.isVip(this)
        val remaining = AdsGate.remainingAdFreeMs(this)
        status.text = if (vip) "会员权益" else "剩余免广告时间"
        countdown.text = if (vip) "免广告" else AdFreeTime.format(remaining)
        countdown.textSize = if (vip) 30f else 44f
        // When not VIP and remaining is 0, both the countdown date and its text are hidden.
        expires.visibility = if (!vip && remaining > 0L) View.VISIBLE else View.GONE
        expires.text = if (!vip && remaining > 0L) "截至 " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(AdsGate.adFreeUntil(this))) else ""
        // Any active request, verification or playing ad disables both buttons, so a second
        // purchase flow cannot start.
        val busy = requestJob?.isActive == true || verificationJob?.isActive == true || showingAd
        watchButton.isEnabled = !vip && !busy
        // The order matters: VIP wins, then verification, then playback, then preparation, so the
        // label shows the furthest stage reached.
        watchButton.text = when {
            vip -> "已生效"
            verificationJob?.isActive == true -> "确认奖励中…"
            showingAd -> "播放中…"
            requestJob?.isActive == true -> "准备中…"
            else -> "看完广告，免 30 分钟"
        }
        refreshButton.isEnabled = refreshJob?.isActive != true && !busy
    }

    private fun watchAd() {
        if (AdsGate.isVip(this) || requestJob?.isActive == true || verificationJob?.isActive == true ||
            showingAd
        ) return
        // A running refresh is dropped so it does not overlap the reward flow.
        refreshJob?.cancel()

        val dialog = LanguageAlertDialogBuilder(this)
            .setTitle("加载广告")
            .setMessage("最多等待 30 秒…")
            .setNegativeButton("取消", DialogInterface.OnClickListener { _, _ -> requestJob?.cancel() })
            .setOnCancelListener(DialogInterface.OnCancelListener { requestJob?.cancel() })
            .create()
        dialog.setCanceledOnTouchOutside(false)
        // The job starts LAZY so requestJob is assigned before the body runs; otherwise the body
        // could run up to its first suspension first, and render and the identity check in finally
        // would not see this job.
        val job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
            try {
                render()
                dialog.show()
                val prepareFailure = RewardedAdManager.prepare(this@AdFreeActivity)
                // If the user cancelled through the dialog while prepare was running, the job
                // stops here instead of going on.
                ensureActive()
                if (prepareFailure != null) {
                    dialog.dismiss()
                    showFailure(prepareFailure.message, prepareFailure.diagnostic)
                    return@launch
                }
                dialog.setMessage(ChineseConverter.convert("正在验证并准备播放…"))
                // The session request is bounded at 60 s; a timeout gives null, which is reported
                // as a failure below.
                val session = withTimeoutOrNull(60_000L) { AdRewardRepository.createRewardSession() }
                ensureActive()
                dialog.dismiss()
                if (session == null) { showFailure("暂时无法播放，请重试。"); return@launch }
                // If the screen left the resumed state while the session was loading, the ad is
                // not shown.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
                // This value is captured before playback so verification can tell when the server
                // has extended adFreeUntil past it.
                val beforeUntil = AdsGate.adFreeUntil(this@AdFreeActivity)
                showingAd = true
                RewardedAdManager.show(
                    this@AdFreeActivity,
                    session.customData,
                    { verifyReward(beforeUntil) },
                    { showingAd = false; showFailure(it) },
                    { finished ->
                        showingAd = false
                        if (!finished) showFeedback("未看完，本次未增加时间")
                        render()
                    },
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it stops the coroutine instead of being reported by
                // the Exception branch as a failure.
                throw error
            } catch (error: Exception) {
                dialog.dismiss()
                showFailure("奖励验证失败：" + (error.message ?: "请检查网络后重试"))
            } finally {
                dialog.dismiss()
                // The field is cleared only if it still holds this job, so a newer job started
                // meanwhile is not dropped.
                if (requestJob == coroutineContext[Job]) {
                    requestJob = null
                }
                render()
            }
        }
        requestJob = job
        job.start()
    }

    private fun verifyReward(previousUntil: Long) {
        // A refresh could overlap the verification poll, so it is cancelled first.
        refreshJob?.cancel()
        verificationJob = lifecycleScope.launch {
            showFeedback("确认奖励中…")
            try {
                // The wait is bounded at 30 s. On timeout the reward may still arrive later, so
                // the user is told to refresh rather than told it failed.
                val entitlement = withTimeoutOrNull(30_000L) {
                    AdRewardRepository.awaitVerifiedEntitlement(
                        this@AdFreeActivity,
                        previousAdFreeUntil = previousUntil,
                    )
                }
                showFeedback(if (entitlement != null) "免广告时间已到账" else "奖励确认中，请稍后刷新")
            } finally {
                verificationJob = null
                render()
            }
        }
    }

    private fun showFailure(message: String, diagnostic: String? = null) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the failure is
        // dropped.
        if (isFinishing || isDestroyed) return
        showFeedback("")
        LanguageAlertDialogBuilder(this).setTitle("广告暂不可用")
            .setMessage(message).setPositiveButton("重试") { _, _ -> watchAd() }
            .setNegativeButton("关闭", null).also { builder ->
                if (!diagnostic.isNullOrBlank()) {
                    // The copy button is added only when a non-blank diagnostic exists.
                    builder.setNeutralButton("复制诊断") { _, _ ->
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("广告诊断", diagnostic),
                        )
                        showFeedback("诊断信息已复制，可粘贴反馈")
                    }
                }
            }.show()
    }

    private fun showFeedback(message: String) {
        feedback.text = message
        // A blank message hides the feedback view, which is how other methods clear it.
        feedback.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
    }
}
