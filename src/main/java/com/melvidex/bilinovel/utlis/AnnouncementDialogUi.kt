/*
 * Shows announcement dialogs sized to the activity's screen and records each shown dialog against
 * its activity in a weak map, so callers can ask whether one is showing or dismiss those of one
 * activity. show measures the content at the chosen width and caps the body height. It then wires
 * the close button, converts the text through ChineseConverter, shows the dialog and records it.
 * The dismiss listener removes the entry and runs the callbacks.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import com.melvidex.bilinovel.R

import java.util.WeakHashMap

internal object AnnouncementDialogUi {
    private val owners = WeakHashMap<Dialog, Activity>()

    fun isShowing(): Boolean = owners.keys.any { it.isShowing }

    fun releaseActivity(activity: Activity) {
        // The keys are copied to a list first because dismiss runs the listener that removes
        // entries from owners.
        owners.entries.filter { it.value === activity }.map { it.key }.forEach(Dialog::dismiss)
    }

    fun show(
        activity: Activity,
        dialog: Dialog,
        content: View,
        body: TextView,
        onDismiss: () -> Unit = {},
    ): Boolean {
        // If the activity is finishing or destroyed, it returns false without showing.
        if (activity.isFinishing || activity.isDestroyed) return false
        val density = activity.resources.displayMetrics.density
        val visibleFrame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
        // Example: at density 2 on a 1080px-wide screen, min(1080-80, 840) gives 840px.
        val dialogWidth = minOf(
            activity.resources.displayMetrics.widthPixels - scaleDp(density, 40),
            scaleDp(density, 420)
        )
        // Never below 260dp, even when the visible frame is small.
        val availableHeight = maxOf(
            visibleFrame.height() - scaleDp(density, 40),
            scaleDp(density, 260)
        )
        body.maxHeight = minOf(scaleDp(density, 240), (availableHeight * 0.35f).toInt())
        content.measure(
            View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The body shrinks by the overflow but keeps at least two lines. Example: content 900,
        // available 800 and body 400 give a body of 300.
        if (content.measuredHeight > availableHeight) {
            val measuredTextHeight = body.measuredHeight - (content.measuredHeight - availableHeight)
            body.maxHeight = maxOf(measuredTextHeight, body.lineHeight * 2)
        }
        content.findViewById<View>(R.id.announcementCloseButton)?.apply {
            contentDescription = ChineseConverter.convert(activity.getString(R.string.announcement_close))
            setOnClickListener { dialog.dismiss() }
        }
        ChineseConverter.convertViewTree(content)
        dialog.setOnDismissListener {
            owners.remove(dialog)
            onDismiss()
            NetworkFallbackNotice.onAnnouncementClosed()
        }
        return try {
            dialog.show()
            // Recorded only after show succeeds, so a failed show leaves no entry.
            owners[dialog] = activity
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.45f)
                setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            true
        } catch (_: WindowManager.BadTokenException) {
            false
        } catch (_: IllegalStateException) {
            false
        }
    }

    private fun scaleDp(density: Float, dp: Int): Int = (dp * density).toInt()
}
