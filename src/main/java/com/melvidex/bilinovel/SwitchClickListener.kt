/*
 * Turns one View.OnClickListener class into twelve click handlers. The constructor stores up to
 * four values and a kind, and onClick casts the values to the types the chosen static handler
 * expects and forwards them with the clicked view. Kinds 0 to 10 each name a handler, and any
 * other kind falls to ReaderToggleSwitchHelper.onToggleClick. The secondary constructors fix kinds
 * 7 and 8 and store their arguments in a shuffled order, which onClick undoes.
 */
package com.melvidex.bilinovel

import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.NovelInfo.GiftBottomSheetDialog
import com.melvidex.bilinovel.NovelRead.Entity.TextEntity
import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.ContinuousScrollAdapter
import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.TextAdapter
import com.melvidex.bilinovel.User.ProfileEmailView
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.ForumTagInputHelper
import com.melvidex.bilinovel.utlis.NetworkFallbackNotice
import com.melvidex.bilinovel.utlis.ReaderToggleSwitchHelper
import listeners.ZoneActionListener
import callbacks.OneArgCallback
import kotlin.jvm.internal.o_2

/**
 * The four values are untyped, so a value stored under the wrong kind fails only when the view is
 * clicked, with a ClassCastException.
 */
class SwitchClickListener(
    val target: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> LoginActivity.dismissAnnouncementForever(target as SharedPreferences, second as String, third as String, fourth as ZoneActionListener, v)
            1 -> MainActivity.dismissStartupAnnouncement(target as MainActivity, second as String, third as String, fourth as Dialog, v)
            2 -> GiftBottomSheetDialog.onSendClicked(target as GiftBottomSheetDialog, second as EditText, third as TextView, fourth as TextView, v)
            3 -> ContinuousScrollAdapter.ImageViewHolder.onImageClicked(target as ContinuousScrollAdapter.ImageViewHolder, second as String, third as NetworkRequestUtil, fourth as TextEntity, v)
            4 -> TextAdapter.ImageViewHolder.onImageClicked(target as TextAdapter.ImageViewHolder, second as String, third as NetworkRequestUtil, fourth as TextEntity, v)
            5 -> NovelReadActivity.handleBackgroundSelectorClick(target as NovelReadActivity, second as TextView, third as ImageView, fourth as TextView, v)
            6 -> NovelReadActivity.onPageSwitchClick(target as NovelReadActivity, second as IntArray, third as o_2, fourth as ZoneActionListener, v)
            // third is passed before second because the kind 7 constructor stores secret second
            // and the ProfileEmailView third; the handler gets them back in constructor order.
            7 -> ProfileEmailView.confirmPasswordClick(target as EditText, third as ProfileEmailView, second as String, fourth as ZoneActionListener, v)
            // fourth is passed before third because the kind 8 constructor stores (layout, input,
            // confirmInput, listener); this restores its parameter order.
            8 -> ForumTagInputHelper.confirmSize(target as TextInputLayout, second as TextInputEditText, fourth as ZoneActionListener, third as TextInputEditText, v)
            9 -> ForumTagInputHelper.onTagClicked(target as TextInputEditText, second as String, third as String, fourth as String, v)
            10 -> NetworkFallbackNotice.onRetryClicked(target as MaterialButton, second as MainActivity, third as Dialog, fourth as TextView, v)
            else -> ReaderToggleSwitchHelper.onToggleClick(target as FrameLayout, second as View, third as View, fourth as OneArgCallback, v)
        }
    }

    // Builds the listener for kind 7.
    constructor(headerLabel: EditText, hintLabel: ProfileEmailView, secret: String, route: ZoneActionListener) : this(headerLabel, secret, hintLabel, route, 7)
    // Builds the listener for kind 8.
    constructor(layout: TextInputLayout, input: TextInputEditText, listener: ZoneActionListener, confirmInput: TextInputEditText) : this(layout, input, confirmInput, listener, 8)
}
