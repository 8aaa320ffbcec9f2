/*
 * Builds a drop-down menu popup under an anchor view, with three entries wired to callbacks from
 * the caller, and shows it. The popup is returned so the caller can dismiss it later. All sizes
 * are given in dp and converted to pixels with the screen density.
 */
package com.melvidex.bilinovel.NovelInfo

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow

import androidx.core.content.ContextCompat
import com.melvidex.bilinovel.R
import kotlin.math.roundToInt

object NovelDetailMenu {

    fun show(
        anchor: View,
        onHome: () -> Unit,
        onShare: () -> Unit,
        onBrowser: () -> Unit
    ): PopupWindow {
        val context = anchor.context
        val dp = context.resources.displayMetrics.density
        val content = LayoutInflater.from(context)
            .inflate(R.layout.popup_novel_detail_menu, null)

        // The popup is 224dp wide and focusable, and it closes when the user taps outside it.
        val popup = PopupWindow(
            content,
            (224 * dp).roundToInt(),
            WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_detail_menu))
            elevation = 12 * dp
            isOutsideTouchable = true
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        }

        listOf(
            R.id.detailMenuHome to onHome,
            R.id.detailMenuShare to onShare,
            R.id.detailMenuBrowser to onBrowser
        ).forEach { (menuId, action) ->
            content.findViewById<View>(menuId).setOnClickListener {
                // The popup closes before the callback runs, so every entry also closes the menu.
                popup.dismiss()
                action()
            }
        }
        // Placed 6dp below the anchor and aligned to its end edge.
        popup.showAsDropDown(anchor, 0, (6 * dp).roundToInt(), Gravity.END)
        return popup
    }
}
