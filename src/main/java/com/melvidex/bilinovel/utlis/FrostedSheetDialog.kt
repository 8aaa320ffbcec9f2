package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom sheet that frosts the window it opens over while it is shown. The frosted window is
 * [parentWindow], or else the window of the activity behind [context]. The frost fades as the
 * sheet is dragged away, the same way the drawers fade theirs.
 */
// ComponentDialog (activity 1.6) implements getLifecycle() against the older Java LifecycleOwner;
// the method is there at run time, but Kotlin checks it against lifecycle 2.6's property.
@Suppress("ABSTRACT_MEMBER_NOT_IMPLEMENTED")
class FrostedSheetDialog @JvmOverloads constructor(
    context: Context,
    theme: Int = 0,
    private val parentWindow: Window? = null,
    private val blurBackground: Boolean = true,
    private val fullScreen: Boolean = false,
) : BottomSheetDialog(context, theme) {

    private var backdrop: DrawerFrost? = null

    private val frostCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) = Unit

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // Offsets below 0 are the way from collapsed to hidden, so -0.4 is an exit progress of 0.4.
            backdrop?.setStrength(drawerBackdropStrength(-slideOffset.coerceAtMost(0f)))
        }
    }

    override fun onStart() {
        super.onStart()
        if (fullScreen) {
            findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let {
                it.layoutParams = it.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            }
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        if (blurBackground && backdrop == null) {
            val host = parentWindow ?: hostActivity(context)?.window ?: return
            behavior.addBottomSheetCallback(frostCallback)
            backdrop = DrawerFrost.forWindow(host).also { it.show() }
        }
    }

    override fun onStop() {
        behavior.removeBottomSheetCallback(frostCallback)
        backdrop?.clear()
        backdrop = null
        super.onStop()
    }

    companion object {
        @JvmStatic
        fun baseContextOf(context: Context): Context? = (context as? ContextWrapper)?.baseContext

        // Dialog contexts wrap the activity in theme wrappers, so the chain is walked down to it.
        private fun hostActivity(context: Context): Activity? =
            generateSequence(context, ::baseContextOf).firstOrNull { it is Activity } as? Activity
    }
}
