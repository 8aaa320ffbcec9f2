package com.melvidex.bilinovel.utlis

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.ReplyComposerDrawerController.ComposerEmoji
import com.melvidex.bilinovel.utlis.ReplyComposerDrawerController.ComposerEmojiAdapter
import kotlin.math.abs

/**
 * The private chat's composer: an emoji drawer under the input row that takes the keyboard's place,
 * like ReplyComposerDrawerController does for replies.
 */
class ChatComposerDrawerController(
    private val root: View,
    private val editor: EditText,
    private val hideKeyboard: () -> Unit,
    private val onDrawerVisibilityChanged: (Boolean) -> Unit,
) {
    private val drawerContainer: View = root.findViewById(R.id.chatDrawerContainer)
    private val emojiRecycler: RecyclerView = root.findViewById(R.id.rvChatEmoji)
    private val emojiButton: View = root.findViewById(R.id.btnChatToolEmoji)
    private val imageButton: View = root.findViewById(R.id.btnChatToolImage)
    private var imeHeight = 0

    fun bind() {
        val context = root.context
        emojiRecycler.layoutManager = GridLayoutManager(context, EMOJI_SPAN_COUNT)
        emojiRecycler.adapter = ComposerEmojiAdapter(
            ReplyComposerDrawerController.loadEmojiItems(context),
            ::onEmojiSelected,
        )
        emojiButton.setOnClickListener { onEmojiButtonClick() }
        imageButton.setOnClickListener {
            hideKeyboard.invoke()
            ToastUtils.showToast(context, "功能暂不开放")
        }
        setDrawerVisible(false)
    }

    /** Pads the root by the system bars and lifts the composer above the keyboard. */
    fun bindWindowInsets(contentRoot: View, toolbar: View?) {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            toolbar?.setPadding(toolbar.paddingLeft, bars.top, toolbar.paddingRight, toolbar.paddingBottom)
            imeHeight = (insets.getInsets(WindowInsetsCompat.Type.ime()).bottom - bars.bottom).coerceAtLeast(0)
            view.setPadding(bars.left, 0, bars.right, bars.bottom + imeHeight)
            // The keyboard and the drawer take the same place, so a shown keyboard closes the drawer.
            if (imeHeight > 0 && drawerContainer.isVisible) setDrawerVisible(false)
            insets
        }
    }

    /** A tap on the list closes an open drawer or keyboard and is not passed on as a click. */
    fun attachRecyclerDismissGuard(recyclerView: RecyclerView) {
        val touchSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
        var dismissing = false
        var downX = 0f
        var downY = 0f
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> if (drawerContainer.isVisible || imeHeight > 0 || editor.hasFocus()) {
                        dismissing = true
                        downX = event.x
                        downY = event.y
                        editor.clearFocus()
                        setDrawerVisible(false)
                        hideKeyboard.invoke()
                    }
                    MotionEvent.ACTION_CANCEL -> dismissing = false
                    MotionEvent.ACTION_UP -> {
                        val isTap = dismissing && abs(event.x - downX) <= touchSlop && abs(event.y - downY) <= touchSlop
                        dismissing = false
                        return isTap
                    }
                }
                return false
            }
        })
    }

    /** The keyboard is about to open, so the drawer gives its place up. */
    fun prepareForKeyboardInput() {
        if (drawerContainer.isVisible) setDrawerVisible(false)
    }

    private fun onEmojiButtonClick() {
        if (drawerContainer.isVisible) {
            setDrawerVisible(false)
            return
        }
        editor.clearFocus()
        hideKeyboard.invoke()
        setDrawerVisible(true)
    }

    private fun onEmojiSelected(emoji: ComposerEmoji) {
        val text = editor.text ?: return
        val start = minOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        val end = maxOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        text.replace(start, end, emoji.label)
        editor.setSelection((start + emoji.label.length).coerceAtMost(text.length))
    }

    private fun setDrawerVisible(visible: Boolean) {
        drawerContainer.isVisible = visible
        emojiButton.isSelected = visible
        onDrawerVisibilityChanged.invoke(visible)
    }

    companion object {
        private const val EMOJI_SPAN_COUNT = 7
    }
}
