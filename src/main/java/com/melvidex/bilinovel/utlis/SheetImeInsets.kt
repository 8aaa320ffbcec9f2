/*
 * Keeps a bottom sheet and its content clear of the keyboard and the navigation bar. A listener on
 * content stores the latest insets and applies them at once unless a keyboard animation is
 * running. attach registers a callback on the sheet that applies each frame's insets during that
 * animation and applies the stored final insets when it ends. Each pass resizes the sheet from its
 * resting height and sets the bottom padding of content. Until attach is called, only the padding
 * changes.
 */
package com.melvidex.bilinovel.utlis

import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

internal class SheetImeInsets(private val content: View) {
    private var sheet: View? = null
    private var restingHeight = 0
    private var finalInsets: WindowInsetsCompat? = null
    private var imeAnimation: WindowInsetsAnimationCompat? = null

    init {
        ViewCompat.setOnApplyWindowInsetsListener(content) { _, insets ->
            finalInsets = insets
            if (imeAnimation == null) applyInsets(insets)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    fun attach(sheet: View) {
        this.sheet = sheet
        // The height at attach time is the base that keyboard growth is added to; later resizes do
        // not change it.
        restingHeight = sheet.layoutParams.height
        ViewCompat.setWindowInsetsAnimationCallback(
            sheet,
            object : WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
            ) {
                override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                    if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
                        imeAnimation = animation
                    }
                }

                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>
                ): WindowInsetsCompat {
                    if (imeAnimation != null) applyInsets(insets)
                    return insets
                }

                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    // The identity check stops the end of some other animation from clearing the
                    // keyboard state.
                    if (imeAnimation === animation) {
                        imeAnimation = null
                        finalInsets?.let(::applyInsets)
                    }
                }
            }
        )
        // This triggers a pass through the listener so the sheet is sized right away.
        ViewCompat.requestApplyInsets(content)
    }

    private fun applyInsets(insets: WindowInsetsCompat) {
        val navigation = insets.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout()
        ).bottom
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        // Taking the larger value keeps padding for the navigation bar when the keyboard is hidden
        // or shorter than the bar.
        val bottomInset = maxOf(ime.bottom, navigation)
        val sheetView = sheet
        if (sheetView != null) {
            // A non-positive height such as MATCH_PARENT or WRAP_CONTENT cannot be grown from. It
            // is read again on each pass, and the sheet is left alone until the height is
            // positive.
            if (restingHeight <= 0) {
                restingHeight = sheetView.layoutParams.height
            }
            if (restingHeight > 0) {
                val parent = sheetView.parent as? View
                if (parent != null) {
                    val statusBar = insets.getInsetsIgnoringVisibility(
                        WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
                    ).top
                    // Grow the sheet by the keyboard part above the navigation bar, but keep it below the status bar.
                    val visibleHeight = (restingHeight + bottomInset - navigation)
                        .coerceAtMost(parent.height - statusBar)
                        .coerceAtLeast(0)
                    // For example, with a resting height of 600, navigation 48, keyboard 300,
                    // parent 1000 and status bar 60, the height is min(852, 940) = 852. With the
                    // keyboard hidden, bottomInset is 48 and the height goes back to 600.
                    if (sheetView.layoutParams.height != visibleHeight) {
                        sheetView.layoutParams = sheetView.layoutParams.apply { height = visibleHeight }
                    }
                }
            }
        }
        // Comparing first skips setPadding, and the layout request it causes, when nothing
        // changed.
        if (content.paddingBottom != bottomInset) {
            content.setPadding(
                content.paddingLeft,
                content.paddingTop,
                content.paddingRight,
                bottomInset
            )
        }
    }
}
