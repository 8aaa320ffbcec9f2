/*
 * Shows or hides a TextView as a per-book staff-role badge: the role string picks a label, a text
 * color and a background tint, and a null or unrecognized role hides the view instead.
 */
package com.melvidex.bilinovel.utlis

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvidex.bilinovel.R

object BookStaffBadgeUi {
    fun bind(view: TextView, role: String?) {
        // label, text color, background tint color
        val badge = when (role) {
            "translator" -> Triple("本书译者", R.color.book_role_translator, R.color.book_role_translator_bg)
            "author" -> Triple("本书作者", R.color.book_role_author, R.color.book_role_author_bg)
            "manager" -> Triple("本书管理", R.color.book_role_manager, R.color.book_role_manager_bg)
            "moderator" -> Triple("本书版主", R.color.book_role_moderator, R.color.book_role_moderator_bg)
            "proofreader" -> Triple("本书校对", R.color.book_role_proofreader, R.color.book_role_proofreader_bg)
            else -> null
        }
        // For an unknown role the text is cleared, the view is GONE, the tint is set to null and
        // the text color falls back to circle_accent, so no badge state from an earlier bind is
        // left on the view.
        view.text = badge?.first.orEmpty()
        view.visibility = if (badge != null) View.VISIBLE else View.GONE
        view.backgroundTintList = badge?.let {
            ColorStateList.valueOf(ContextCompat.getColor(view.context, it.third))
        }
        view.setTextColor(ContextCompat.getColor(view.context, badge?.second ?: R.color.circle_accent))
    }
}
