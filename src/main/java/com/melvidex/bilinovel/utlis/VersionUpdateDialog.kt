/*
 * Shows one app-update dialog at a time, either a forced prompt (show) or a skippable one
 * (showOptional), and both paths go through present. present keeps the current dialog and its
 * forced flag in the object's shared fields. A forced request replaces a skippable dialog that is
 * on screen, while every other request is refused as long as a dialog is showing. The real button
 * handlers are attached in the show listener: the positive button starts a download, and the
 * negative button either exits the app or records a remind-later and closes the dialog.
 * handleDismiss and releaseActivity clear the shared state again.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.melvidex.bilinovel.R
import kotlin.system.exitProcess

object VersionUpdateDialog {

    /**
     * The only dialog tracked at a time; handleDismiss resets it only if it is still this same
     * instance, and releaseActivity resets it too.
     */
    private var activeDialog: AlertDialog? = null
    /**
     * Whether activeDialog is the forced kind; present reads it to decide whether a new request
     * may replace the one on screen.
     */
    private var activeRequired: Boolean = false

    /**
     * A null or blank message falls back to the default text. Returns false if the activity is
     * finishing or destroyed, or if a forced dialog is already showing.
     */
    fun show(activity: Activity, message: String? = null): Boolean {
        val content = message?.takeIf { it.isNotBlank() }
            ?: "当前客户端需要升级，请更新至官方最新版本后继续使用。"
        return present(
            activity = activity,
            required = true,
            message = content
        )
    }

    /**
     * 弹出可选更新提示.
     *
     * 是否允许弹出由 [AppUpdateChecks] 控制, 用户选"稍后"时交给 [AppUpdateChecks] 记录.
     *
     * @return true 仅当本次确实弹出了弹窗
     */
    fun showOptional(
        activity: Activity,
        update: AppUpdateInfo,
        onDismiss: () -> Unit = {}
    ): Boolean {
        // A forced update cannot be shown through this path and is reported as not shown.
        if (update.required) return false

        if (!AppUpdateChecks.canPrompt(update.versionName)) return false

        val message = buildString {
            append("发现新版 ${update.versionName}，可稍后更新。")
            if (update.content.isNotBlank()) {
                append("\n\n")
                append(update.content)
            }
        }
        val shown = present(
            activity = activity,
            required = false,
            message = message,
            onDismiss = onDismiss,
            onRemindLater = { AppUpdateChecks.remindLater(update.versionName) }
        )
        // The prompt is recorded only after it was really displayed, so a refused request leaves
        // no record in AppUpdateChecks.
        if (shown) AppUpdateChecks.markShown(update.versionName)
        return shown
    }

    fun isUpdateShowing(): Boolean = activeDialog?.isShowing == true

    fun isRequiredUpdateShowing(): Boolean = activeDialog?.isShowing == true && activeRequired

    /**
     * The state is cleared and both listeners are detached before dismissing, so this dismissal
     * runs neither handleDismiss, onDismiss nor the remind-later callback. dismiss is only called
     * while the decor view is attached, and an IllegalArgumentException from it is ignored.
     */
    fun releaseActivity(activity: Activity) {
        activeDialog?.takeIf { it.ownerActivity === activity }?.let {
            activeDialog = null
            activeRequired = false
            it.setOnDismissListener(null)
            it.setOnCancelListener(null)
            if (it.window?.decorView?.isAttachedToWindow == true) {
                try {
                    it.dismiss()
                } catch (e: IllegalArgumentException) {
                }
            }
        }
    }

    private fun present(
        activity: Activity,
        required: Boolean,
        message: String,
        onDismiss: (() -> Unit)? = null,
        onRemindLater: (() -> Unit)? = null
    ): Boolean {
        if (activity.isFinishing || activity.isDestroyed) {
            VersionCheckLog.w(
                "VersionUpdateDialog 跳过: activity 不可用, finishing=${activity.isFinishing}, " +
                    "destroyed=${activity.isDestroyed}"
            )
            return false
        }

        // For example, a skippable dialog is showing and a forced one arrives: the old dialog
        // loses its dismiss listener, so its onDismiss never fires, and it is replaced. A
        // skippable request, or a second forced one, returns false instead.
        activeDialog?.takeIf { it.isShowing }?.also { shown ->
            if (!required || activeRequired) return false
            shown.setOnDismissListener(null)
            shown.dismiss()
        }
        VersionCheckLog.d("VersionUpdateDialog 显示, activity=${activity.javaClass.simpleName}")

        val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_version_update, null)
        contentView.findViewById<TextView>(R.id.versionUpdateMessage).text = message

        // The buttons get null listeners here. configureButtons later sets click listeners
        // directly on the buttons, which replaces the builder's auto-dismiss, so clicking "update"
        // leaves the dialog open during the download.
        val dialog = LanguageMaterialDialogBuilder(activity)
            .setTitle("发现新版本")
            .setView(contentView)
            .setCancelable(!required)
            .setPositiveButton("立即更新", null)
            .setNegativeButton(if (required) "退出应用" else "稍后更新", null)
            .create()
        // releaseActivity matches dialogs to activities through ownerActivity.
        dialog.ownerActivity = activity
        dialog.setCanceledOnTouchOutside(!required)
        if (!required) {
            // For a skippable dialog, Back or an outside tap counts as "remind later". The cancel
            // is followed by a dismiss, so handleDismiss still runs.
            dialog.setOnCancelListener { onRemindLater?.invoke() }
        }
        dialog.setOnShowListener {
            configureButtons(activity, contentView, dialog, required, onRemindLater)
        }
        dialog.setOnDismissListener {
            handleDismiss(dialog, required, activity, onDismiss)
        }

        // The state is set before show() so that isUpdateShowing reflects the new dialog as soon
        // as it appears.
        activeDialog = dialog
        activeRequired = required
        dialog.show()
        return true
    }

    private fun configureButtons(
        activity: Activity,
        contentView: View,
        dialog: AlertDialog,
        isRequired: Boolean,
        onRemindLater: (() -> Unit)?
    ) {
        val primaryColor = ContextCompat.getColor(activity, R.color.orange_500)
        val secondaryColor = ContextCompat.getColor(activity, R.color.app_text_secondary)

        contentView.findViewById<TextView>(R.id.versionUpdateBrowserLink).setOnClickListener {
            copyLinkAndOpenBrowser(activity, it)
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
            setTextColor(primaryColor)
            setOnClickListener { startDownload(this, activity, contentView) }
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
            setTextColor(secondaryColor)
            setOnClickListener { onDismissClick(isRequired, activity, onRemindLater, dialog, contentView) }
        }
    }

    /**
     * The button stays disabled until VersionManager reports back. Its label then becomes
     * "continue install" if the file is ready, or returns to "update now".
     */
    private fun startDownload(dialogBtn: Button, activity: Activity, contentView: View) {
        dialogBtn.isEnabled = false
        dialogBtn.text = "下载中..."
        VersionManager.checkVersionAndDownload(activity) { readyToInstall ->
            restoreUpdateButton(dialogBtn, readyToInstall)
        }
    }

    private fun copyLinkAndOpenBrowser(activity: Activity, linkView: View) {
        // The link stays disabled until the copy callback re-enables it, which blocks repeated
        // taps while the copy is in progress.
        linkView.isEnabled = false
        VersionManager.copyLinkAndOpenBrowser(activity) { copied ->
            onBrowserLinkCopied(linkView, activity, copied)
        }
    }

    private fun onBrowserLinkCopied(linkView: View, activity: Activity, copied: Boolean) {
        linkView.isEnabled = true
        if (copied) {
            ToastUtils.showToast(activity, "下载链接已复制，请在浏览器中完成下载", Toast.LENGTH_LONG)
        }
    }

    private fun onDismissClick(
        isRequired: Boolean,
        activity: Activity,
        onRemindLater: (() -> Unit)?,
        dialog: AlertDialog,
        contentView: View
    ) {
        // Declining a forced update finishes every activity in the task and ends the process with
        // status 0.
        if (isRequired) {
            exitApp(activity)
        } else {
            // The remind-later record is written before dismiss(), which then runs handleDismiss
            // and the caller's onDismiss.
            onRemindLater?.invoke()
            dialog.dismiss()
        }
    }

    private fun exitApp(activity: Activity) {
        activity.finishAffinity()
        exitProcess(0)
    }

    private fun restoreUpdateButton(dialogBtn: Button, readyToInstall: Boolean) {
        dialogBtn.isEnabled = true
        dialogBtn.text = if (readyToInstall) "继续安装" else "立即更新"
    }

    private fun handleDismiss(
        dialog: AlertDialog,
        isRequired: Boolean,
        activity: Activity,
        onDismiss: (() -> Unit)?
    ) {
        // The identity check keeps a late dismiss of a replaced dialog from clearing the state of
        // the dialog that replaced it.
        if (activeDialog === dialog) {
            activeDialog = null
            activeRequired = false
        }
        // onDismiss runs only for skippable dialogs and only while the activity is still usable.
        if (!isRequired && !activity.isFinishing && !activity.isDestroyed) {
            onDismiss?.invoke()
        }
    }
}
