/*
 * Shows a bottom sheet where the logged-in user gives one article a score of one to five stars,
 * which the server stores on a zero-to-ten scale. show() checks the token, inflates the layout and
 * wires the rating bar and the submit button. When the sheet first appears it calls loadRating,
 * whose result fills the bar unless the user has already touched it. The submit button retries a
 * failed load and, once the load has succeeded, calls submitRating. The busy and loaded flags,
 * plus the token captured in owner at show time, gate the network callbacks so late results do not
 * act for a closed sheet or another account.
 */
package com.melvidex.bilinovel.NovelInfo

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils

class RatingBottomSheetDialog(
    private val context: Context,
    private val articleId: Int,
    private val networkRequestUtil: NetworkRequestUtil,
    initialRating: Int = 0,
    private val onRatingLoaded: (Int) -> Unit = {},
    private val onRatingSuccess: (Int) -> Unit
) {

    private val dialog = FrostedSheetDialog(context, R.style.CustomBottomSheetDialog)

    private lateinit var ratingBar: RatingBar
    private lateinit var ratingText: TextView
    private lateinit var submit: TextView

    // Server score on the 0..10 scale, clamped on the way in; currentRating holds stars 1..5, or 0
    // for none.
    private var myRating = initialRating.coerceIn(0, 10)
    private var currentRating = 0
    private var loading = false
    private var submitting = false
    private var loaded = false
    private var selectionChanged = false
    private var owner: String? = null

    fun isShowing(): Boolean = dialog.isShowing

    fun closeImmediately() {
        dialog.dismiss()
    }

    fun show() {
        if (!TokenUtils.checkTokenAndPrompt(context)) return
        owner = token()

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rating, null)
        dialog.setContentView(view)
        dialog.setDismissWithAnimation(true)

        ratingBar = view.findViewById(R.id.ratingBar)
        ratingText = view.findViewById(R.id.tvRatingText)
        submit = view.findViewById(R.id.tvSubmit)

        // Integer division for the star count but float division for the bar: a stored 7 gives
        // currentRating 3 while the bar shows 3.5.
        currentRating = myRating / 2
        ratingBar.rating = myRating / 2f
        updateRatingText()

        ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) {
                selectionChanged = true
                // toInt drops a half star, and a drag below one star is clamped to 1 with the bar
                // reset to match, so a user choice is never 0.
                currentRating = rating.toInt().coerceIn(1, 5)
                if (rating < 1f) {
                    ratingBar.rating = 1f
                }
                updateRatingText()
            }
        }

        submit.setOnClickListener {
            if (loading || submitting) return@setOnClickListener
            // Until a load succeeds, the button acts as a retry instead of submitting.
            if (!loaded) {
                loadRating()
                return@setOnClickListener
            }
            // If the account changed since show, the sheet closes instead of submitting for
            // someone else.
            if (owner != token()) {
                dialog.cancel()
                return@setOnClickListener
            }
            if (currentRating == 0) {
                ToastUtils.showToast(context, "请选择评分")
                return@setOnClickListener
            }
            // Refuses an unchanged score: a stored 8 with 4 stars chosen is rejected, while a
            // stored odd value such as 7 can never match because currentRating * 2 is even.
            if (currentRating * 2 == myRating) {
                ToastUtils.showToast(context, "请选择不同的评分")
                return@setOnClickListener
            }
            submitRating()
        }

        // Keep the sheet content above the navigation bar.
        val paddingBottom = view.paddingBottom
        // The base padding is read once outside the listener, so each insets pass adds the bar
        // height to the same base instead of stacking.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                paddingBottom + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            )
            insets
        }

        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.background = ColorDrawable(Color.TRANSPARENT)
            dialog.behavior.apply {
                // The behavior adds no gesture inset padding of its own, because the listener
                // above already pads for the navigation bar.
                isGestureInsetBottomIgnored = true
                isDraggable = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
            ViewCompat.requestApplyInsets(view)
            loadRating()
        }
        dialog.show()
    }

    private fun loadRating() {
        // Blocks a second request while one is in flight, for example from repeated retry taps.
        if (loading) return
        loading = true
        submit.isEnabled = false
        submit.text = "读取中…"
        networkRequestUtil.getMyRating(
            articleId,
            { rating ->
                loading = false
                // The loading flag is cleared before this check, so a stale response still frees
                // the button logic.
                if (!isCurrent()) return@getMyRating
                myRating = rating.coerceIn(0, 10)
                onRatingLoaded(myRating)
                loaded = true
                // A late load must not overwrite stars the user has already picked.
                if (!selectionChanged) {
                    currentRating = myRating / 2
                    ratingBar.rating = myRating / 2f
                }
                updateRatingText()
                // The label depends on whether a stored score exists.
                submit.text = if (myRating > 0) "更新" else "送出"
                submit.isEnabled = true
            },
            {
                loading = false
                if (!isCurrent()) return@getMyRating
                ratingText.text = "评分读取失败，请重试"
                submit.text = "重试"
                submit.isEnabled = true
            }
        )
    }

    private fun submitRating() {
        submitting = true
        submit.isEnabled = false
        // The bar is read-only while the request runs and is unlocked again only on failure.
        ratingBar.setIsIndicator(true)
        submit.text = "提交中…"
        // Captured before the request so the toast reflects the state at submission time.
        val hadRating = myRating > 0
        networkRequestUtil.submitRating(
            articleId,
            currentRating,
            { rating ->
                submitting = false
                // Checks only the owner, not isCurrent, so a successful submit is still reported
                // after the sheet closes, as long as the account is unchanged; the callback gets
                // the server's returned rating.
                if (owner == token()) {
                    ToastUtils.showToast(context, if (hadRating) "评分已更新" else "评分成功")
                    onRatingSuccess(rating)
                }
                dialog.cancel()
            },
            {
                submitting = false
                if (!isCurrent()) return@submitRating
                submit.isEnabled = true
                ratingBar.setIsIndicator(false)
                submit.text = if (myRating > 0) "更新" else "送出"
                ToastUtils.showToast(context, it.message ?: "评分失败")
            }
        )
    }

    // The dialog is still open and the same user is logged in.
    private fun isCurrent() = dialog.isShowing && owner == token()

    private fun token() = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", null)

    private fun updateRatingText() {
        ratingText.text = when (currentRating) {
            5 -> "非常好"
            4 -> "较好"
            3 -> "一般"
            2 -> "较差"
            1 -> "很差"
            else -> "请评分"
        }
    }
}
