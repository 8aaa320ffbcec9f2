/*
 * Drives a custom switch built from a FrameLayout container, a track view and a thumb view. The
 * checked state lives only in the container's R.id.reader_toggle_checked tag: applyState writes
 * it, the click listener flips it, and the accessibility delegate reads it so screen readers
 * announce a switch. bind wires all of this and draws the initial state, so it runs before
 * applyState is used on its own.
 */
package com.melvidex.bilinovel.utlis

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.melvidex.bilinovel.R

object ReaderToggleSwitchHelper {
    private fun translateThumb(container: FrameLayout, thumb: View, checked: Boolean, animated: Boolean) {
        // The thumb travels across the padded inner width: a width of 100 with padding 4 and 4 and
        // a 40 px thumb gives 52. The value is clamped at 0 when the thumb does not fit.
        val maxTranslation = (container.width - container.paddingLeft - container.paddingRight - thumb.width).coerceAtLeast(0)
        val targetTranslation = if (checked) maxTranslation.toFloat() else 0f
        // Cancelling first lets a quick second tap start from wherever the thumb currently is.
        thumb.animate().cancel()
        if (animated) {
            thumb.animate().translationX(targetTranslation).setDuration(200).start()
        } else {
            thumb.translationX = targetTranslation
        }
    }

    fun applyState(
        container: FrameLayout,
        track: View,
        thumb: View,
        isChecked: Boolean,
        animate: Boolean = false
    ) {
        // The tag is written first because the click listener and the accessibility callbacks
        // treat it as the source of truth.
        container.setTag(R.id.reader_toggle_checked, isChecked)
        ViewCompat.setStateDescription(
            container,
            container.context.getString(
                if (isChecked) R.string.reader_switch_on else R.string.reader_switch_off
            )
        )
        track.setBackgroundResource(
            if (isChecked) R.drawable.reader_volume_switch_track_on
            else R.drawable.reader_volume_switch_track_off
        )
        val applyState = { translateThumb(container, thumb, isChecked, animate) }
        // 尚未完成布局时，等布局后再定位滑块
        if (container.width != 0 && thumb.width != 0) {
            applyState.invoke()
        } else {
            container.post { applyState.invoke() }
        }
    }

    fun bind(
        container: FrameLayout,
        track: View,
        thumb: View,
        initialChecked: Boolean,
        onCheckedChanged: (Boolean) -> Unit
    ) {
        // Only the container is announced, as a single switch.
        track.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        thumb.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        ViewCompat.setAccessibilityDelegate(container, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                super.onInitializeAccessibilityEvent(host, event)
                event.className = "android.widget.Switch"
                event.isChecked = host.getTag(R.id.reader_toggle_checked) == true
            }

            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = "android.widget.Switch"
                info.isCheckable = true
                info.isChecked = host.getTag(R.id.reader_toggle_checked) == true
            }
        })
        applyState(container, track, thumb, initialChecked, false)
        container.setOnClickListener {
            // A missing tag counts as unchecked, so the first tap turns the switch on; the
            // callback runs after the visuals update.
            val checked = container.getTag(R.id.reader_toggle_checked) != true
            applyState(container, track, thumb, checked, true)
            onCheckedChanged(checked)
        }
    }
}
