/*
 * Runs a reply composer's bottom drawer, which shows either as an emoji or code panel or as an
 * empty spacer sized like the soft keyboard, and lifts the composer root by however much the
 * keyboard is taller than that drawer. Inset callbacks, plus inset animation callbacks on API 30
 * and up, set imeHeight. settleAfterImeChange and applyComposerOffset turn imeHeight into drawer
 * state and root.translationY, and report drawer visibility through onDrawerVisibilityChanged.
 * Tool buttons switch panels through togglePanel, and emoji taps insert a text label covered by an
 * image span. The last measured keyboard height is kept in the companion object, so later
 * instances size the drawer from it.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spanned
import android.text.style.ReplacementSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.textfield.TextInputEditText
import com.melvidex.bilinovel.R
import kotlin.math.abs

class ReplyComposerDrawerController(
    private val root: View,
    private val editor: TextInputEditText,
    private val hideKeyboard: () -> Unit,
    private val onDrawerVisibilityChanged: (Boolean) -> Unit,
) {
    private val drawerContainer: View = root.findViewById(R.id.replyDrawerContainer)
    private val emojiRecycler: RecyclerView = root.findViewById(R.id.rvReplyEmoji)
    private val codePanel: View = root.findViewById(R.id.replyCodePanel)
    private val emojiButton: View = root.findViewById(R.id.btnReplyToolEmoji)
    private val imageButton: View = root.findViewById(R.id.btnReplyToolImage)
    private val codeButton: View = root.findViewById(R.id.btnReplyToolCode)
    /**
     * Panel currently shown in the drawer, or null when the drawer is hidden or is only acting as
     * a keyboard spacer.
     */
    private var activePanel: Panel? = null
    /**
     * Keyboard height in pixels with the system-bar bottom inset removed, never negative; during
     * an IME animation it follows each frame.
     */
    private var imeHeight = 0
    /**
     * Only the inset animation callback sets this, so below API 30 it stays false and every inset
     * change settles at once.
     */
    private var isImeAnimating = false
    /**
     * Drawer height used when a panel opens. It starts from the height remembered by any earlier
     * instance, or from defaultDrawerHeight when none has been measured yet.
     */
    private var lastKeyboardHeight = sharedKeyboardHeight.takeIf { it > 0 } ?: defaultDrawerHeight()
    /**
     * True while the drawer is visible but empty, only holding space under the keyboard.
     */
    private var isKeyboardSpacer = false

    fun bind() {
        val context = root.context
        emojiRecycler.layoutManager = GridLayoutManager(context, EMOJI_SPAN_COUNT)
        emojiRecycler.setHasFixedSize(true)
        // Emoji entries are read once from the asset manifest, and a tap on a cell goes to
        // insertEmoji.
        emojiRecycler.adapter = ComposerEmojiAdapter(loadEmojiItems(context), ::insertEmoji)

        ForumTagInputHelper.bind(root, editor)

        emojiButton.setOnClickListener {
            togglePanel(Panel.EMOJI)
        }
        codeButton.setOnClickListener {
            togglePanel(Panel.CODE)
        }
        imageButton.setOnClickListener {
            hideKeyboard.invoke()
            editor.clearFocus()
            // The image tool opens nothing: it drops the keyboard, focus and drawer, then shows a
            // toast.
            hide()
            ToastUtils.showToast(context, "功能暂不开放")
        }
        // Starts collapsed, which also sets translationY and reports the drawer as hidden through
        // onDrawerVisibilityChanged.
        hide()
    }

    /** 列表按下时若输入面板打开则先收起；若这次按下未移动超过 touchSlop 就抬起，则拦截这次点击。 */
    fun attachRecyclerDismissGuard(recyclerView: RecyclerView) {
        val touchSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
        // Gesture state lives in these locals, so each attached RecyclerView tracks its own
        // gesture.
        var isDismissingFromListTouch = false
        var downX = 0f
        var downY = 0f
        recyclerView.addOnItemTouchListener(
            object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            // A down while nothing is open is never intercepted, so normal
                            // scrolling and item clicks go through.
                            if (isInputSurfaceOpen()) {
                                isDismissingFromListTouch = true
                                downX = event.x
                                downY = event.y
                                dismissInputSurface()
                            }
                        }
                        MotionEvent.ACTION_CANCEL -> isDismissingFromListTouch = false
                        MotionEvent.ACTION_UP -> {
                            val isTap = isDismissingFromListTouch &&
                                abs(event.x - downX) <= touchSlop &&
                                abs(event.y - downY) <= touchSlop
                            isDismissingFromListTouch = false
                            // Returning true on UP takes the gesture from the children, so the tap
                            // that closed the surface does not also click an item; a drag beyond
                            // touchSlop is let through.
                            return isTap
                        }
                    }
                    return false
                }
            },
        )
    }

    fun prepareForKeyboardInput() {}

    fun isInputSurfaceOpen(): Boolean {
        // Counts as open if any one holds: keyboard taller than 120 dp, editor focused, a panel
        // chosen, or the drawer visible.
        return imeHeight > dp(120) || editor.hasFocus() || activePanel != null || drawerContainer.isVisible
    }

    /** 键盘高度超出抽屉占位的部分，不小于 0。 */
    fun overlayExtraHeight(): Int =
        (imeHeight - currentDrawerSpace()).coerceAtLeast(0)

    fun bindWindowInsets(contentRoot: View) {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { view, insets ->
            val navBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the content root by the system-bar insets, and only when they differ, which
            // avoids a relayout on every dispatch.
            if (view.paddingLeft != navBar.left || view.paddingTop != navBar.top ||
                view.paddingRight != navBar.right || view.paddingBottom != navBar.bottom
            ) {
                view.setPadding(navBar.left, navBar.top, navBar.right, navBar.bottom)
            }
            val fullIme = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The IME bottom inset includes the navigation bar, so it is subtracted to get the
            // keyboard's own height.
            val keyboardHeight = (fullIme.bottom - navBar.bottom).coerceAtLeast(0)
            if (keyboardHeight > dp(120)) {
                // Only heights above 120 dp count as a real keyboard and are remembered for sizing
                // the drawer.
                rememberKeyboardHeight(keyboardHeight)
            }
            if (isImeAnimating) {
                // 动画进行中：translationY 由 onProgress 驱动；键盘已收起时拆掉 spacer
                if (keyboardHeight <= dp(120) && isKeyboardSpacer && activePanel == null) {
                    exitKeyboardSpacerForHide()
                }
                // imeHeight is left unchanged here, because onProgress owns it until onEnd settles
                // the final state.
                return@setOnApplyWindowInsetsListener insets
            }
            // Without an animation running, each inset change is applied at once.
            imeHeight = keyboardHeight
            settleAfterImeChange()
            insets
        }
        if (Build.VERSION.SDK_INT >= 30) {
            ViewCompat.setWindowInsetsAnimationCallback(
                contentRoot,
                object : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_STOP) {
                    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                        if ((animation.typeMask and WindowInsetsCompat.Type.ime()) != 0) isImeAnimating = true
                    }

                    override fun onProgress(
                        insets: WindowInsetsCompat,
                        runningAnimations: List<WindowInsetsAnimationCompat>,
                    ): WindowInsetsCompat {
                        if (isImeAnimating) {
                            val navBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                            val fullIme = insets.getInsets(WindowInsetsCompat.Type.ime())
                            // Applying the offset each frame moves the composer in step with the
                            // keyboard.
                            imeHeight = (fullIme.bottom - navBar.bottom).coerceAtLeast(0)
                            applyComposerOffset()
                        }
                        return insets
                    }

                    override fun onEnd(animation: WindowInsetsAnimationCompat) {
                        if ((animation.typeMask and WindowInsetsCompat.Type.ime()) != 0) {
                            isImeAnimating = false
                            // Reads the final insets again, since the last onProgress frame may
                            // not match the resting state.
                            imeHeight = currentImeHeight(contentRoot)
                            settleAfterImeChange()
                        }
                    }
                },
            )
        }
        // Requests a first dispatch so both listeners see the current insets at once.
        ViewCompat.requestApplyInsets(contentRoot)
    }

    fun hide() {
        collapsePanel()
    }

    /** 每次 insets 回调 / 动画结束统一跑：决定浮层/spacer 状态 + translationY。 */
    private fun settleAfterImeChange() {
        when {
            // A visible keyboard always turns the drawer into a spacer, even if a panel was open,
            // so opening the keyboard closes any panel.
            imeHeight > dp(120) -> enterKeyboardSpacer()
            // Once the keyboard is gone, the spacer is removed, but an open panel stays.
            isKeyboardSpacer && activePanel == null -> {
                isKeyboardSpacer = false
                drawerContainer.isVisible = false
            }
        }
        applyComposerOffset()
    }

    private fun enterKeyboardSpacer() {
        // The drawer keeps its last applied height, so the spacer reserves that height and
        // applyComposerOffset only covers the rest of the keyboard.
        activePanel = null
        isKeyboardSpacer = true
        drawerContainer.isVisible = true
        emojiRecycler.isVisible = false
        codePanel.isVisible = false
        emojiButton.isSelected = false
        imageButton.isSelected = false
        codeButton.isSelected = false
    }

    /**
     * Used mid-animation when the keyboard is already down, so the spacer does not linger until
     * onEnd.
     */
    private fun exitKeyboardSpacerForHide() {
        isKeyboardSpacer = false
        drawerContainer.isVisible = false
        applyComposerOffset()
    }

    private fun currentImeHeight(contentRoot: View): Int {
        // Returns 0 when the view is not attached and has no root insets.
        val insets = ViewCompat.getRootWindowInsets(contentRoot) ?: return 0
        val navBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val fullIme = insets.getInsets(WindowInsetsCompat.Type.ime())
        return (fullIme.bottom - navBar.bottom).coerceAtLeast(0)
    }

    private fun togglePanel(panel: Panel) {
        // Tapping the active panel's button again closes the drawer.
        if (activePanel == panel) {
            hide()
            return
        }
        editor.clearFocus()
        // Read before show, because show clears isKeyboardSpacer.
        val shouldHideKeyboard = imeHeight > dp(120) || isKeyboardSpacer
        show(panel)
        // The keyboard is hidden after the panel opens, so the drawer already holds the space the
        // keyboard leaves.
        if (shouldHideKeyboard) {
            hideKeyboard.invoke()
        }
    }

    private fun show(panel: Panel) {
        // The panel takes the remembered keyboard height, so switching between keyboard and panel
        // does not move the composer.
        applyDrawerHeight(lastKeyboardHeight)
        activePanel = panel
        isKeyboardSpacer = false
        drawerContainer.isVisible = true
        emojiRecycler.isVisible = panel == Panel.EMOJI
        codePanel.isVisible = panel == Panel.CODE
        emojiButton.isSelected = panel == Panel.EMOJI
        imageButton.isSelected = false
        codeButton.isSelected = panel == Panel.CODE
        applyComposerOffset()
    }

    private fun dismissInputSurface() {
        editor.clearFocus()
        // Order: focus is cleared and the drawer closed before the keyboard is asked to hide.
        hide()
        hideKeyboard.invoke()
    }

    private fun collapsePanel() {
        activePanel = null
        isKeyboardSpacer = false
        drawerContainer.isVisible = false
        emojiRecycler.isVisible = false
        codePanel.isVisible = false
        emojiButton.isSelected = false
        imageButton.isSelected = false
        codeButton.isSelected = false
        applyComposerOffset()
    }

    private fun insertEmoji(emoji: ComposerEmoji) {
        val text = editor.text ?: return
        // A selection index of -1, when there is no selection, becomes 0, and min/max order a
        // backward selection, so the replaced range is always valid.
        val selectionStart = editor.selectionStart.coerceAtLeast(0)
        val selectionEnd = editor.selectionEnd.coerceAtLeast(0)
        val start = minOf(selectionStart, selectionEnd)
        val end = maxOf(selectionStart, selectionEnd)
        val replaced = emoji.label
        text.replace(start, end, replaced)
        // If the image cannot be made, the plain label text stays in its place.
        createEmojiDrawable(emoji.assetPath)?.let { drawable ->
            text.setSpan(
                ComposerEmojiSpan(drawable),
                start,
                start + replaced.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // The cursor lands after the inserted label, clamped to the text length.
        val selection = (start + replaced.length).coerceAtMost(text.length)
        editor.setSelection(selection)
    }

    private fun insertText(text: String) {
        val editable = editor.text ?: return
        val selectionStart = editor.selectionStart.coerceAtLeast(0)
        val selectionEnd = editor.selectionEnd.coerceAtLeast(0)
        val start = minOf(selectionStart, selectionEnd)
        val end = maxOf(selectionStart, selectionEnd)
        editable.replace(start, end, text)
        val selection = (start + text.length).coerceAtMost(editable.length)
        editor.setSelection(selection)
        editor.requestFocus()
    }

    private fun rememberKeyboardHeight(keyboardHeight: Int) {
        // Falls back to the display height when the root view has not been laid out yet.
        val screenHeight = root.rootView.height.takeIf { it > 0 } ?: root.resources.displayMetrics.heightPixels
        // Clamped to at least 220 dp and at most 60% of the screen. Example: density 2 and screen
        // 2000 px give bounds 440 to 1200, so a 300 px keyboard is stored as 440.
        lastKeyboardHeight =
            keyboardHeight
                .coerceAtLeast(dp(220))
                .coerceAtMost((screenHeight * 0.6f).toInt())
        // Shared through the companion object, so later instances start from this height.
        sharedKeyboardHeight = lastKeyboardHeight
        applyDrawerHeight(lastKeyboardHeight)
    }

    private fun applyDrawerHeight(height: Int) {
        val layoutParams = drawerContainer.layoutParams
        // Skips the layout params update when the height is unchanged, which avoids a layout pass.
        if (layoutParams.height == height) {
            return
        }
        layoutParams.height = height
        drawerContainer.layoutParams = layoutParams
    }

    private fun dp(value: Int): Int {
        // Rounds half up. Example: 120 dp at density 2.75 gives 330.5, which becomes 330 px.
        return (value * root.resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun defaultDrawerHeight(): Int {
        val screenHeight = root.resources.displayMetrics.heightPixels
        // 34% of screen height, kept between 240 and 340 dp. Example: 2000 px at density 2 gives
        // 680, inside 480 to 680.
        return (screenHeight * 0.34f).toInt().coerceIn(dp(240), dp(340))
    }

    private fun applyComposerOffset() {
        // 键盘高出抽屉占位的部分由整体上移补上，并通知抽屉是否可见
        val rawSpace = imeHeight - currentDrawerSpace()
        val space = if (rawSpace < 0) 0 else rawSpace
        root.translationY = (-space).toFloat()
        // The drawer counts as visible whether it shows a panel or acts as a spacer.
        val anyPaneOpen = drawerContainer.visibility == View.VISIBLE
        onDrawerVisibilityChanged.invoke(anyPaneOpen)
    }

    private fun currentDrawerSpace(): Int =
        if (drawerContainer.visibility == View.VISIBLE) drawerContainer.layoutParams.height else 0

    private fun createEmojiDrawable(assetPath: String): Drawable? {
        // Any failure while opening or decoding the asset gives null rather than an exception.
        return runCatching {
            root.context.assets.open(assetPath).use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream) ?: return@use null
                BitmapDrawable(root.resources, bitmap).apply {
                    val size = dp(24)
                    // Bounds fix the image at 24 dp square, and ComposerEmojiSpan uses them for
                    // both width and vertical placement.
                    setBounds(0, 0, size, size)
                }
            }
        }.getOrNull()
    }

    enum class Panel {
        EMOJI,
        CODE,
    }

    data class ComposerEmoji(
        val assetPath: String,
        val label: String,
    )

    class ComposerEmojiAdapter(
        private val items: List<ComposerEmoji>,
        private val onClick: (ComposerEmoji) -> Unit,
    ) : RecyclerView.Adapter<ComposerEmojiAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_composer_emoji, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position], onClick)
        }

        override fun getItemCount(): Int = items.size

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val image: ImageView = itemView.findViewById(R.id.ivComposerEmoji)

            fun bind(item: ComposerEmoji, onClick: (ComposerEmoji) -> Unit) {
                itemView.contentDescription = item.label
                // Loads the same asset via an android_asset URI, decoded at 96 by 96 pixels and
                // kept out of Glide's disk cache.
                Glide.with(image)
                    .`as`(Drawable::class.java)
                    .load("file:///android_asset/${item.assetPath}")
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(96, 96)
                    .into(image)
                // Each rebind sets a new listener, so a recycled holder reports the item it is
                // currently showing.
                itemView.setOnClickListener { onClick.invoke(item) }
            }
        }
    }

    class ComposerEmojiSpan(
        private val drawable: Drawable,
    ) : ReplacementSpan() {
        override fun getSize(
            paint: Paint,
            text: CharSequence?,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int {
            // The span's advance width is the drawable's bound width, whatever text it covers.
            val width = drawable.bounds.width()
            if (fm != null) {
                val paintFm = paint.fontMetricsInt
                val textHeight = paintFm.descent - paintFm.ascent
                // An image taller than the text widens ascent and descent evenly so the line fits
                // it. Example: width 60 and text height 40 give 10 px more above and 10 px below.
                if (width > textHeight) {
                    val extra = width - textHeight
                    val above = extra / 2
                    val below = extra - above
                    fm.ascent = paintFm.ascent - above
                    fm.descent = paintFm.descent + below
                    fm.top = fm.ascent
                    fm.bottom = fm.descent
                } else {
                    fm.ascent = paintFm.ascent
                    fm.descent = paintFm.descent
                    fm.top = paintFm.top
                    fm.bottom = paintFm.bottom
                }
            }
            return width
        }

        override fun draw(
            canvas: Canvas,
            text: CharSequence?,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) {
            val fm = paint.fontMetricsInt
            // Centers the image on the text's middle, not on the line box. Example: baseline y
            // 100, ascent -40, descent 10 gives center 85, and a 60 px image gets its top at 55.
            val textCenter = y + (fm.ascent + fm.descent) / 2
            val imgTop = textCenter - drawable.bounds.height() / 2
            // save and restore undo the translate, so later drawing on the canvas is not shifted.
            canvas.save()
            canvas.translate(x, imgTop.toFloat())
            drawable.draw(canvas)
            canvas.restore()
        }
    }

    companion object {
        private const val MANIFEST_PATH = "composer_emoji/manifest.tsv"
        private const val EMOJI_SPAN_COUNT = 7
        /**
         * Process-wide memory of the last clamped keyboard height, 0 until one is measured.
         */
        private var sharedKeyboardHeight = 0

        internal fun loadEmojiItems(context: Context): List<ComposerEmoji> {
            return runCatching {
                context.assets.open(MANIFEST_PATH).bufferedReader().useLines { lines ->
                    lines.mapNotNull { line ->
                        val parts = line.split('\t', limit = 2)
                        val assetPath = parts.getOrNull(0)?.trim().orEmpty()
                        val label = parts.getOrNull(1)?.trim().orEmpty()
                        // Lines missing either field, blank lines included, are dropped.
                        if (assetPath.isBlank() || label.isBlank()) null else ComposerEmoji(assetPath, label)
                    }.toList()
                }
            }.getOrElse { emptyList() }
        }
    }
}
