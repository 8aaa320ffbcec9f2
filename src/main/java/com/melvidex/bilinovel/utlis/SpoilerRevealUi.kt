/*
 * Shows or hides a spoiler warning bar in front of a text view: bindCollapsed hides the text
 * behind a tappable bar, and bindExpanded swaps them back. Neither method changes the other's
 * state on its own, so the caller's onReveal is expected to call bindExpanded.
 */
package com.melvidex.bilinovel.utlis

import android.view.View
import android.widget.TextView
import com.melvidex.bilinovel.R

/**
 * 带剧透的帖子等：正文默认折叠，点击「展开」后显示。
 */
object SpoilerRevealUi {

    fun bindCollapsed(
        revealBar: View,
        contentView: TextView,
        kindLabel: String,
        onReveal: () -> Unit
    ) {
        revealBar.visibility = View.VISIBLE
        revealBar.findViewById<TextView>(R.id.tvSpoilerRevealTitle)?.text = "包含剧透"
        revealBar.findViewById<TextView>(R.id.tvSpoilerRevealHint)?.text =
            "该${kindLabel}可能涉及剧情，点击展开查看"
        // The hidden text is also made unclickable and unfocusable, so it cannot react to taps
        // before it is revealed.
        contentView.visibility = View.GONE
        contentView.setOnClickListener(null)
        contentView.isClickable = false
        contentView.isFocusable = false
        revealBar.setOnClickListener { onReveal.invoke() }
    }

    fun bindExpanded(
        revealBar: View,
        contentView: TextView
    ) {
        // The listener is cleared so a hidden bar left over from a recycled view cannot fire an
        // old onReveal.
        revealBar.visibility = View.GONE
        revealBar.setOnClickListener(null)
        contentView.visibility = View.VISIBLE
    }
}
