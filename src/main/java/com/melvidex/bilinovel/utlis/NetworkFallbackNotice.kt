/*
 * On a cold launch that starts on the home tab, a delayed check runs on the main thread and may
 * show a dialog saying the API cannot be reached, with a retry button and a button that opens the
 * download page. The lifecycle callbacks track the resumed MainActivity through a weak reference.
 * Pausing that activity, leaving the home tab, or a successful request cancels the pending check
 * and dismisses any open notice. The dialog appears only when the activity is resumed and on the
 * startup home view, the policy allows it, and no announcement or update dialog is showing. Retry
 * probes the version endpoint in the activity's lifecycle scope, then either dismisses the notice
 * and asks the activity to retry, or refreshes the body text.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.melvidex.bilinovel.MainActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.ApiFailurePolicy
import com.melvidex.bilinovel.http.ApiFailureResponse
import com.melvidex.bilinovel.http.ClientUpgradeRequiredException
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

object NetworkFallbackNotice {
    const val DOWNLOAD_PAGE = "https://cdn.example"

    /**
     * Tied to the main looper, so the delayed check and its cancellation both run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A weak reference, so this singleton does not keep a finished activity alive; only
     * MainActivity instances are ever stored.
     */
    private var foreground = WeakReference<MainActivity?>(null)
    /**
     * The notice on screen, if any. The callback given to AnnouncementDialogUi.show resets it to
     * null.
     */
    private var activeDialog: Dialog? = null
    private val policy = ApiFailurePolicy()

    /**
     * Volatile so that a read from another thread sees the latest value; only this object writes
     * it.
     */
    @Volatile
    var isCheckingStartup = false
        private set

    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the check that was
     * posted.
     */
    private val present = Runnable { runStartupCheck() }

    fun onActivityResumed(activity: Activity) { if (activity is MainActivity) foreground = WeakReference(activity) }

    fun onActivityPaused(activity: Activity) {
        // The identity check means a pause of any other activity leaves the state untouched.
        if (foreground.get() === activity) { foreground.clear(); stopStartupCheck(); activeDialog?.dismiss() }
    }

    fun onHomeTabChanged(activity: MainActivity, isHome: Boolean) {
        if (!isHome && foreground.get() === activity) { stopStartupCheck(); activeDialog?.dismiss() }
    }

    fun onRequestSucceeded(path: String) {
        // The flag is read on the calling thread, but the stop is posted so that the callback
        // removal and the policy update happen on the main thread.
        if (isCheckingStartup) handler.post { stopStartupCheck() }
    }

    // Waits for the policy's delay (3 s when it gives none) before checking whether the notice is needed.
    fun startOnHomeColdLaunch(activity: MainActivity, startsOnHome: Boolean) {
        if (!policy.start()) return
        // Not starting on home: the policy is marked recovered and no check is scheduled.
        if (!startsOnHome) { policy.recovered(); return }
        foreground = WeakReference(activity)
        isCheckingStartup = true
        handler.postDelayed(present, policy.delayUntilCheck() ?: 3000L)
    }

    fun onAnnouncementClosed() {}

    /**
     * Runs once for each scheduled post. policy.recovered() runs whether or not a dialog actually
     * appeared.
     */
    private fun runStartupCheck() {
        isCheckingStartup = false
        showIfNeeded()
        policy.recovered()
    }

    /**
     * Returns the tracked activity only if it is not finishing or destroyed, its startup home is
     * visible, and it is at least RESUMED; otherwise it returns null.
     */
    private fun currentActivity(): MainActivity? {
        val activity = foreground.get() ?: return null
        if (activity.isFinishing || activity.isDestroyed) return null
        if (!activity.isStartupHomeVisible()) return null
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return null
        return activity
    }

    private fun showIfNeeded() {
        val activity = currentActivity() ?: return
        if (!policy.shouldShow()) return
        // Keeps the notice from stacking on top of an announcement or update dialog.
        if (AnnouncementDialogUi.isShowing() || VersionUpdateDialog.isUpdateShowing()) return
        val view = activity.layoutInflater.inflate(R.layout.dialog_network_fallback, null)
        view.findViewById<ImageView>(R.id.announcementIcon)
            .setImageResource(R.drawable.ic_announcement_network)
        val content = view.findViewById<TextView>(R.id.networkNoticeBody)
        updateBody(content, activity)
        view.findViewById<TextView>(R.id.networkNoticeAddress).text = DOWNLOAD_PAGE
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        val retryBtn = view.findViewById<MaterialButton>(R.id.networkNoticeRetry)
        retryBtn.setOnClickListener { onRetryClicked(retryBtn, activity, dialog, content, it) }
        view.findViewById<View>(R.id.networkNoticeDownload).setOnClickListener { openDownloadPage(activity, it) }
        // The dialog is tracked and the policy told it was shown only when show returns true.
        if (!AnnouncementDialogUi.show(activity, dialog, view, content) { activeDialog = null }) return
        activeDialog = dialog
        policy.markShown()
    }

    private fun onRetryClicked(button: MaterialButton, activity: MainActivity, dialog: Dialog, body: TextView, anchor: View) {
        // The disabled state guards against double taps while a probe is running.
        if (!button.isEnabled) return
        button.isEnabled = false
        button.text = activity.getString(R.string.network_notice_retrying)
        activity.lifecycleScope.launch {
            val reachable = canReachApi(8000L)
            // After the suspend the dialog may be closed or the activity replaced; in that case
            // nothing on the button is touched.
            if (!dialog.isShowing || currentActivity() !== activity) return@launch
            button.isEnabled = true
            button.text = activity.getString(R.string.network_notice_retry)
            if (reachable) {
                policy.recovered()
                dialog.dismiss()
                activity.retryAfterNetworkRecovery()
                ToastUtils.showToast(activity, activity.getString(R.string.network_notice_connected))
            } else {
                // The refreshed body can switch to the offline text if the device has lost its
                // active network meanwhile.
                updateBody(body, activity)
            }
        }
    }

    // A client-upgrade error still proves the API answered; a timeout or any other failure counts as unreachable.
    internal suspend fun canReachApi(timeoutMs: Long): Boolean = try {
        withTimeout(timeoutMs) {
            val response = RetrofitClient.versionService.checkVersion()
            val body = response.body()
            // Any classified state except UNAVAILABLE counts as reachable.
            ApiFailureResponse.classify(response.code(), body != null, body?.code) != ApiFailureResponse.State.UNAVAILABLE
        }
    } catch (e: ClientUpgradeRequiredException) {
        true
    } catch (e: CancellationException) {
        if (e !is TimeoutCancellationException) throw e
        false
    } catch (e: Exception) {
        false
    }

    private fun openDownloadPage(activity: MainActivity, anchor: View) {
        // runCatching covers a failure to start the view intent, for example when no app can
        // handle it, and shows a toast instead.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_PAGE))) }
            .onFailure { ToastUtils.showToast(activity, "无法打开浏览器，请稍后重试") }
    }

    private fun updateBody(body: TextView, activity: MainActivity) {
        // The offline text is chosen when the device reports no active network.
        val resId = if (offline(activity)) R.string.network_notice_offline_body else R.string.network_notice_body
        // The string passes through ChineseConverter.convert before it is displayed.
        body.text = ChineseConverter.convert(activity.getString(resId))
    }

    private fun offline(context: Context): Boolean {
        // A missing connectivity service is treated as offline.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return manager.activeNetwork == null
    }

    /**
     * Clears the flag, cancels any pending check and marks the policy recovered, in that order.
     */
    private fun stopStartupCheck() { isCheckingStartup = false; handler.removeCallbacks(present); policy.recovered() }
}
