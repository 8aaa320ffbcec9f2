/*
 * Shows a paginated reader as one RecyclerView item per page, where each page is a list of
 * TextEntity. The page's flags pick one of three holders: a reader-end page, a chapter-comment
 * entry page, or a content page drawn by an inner, non-scrolling RecyclerView with a TextAdapter.
 * Each holder turns a single tap into LEFT, CENTER or RIGHT by thirds of its width and passes it
 * to the page-click listener. Taps on its own buttons, the comment entry, images or heimu text are
 * kept out of that path. After a posted relayout, a content page measures how far its entities run
 * past the viewport and reports it with the page index and pageVersion, while setters change
 * adapter state and rebind through notify calls.
 */
package com.melvidex.bilinovel.NovelRead.NovelReadAdapter

import android.content.Context
import android.graphics.Color
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.NovelRead.ChapterCommentEntryController
import com.melvidex.bilinovel.NovelRead.Entity.TextEntity
import com.melvidex.bilinovel.utlis.ReaderHeimuRevealTouchHandler
import com.melvidex.bilinovel.utlis.hasReaderHeimuAt

import kotlin.math.max
import kotlin.math.min

/**
 * 整页适配器
 *
 * 整页适配器，用于RecyclerView显示分页后的内容。
 * 为每页内容创建内层RecyclerView来显示实体列表。
 */
class PageAdapter(private val pages: MutableList<List<TextEntity>>) :  // 每页是一个实体列表
    RecyclerView.Adapter<PageAdapter.PageViewHolder>() {
    /**
     * Style values copied into each content page's inner TextAdapter on bind; they change only
     * through updateTextSize and updateTextColor.
     */
    private var textSize = 20f
    private var padding = 16
    private var textColor = Color.parseColor("#2F2A22")

    /**
     * Called with (page index, pageVersion captured at bind, overflow in px) by content pages
     * whose measured overflow is above 1 px.
     */
    private var onPageOverflowListener: ((Int, Int, Int) -> Unit)? = null
    private var onPageClickListener: ((PageTapArea) -> Unit)? = null
    private var onOpenBookDetailClickListener: (() -> Unit)? = null
    private var onWriteReviewClickListener: (() -> Unit)? = null
    /**
     * Generation counter raised by updateTextSize and updatePages; each content bind captures it,
     * so an overflow report names the generation it was measured under. updateTextColor does not
     * raise it.
     */
    private var pageVersion = 0
    /**
     * The same map instance is handed to every comment-page holder's ChapterCommentEntryController
     * and lives as long as this adapter.
     */
    private val chapterCommentCountCache = mutableMapOf<String, Int>()

    companion object {
        // View type ids returned by getItemViewType and mapped to a layout and holder class in
        // onCreateViewHolder.
        private const val TYPE_CONTENT_PAGE = 0
        private const val TYPE_COMMENT_PAGE = 1
        private const val TYPE_READER_END_PAGE = 2
        // One third as a float: with width 900 the threshold is 300, so x < 300 is LEFT, x > 600
        // is RIGHT, and 300..600 is CENTER.
        private const val SIDE_TAP_RATIO = 0.33333334f
    }

    enum class PageTapArea {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Common base so the adapter can return any of the three page holders; it adds no members.
     */
    abstract class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Holder for a page that contains a reader-end entity: two action buttons, with page-tap
     * navigation over the rest of the page.
     */
    class ReaderEndPageViewHolder(itemView: View) : PageViewHolder(itemView) {
        private val bookDetailButton: View = itemView.findViewById(AppResources.id.btnReaderEndBookDetail)
        private val writeReviewButton: View = itemView.findViewById(AppResources.id.btnReaderEndWriteReview)
        /**
         * Set by an ACTION_DOWN that lands on or inside either button and cleared on the matching
         * UP or CANCEL; while set, events are not fed to the gesture detector.
         */
        private var isActionTap = false

        fun bind(
            clickListener: ((PageTapArea) -> Unit)?,
            onOpenBookDetail: (() -> Unit)?,
            onWriteReview: (() -> Unit)?
        ) {
            bookDetailButton.setOnClickListener { onOpenBookDetail?.invoke() }
            writeReviewButton.setOnClickListener { onWriteReview?.invoke() }

            // A new detector is built on each bind; onDown returns true so the detector keeps
            // following the gesture and can report onSingleTapUp.
            val gestureDetector = GestureDetector(itemView.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean = true

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    clickListener?.invoke(resolveTapArea(e.x, itemView.width))
                    return true
                }
            })
            itemView.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Here event.x and event.y are relative to itemView, which is the
                        // coordinate space findViewAt expects for its parent argument.
                        val clickedView = findViewAt(itemView, event.x.toInt(), event.y.toInt())
                        isActionTap = isActionClick(clickedView)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // A button tap ends here without reaching the detector, so it never also
                        // turns into a page tap.
                        if (isActionTap) {
                            isActionTap = false
                            return@setOnTouchListener false
                        }
                        isActionTap = false
                    }
                }
                if (!isActionTap) {
                    gestureDetector.onTouchEvent(event)
                }
                // The listener never consumes the event, so the view's own touch handling still
                // runs after it.
                false
            }
        }

        /**
         * Hit test that walks children from the last one (drawn on top) to the first and skips any
         * child that is not VISIBLE. It turns window positions into coordinates relative to parent
         * and recurses into the first child that contains the point. It returns the deepest hit,
         * or that child when nothing deeper matches, and null for a non-ViewGroup or a miss.
         */
        private fun findViewAt(parent: View, x: Int, y: Int): View? {
            if (parent !is ViewGroup) return null
            for (i in parent.childCount - 1 downTo 0) {
                val child = parent.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                val parentLoc = IntArray(2)
                val childLoc = IntArray(2)
                child.getLocationInWindow(childLoc)
                parent.getLocationInWindow(parentLoc)
                val relativeX = childLoc[0] - parentLoc[0]
                val relativeY = childLoc[1] - parentLoc[1]
                if (x >= relativeX && x < relativeX + child.width &&
                    y >= relativeY && y < relativeY + child.height
                ) {
                    return findViewAt(child, x - relativeX, y - relativeY) ?: child
                }
            }
            return null
        }

        /**
         * Climbs the parent chain from the hit view and stops at itemView; returns true if either
         * button is the view itself or one of its ancestors. A null view gives false.
         */
        private fun isActionClick(view: View?): Boolean {
            var current = view
            while (current != null && current != itemView) {
                if (current == bookDetailButton || current == writeReviewButton) {
                    return true
                }
                current = current.parent as? View
            }
            return false
        }

        internal fun resolveTapArea(x: Float, width: Int): PageTapArea {
            // A width of 0 or less (not laid out yet) yields CENTER, so a tap before layout never
            // turns the page.
            if (width <= 0) return PageTapArea.CENTER
            val sideThreshold = width * SIDE_TAP_RATIO
            return when {
                x < sideThreshold -> PageTapArea.LEFT
                x > width - sideThreshold -> PageTapArea.RIGHT
                else -> PageTapArea.CENTER
            }
        }

        /**
         * Called from onViewRecycled; it drops the touch listener, whose closure holds the
         * listeners captured at bind.
         */
        fun release() {
            itemView.setOnTouchListener(null)
        }
    }

    /**
     * Holder for a page flagged as a chapter comment page. ChapterCommentEntryController drives
     * the entry area, and taps elsewhere on the page become page taps.
     */
    class ChapterCommentPageViewHolder(
        itemView: View,
        countCache: MutableMap<String, Int>
    ) : PageViewHolder(itemView) {
        private val controller = ChapterCommentEntryController(itemView, countCache)
        private val chapterCommentEntry: View = itemView.findViewById(AppResources.id.chapterCommentEntry)
        /**
         * Set by a DOWN on chapterCommentEntry or one of its descendants, and cleared on UP or
         * CANCEL, in the same way as isActionTap in the reader-end holder.
         */
        private var isEntryTap = false

        fun bind(commentEntity: TextEntity, clickListener: ((PageTapArea) -> Unit)?) {
            val gestureDetector = GestureDetector(itemView.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean = true

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    clickListener?.invoke(resolveTapArea(e.x, itemView.width))
                    return true
                }
            })

            // Uses the same DOWN/UP gating as the reader-end page, keyed on the comment entry
            // instead of the two buttons.
            itemView.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        val clickedView = findViewAt(itemView, event.x.toInt(), event.y.toInt())
                        isEntryTap = isChapterCommentEntryClick(clickedView)
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        if (isEntryTap) {
                            isEntryTap = false
                            return@setOnTouchListener false
                        }
                        isEntryTap = false
                    }
                }
                if (!isEntryTap) {
                    gestureDetector.onTouchEvent(event)
                }
                false
            }

            // The controller is bound after the touch listener is installed, using the entity
            // chosen in onBindViewHolder.
            controller.bind(commentEntity)
        }

        private fun findViewAt(parent: View, x: Int, y: Int): View? {
            if (parent !is ViewGroup) return null
            for (i in parent.childCount - 1 downTo 0) {
                val child = parent.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                val parentLoc = IntArray(2)
                val childLoc = IntArray(2)
                child.getLocationInWindow(childLoc)
                parent.getLocationInWindow(parentLoc)
                val relativeX = childLoc[0] - parentLoc[0]
                val relativeY = childLoc[1] - parentLoc[1]
                if (x >= relativeX && x < relativeX + child.width &&
                    y >= relativeY && y < relativeY + child.height
                ) {
                    return findViewAt(child, x - relativeX, y - relativeY) ?: child
                }
            }
            return null
        }

        /**
         * Walks up from the hit view toward itemView and returns true once chapterCommentEntry
         * appears on that chain.
         */
        private fun isChapterCommentEntryClick(view: View?): Boolean {
            var current = view
            while (current != null && current != itemView) {
                if (current == chapterCommentEntry) {
                    return true
                }
                current = current.parent as? View
            }
            return current == chapterCommentEntry
        }

        internal fun resolveTapArea(x: Float, width: Int): PageTapArea {
            if (width <= 0) return PageTapArea.CENTER
            val sideThreshold = width * SIDE_TAP_RATIO
            return when {
                x < sideThreshold -> PageTapArea.LEFT
                x > width - sideThreshold -> PageTapArea.RIGHT
                else -> PageTapArea.CENTER
            }
        }

        /**
         * Pairs with bind: removes the touch listener and calls release on the controller that
         * bind set up.
         */
        fun release() {
            itemView.setOnTouchListener(null)
            controller.release()
        }
    }

    // 整页RecyclerView的ViewHolder
    class TextPageViewHolder(itemView: View) : PageViewHolder(itemView) {

        /**
         * Inner list that lays out this page's entities. Its layout manager refuses to scroll, so
         * anything beyond its height is what reportOverflow measures.
         */
        private val recyclerView: RecyclerView = itemView.findViewById(AppResources.id.pageRecyclerView)

        // 使用自定义的NoScrollLinearLayoutManager
        private val noScrollLayoutManager = NoScrollLinearLayoutManager(itemView.context)
        /**
         * Follows a press-and-hold on heimu text; while it is tracking, the page-tap detector is
         * bypassed.
         */
        private val heimuRevealTouchHandler = ReaderHeimuRevealTouchHandler()

        init {
            recyclerView.setLayoutManager(noScrollLayoutManager)

            // Nested scrolling and the overscroll effect are turned off for this fixed,
            // non-scrolling inner list.
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER

            recyclerView.itemAnimator = null // 禁用item动画
            recyclerView.setHasFixedSize(false) // 内容高度会变化
            // 为内层各视图类型设置回收池容量
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20)
            // Caps how many recycled inner views the pool keeps for inner view types 0, 1 and 2.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 40)
            recyclerView.getRecycledViewPool().setMaxRecycledViews(2, 20)


        }

        /**
         * Rebuilds the page in this order: a fresh TextAdapter for pageData with the adapter-wide
         * style, then tap and heimu touch handling, then a posted relayout and an overflow report
         * for pageIndex tagged with pageVersion.
         */
        fun bind(
            pageData: List<TextEntity>,  // 当前页的实体列表
            textSize: Float,
            padding: Int,
            textColor: Int,
            clickListener: ((PageTapArea) -> Unit)?,
            pageIndex: Int,
            pageVersion: Int,
            overflowListener: ((Int, Int, Int) -> Unit)?
        ) {

            println(
                "【PageViewHolder】绑定页面数据: 实体数=" + pageData.size + ", textSize=" + textSize + ", padding=" + padding
            )


            // 设置内层适配器，传入当前页的实体列表
            val innerAdapter: TextAdapter = TextAdapter(pageData)

            // 直接设置样式
            innerAdapter.updateTextSize(textSize, padding)
            // Style is applied before setAdapter, so the first inner layout already uses this
            // size, padding and color.
            innerAdapter.updateTextColor(textColor)

            // 设置适配器
            recyclerView.setAdapter(innerAdapter)

            val gestureDetector = GestureDetector(itemView.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean = true

                // A tap on an image, or on heimu text inside a TextView, returns false without
                // calling clickListener and is left to the inner views. Any other tap becomes a
                // page tap, using x relative to recyclerView.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    val x = e.x.toInt()
                    val y = e.y.toInt()
                    val clickedView = findViewAt(recyclerView, x, y)
                    if (clickedView is ImageView) {
                        return false
                    }
                    if (clickedView is TextView && isReaderHeimuClick(clickedView, x, y)) {
                        return false
                    }
                    clickListener?.invoke(resolveTapArea(e.x, recyclerView.width))
                    return true
                }
            })

            // Each event goes through these steps in order. DOWN may start heimu tracking and MOVE
            // updates it. Tracking is read after that, so a DOWN that starts a hold is already
            // kept from the detector.
            recyclerView.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> startReaderHeimuHoldIfNeeded(event)
                    MotionEvent.ACTION_MOVE -> heimuRevealTouchHandler.onMove(event.x, event.y)
                }
                val tracking = heimuRevealTouchHandler.isTracking()
                if (!tracking) {
                    gestureDetector.onTouchEvent(event)
                }
                // On UP a hold that was tracking finishes through onUp; every other UP or CANCEL
                // clears the handler, so no tracking state carries into the next gesture.
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    if (event.actionMasked == MotionEvent.ACTION_UP && tracking) {
                        heimuRevealTouchHandler.onUp()
                    } else {
                        heimuRevealTouchHandler.clear()
                    }
                }
                false
            }

            // 重新布局后回到顶部，并上报溢出量
            recyclerView.post {
                // The first post requests a layout after setAdapter has returned. The nested post
                // moves the scroll reset and the measurement to a later message than that request.
                recyclerView.requestLayout()
                recyclerView.post {
                    // Resets the inner list to its first item before measuring, since a reused
                    // holder may have been left at another position.
                    recyclerView.scrollToPosition(0)
                    // Reports only while this holder still shows this bind's page at the same index.
                    if (recyclerView.adapter === innerAdapter && bindingAdapterPosition == pageIndex) {
                        reportOverflow(pageIndex, pageVersion, overflowListener)
                    }
                }
            }

            println(
                "【PageViewHolder】RecyclerView适配器已设置，itemCount=" + innerAdapter.itemCount
            )
        }

        /**
         * Same hit test as in the other holders; here parent is recyclerView and x, y are relative
         * to it.
         */
        private fun findViewAt(parent: View, x: Int, y: Int): View? {
            if (parent !is ViewGroup) return null
            for (i in parent.childCount - 1 downTo 0) {
                val child = parent.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                val parentLoc = IntArray(2)
                val childLoc = IntArray(2)
                child.getLocationInWindow(childLoc)
                parent.getLocationInWindow(parentLoc)
                val relativeX = childLoc[0] - parentLoc[0]
                val relativeY = childLoc[1] - parentLoc[1]
                if (x >= relativeX && x < relativeX + child.width &&
                    y >= relativeY && y < relativeY + child.height
                ) {
                    return findViewAt(child, x - relativeX, y - relativeY) ?: child
                }
            }
            return null
        }

        /**
         * Converts the point into the TextView's own coordinates before asking hasReaderHeimuAt.
         */
        private fun isReaderHeimuClick(textView: TextView, x: Int, y: Int): Boolean {
            val local = textViewLocalPoint(textView, x, y)
            return textView.hasReaderHeimuAt(local.first, local.second)
        }

        /**
         * Runs on every DOWN. A hit that is not a TextView, or a TextView where the handler
         * declines to start, clears the handler so the detector receives this gesture.
         */
        private fun startReaderHeimuHoldIfNeeded(event: MotionEvent) {
            val x = event.x.toInt()
            val y = event.y.toInt()
            val clickedView = findViewAt(recyclerView, x, y)
            if (clickedView !is TextView) {
                heimuRevealTouchHandler.clear()
                return
            }
            val local = textViewLocalPoint(clickedView, x, y)
            val started = heimuRevealTouchHandler.onDown(clickedView, local.first, local.second, event.x, event.y)
            if (!started) {
                heimuRevealTouchHandler.clear()
            }
        }

        /**
         * Both positions come from getLocationInWindow, so their difference is the TextView's
         * offset inside recyclerView. Example: a TextView at window y 340 inside a recyclerView at
         * 100 turns y 500 into local y 260.
         */
        private fun textViewLocalPoint(textView: TextView, x: Int, y: Int): Pair<Int, Int> {
            val textLocation = IntArray(2)
            val recyclerLocation = IntArray(2)
            textView.getLocationInWindow(textLocation)
            recyclerView.getLocationInWindow(recyclerLocation)
            val localX = x - (textLocation[0] - recyclerLocation[0])
            val localY = y - (textLocation[1] - recyclerLocation[1])
            return Pair(localX, localY)
        }

        /**
         * Uses the recyclerView width and falls back to the itemView width when the inner list is
         * 0 wide; when both are 0 the result is CENTER.
         */
        private fun resolveTapArea(x: Float, width: Int): PageTapArea {
            val validWidth = if (width > 0) width else itemView.width
            if (validWidth <= 0) return PageTapArea.CENTER
            val sideThreshold = validWidth * SIDE_TAP_RATIO
            return when {
                x < sideThreshold -> PageTapArea.LEFT
                x > validWidth - sideThreshold -> PageTapArea.RIGHT
                else -> PageTapArea.CENTER
            }
        }

        /**
         * Overflow is the larger of two measures, each floored at 0. One is how far the scroll
         * range exceeds the viewport. The other is how far the last laid-out child's bottom plus
         * its bottom margin passes the viewport. Example: with a 1000 px viewport, a scroll range
         * of 1040 and a last child bottom of 1030 plus a 10 px margin both give 40, so 40 is
         * reported.
         */
        private fun reportOverflow(
            pageIndex: Int,
            pageVersion: Int,
            overflowListener: ((Int, Int, Int) -> Unit)?
        ) {
            if (overflowListener == null) return
            // The viewport excludes recyclerView padding; a height of 0 or less means there is no
            // layout yet, so nothing is reported.
            val viewportHeight = recyclerView.height - recyclerView.paddingTop - recyclerView.paddingBottom
            if (viewportHeight <= 0) return

            val rawScrollableRange = recyclerView.computeVerticalScrollRange() - viewportHeight
            val scrollableOverflow = if (rawScrollableRange < 0) 0 else rawScrollableRange
            val pageItemCount = recyclerView.adapter?.itemCount ?: 0
            // With no laid-out children, renderedOverflow is 0 and only the scroll range counts.
            val lastChild = if (recyclerView.childCount > 0) {
                recyclerView.getChildAt(recyclerView.childCount - 1)
            } else {
                null
            }
            val renderedOverflow = if (lastChild == null) {
                0
            } else {
                val lastChildBottomWithMargin =
                    lastChild.bottom +
                            ((lastChild.layoutParams as? RecyclerView.LayoutParams)?.bottomMargin ?: 0)
                val rawChildOverflow = lastChildBottomWithMargin - viewportHeight
                val childOverflow = if (rawChildOverflow < 0) 0 else rawChildOverflow
                // A child whose holder cannot be found gets position -1, which falls outside the
                // range below and adds no slack.
                val childAdapterPosition = recyclerView.findContainingViewHolder(lastChild)?.absoluteAdapterPosition ?: -1
                // The last laid-out child is not the page's final item, so later entities were
                // never laid out. The overflow is raised to at least 2 dp (6 px at density 3) even
                // when the visible child fits.
                val isTailClippedInAuthorPage = pageItemCount > 0 &&
                    childAdapterPosition in 0 until (pageItemCount - 1)
                if (isTailClippedInAuthorPage) {
                    val clippedTailSlack =
                        (recyclerView.resources.displayMetrics.density * 2f).toInt().coerceAtLeast(1)
                    max(childOverflow, clippedTailSlack)
                } else {
                    childOverflow
                }
            }
            val measuredOverflow = max(scrollableOverflow, renderedOverflow)

            // An overflow of 0 or 1 px is ignored; only larger values reach the listener.
            if (measuredOverflow > 1) {
                println(
                    "【PageAdapter】页面真实渲染溢出: page=$pageIndex, version=$pageVersion, overflow=${measuredOverflow}px"
                )
                overflowListener(pageIndex, pageVersion, measuredOverflow)
            }
        }

        fun release() {
            // Clears any heimu hold in progress when the holder is recycled; the touch listener
            // stays installed and is replaced on the next bind.
            heimuRevealTouchHandler.clear()
        }

    }

    /**
     * 更新文本大小
     *
     * @param newSize 新的文本大小
     * @param padding 新的内边距
     */
    fun updateTextSize(newSize: Float, padding: Int) {
        this.textSize = newSize
        this.padding = padding
        // Binds that run after this call carry the raised version in their overflow reports.
        pageVersion++
        notifyDataSetChanged() // 刷新所有页面
    }

    /**
     * 更新文本颜色
     *
     * @param newColor 新的文本颜色
     */
    fun updateTextColor(newColor: Int) {
        this.textColor = newColor
        // Rebinds every page with the new color, while pageVersion stays as it is.
        notifyDataSetChanged() // 刷新所有页面
    }

    /**
     * 更新页面数据
     *
     * @param newPages 新的页面列表
     */
    fun updatePages(newPages: List<List<TextEntity>>) {
        val oldSize = pages.size
        // Replaces the contents in place in the list instance passed to the constructor, instead
        // of swapping in a new list.
        pages.clear()
        pages.addAll(newPages)
        pageVersion++
        println("【PageAdapter】更新页面: 旧页数=$oldSize, 新页数=${pages.size}")

        notifyDataSetChanged()
    }

    fun addPage(pageData: List<TextEntity>) {
        pages.add(pageData)
        // Appends without raising pageVersion; only the new last position is notified.
        notifyItemInserted(pages.size - 1)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Reader-end wins when a page carries both flags; a page with neither flag, including
            // an empty page, is a content page.
            pages[position].any { it.isReaderEndPage } -> TYPE_READER_END_PAGE
            pages[position].any { it.isChapterCommentPage } -> TYPE_COMMENT_PAGE
            else -> TYPE_CONTENT_PAGE
        }
    }

    /**
     * 在指定位置插入页面
     * @param index 页面插入位置
     * @param pageData 页面内容
     */
    fun insertPage(index: Int, pageData: List<TextEntity>) {
        // Clamps out-of-range indexes: -3 becomes 0, and 9 with 5 pages becomes 5, which appends.
        val safePosition = index.coerceIn(0, pages.size)
        pages.add(safePosition, pageData)
        notifyItemInserted(safePosition)
    }

    /**
     * 在开头添加页面
     * @param pageData 页面内容
     */
    fun addPageAtStart(pageData: List<TextEntity>) {
        pages.add(0, pageData)
        // Every existing page moves up one position, so a content page's pending overflow check,
        // which compares bindingAdapterPosition with its bound index, no longer reports under the
        // old index.
        notifyItemInserted(0)
    }

    /**
     * 设置页面点击监听器
     *
     * @param listener 页面点击监听器
     */
    fun setOnPageClickListener(listener: (PageTapArea) -> Unit) {
        // The listener is read at bind time, so pages already bound keep the previous one until
        // they are rebound.
        onPageClickListener = listener
    }

    fun setOnPageOverflowListener(listener: (Int, Int, Int) -> Unit) {
        // Like the click listener, this is captured per bind and only reaches pages bound after
        // the call.
        onPageOverflowListener = listener
    }

    fun setOnReaderEndActionClickListener(
        onOpenBookDetail: () -> Unit,
        onWriteReview: () -> Unit
    ) {
        // Both callbacks are passed to reader-end holders on their next bind.
        onOpenBookDetailClickListener = onOpenBookDetail
        onWriteReviewClickListener = onWriteReview
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val layoutRes = when (viewType) {
            TYPE_COMMENT_PAGE -> AppResources.layout.item_chapter_comment_entry_page
            TYPE_READER_END_PAGE -> AppResources.layout.item_reader_end_page
            else -> AppResources.layout.item_page
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        // Forces left-to-right layout on every page, whatever the locale's layout direction.
        view.layoutDirection = View.LAYOUT_DIRECTION_LTR
        return when (viewType) {
            // Comment-page holders all receive the adapter's single count cache.
            TYPE_COMMENT_PAGE -> ChapterCommentPageViewHolder(view, chapterCommentCountCache)
            TYPE_READER_END_PAGE -> ReaderEndPageViewHolder(view)
            else -> TextPageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        println(
            "【PageAdapter】绑定页面: position=" + position + ", 实体数=" + pages[position].size
        )
        val pageData = pages[position]
        if (holder is ChapterCommentPageViewHolder) {
            // Prefers the entity flagged as the comment page and otherwise takes the first entity;
            // an empty page leaves the holder unbound.
            val commentEntity: TextEntity? = pageData.firstOrNull { it.isChapterCommentPage }
                ?: pageData.firstOrNull()
            commentEntity?.let {
                holder.bind(it, onPageClickListener)
            }
        } else if (holder is ReaderEndPageViewHolder) {
            holder.bind(onPageClickListener, onOpenBookDetailClickListener, onWriteReviewClickListener)
        } else if (holder is TextPageViewHolder) {
            // position becomes the page index that the overflow guard and the overflow report use.
            holder.bind(pageData, textSize, padding, textColor, onPageClickListener, position, pageVersion, onPageOverflowListener)
        }
    }

    override fun onViewRecycled(holder: PageViewHolder) {
        // Each holder kind releases its own listeners or state before base recycling runs.
        if (holder is ChapterCommentPageViewHolder) {
            holder.release()
        } else if (holder is TextPageViewHolder) {
            holder.release()
        } else if (holder is ReaderEndPageViewHolder) {
            holder.release()
        }
        super.onViewRecycled(holder)
    }

    /**
     * 自定义的不支持滚动的LinearLayoutManager
     * 用于整页RecyclerView，禁止滚动但保持正常的布局行为
     */
    class NoScrollLinearLayoutManager(
        private val context: Context) : LinearLayoutManager(context, VERTICAL, false) {
        init {
            // 启用自动测量，允许RecyclerView根据内容调整高度
            setAutoMeasureEnabled(true)
        }

        /**
         * Neither direction reports as scrollable, so touch and fling never move the inner list,
         * and content past its height stays out of view.
         */
        override fun canScrollVertically(): Boolean {
            return false
        }

        override fun canScrollHorizontally(): Boolean {
            return false
        }

        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            try {
                // If the base layout throws, the exception is printed and the method returns
                // before justification, leaving whatever children were laid out.
                super.onLayoutChildren(recycler, state)
            } catch (e: Exception) {
                // 捕获异常，防止崩溃
                e.printStackTrace()
                return
            }

            justifyChildrenVertically()
        }

        // 最后一项已显示且底部空隙较小时，将空隙逐步分摊到各子项之间
        private fun justifyChildrenVertically() {
            val childCount = childCount
            if (childCount <= 1) return
            val lastVisibleIndex = childCount - 1
            val lastChild = getChildAt(lastVisibleIndex) ?: return
            // Only runs when the page's final item is laid out, so a page whose tail is cut off is
            // not stretched.
            if (getPosition(lastChild) != itemCount - 1) return

            val firstChild = getChildAt(0) ?: return
            val viewportHeight = height - paddingTop - paddingBottom
            if (viewportHeight <= 0) return
            val contentHeight = getDecoratedBottom(lastChild) - getDecoratedTop(firstChild)
            val gap = viewportHeight - contentHeight
            // Only gaps above 1 px and up to 18% of the viewport are spread out; for a 1000 px
            // viewport that means gaps of 2 to 180 px.
            if (gap <= 1 || gap > (viewportHeight * 0.18f).toInt()) return

            val spacingPx = (28f * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
            // Each space between neighbours can grow by at most 28 dp: with density 3 that is 84
            // px, so 5 children (4 spaces) allow up to 336 px.
            val distribution = min(gap, spacingPx * lastVisibleIndex)
            if (distribution <= 0) return

            for (index in 1..lastVisibleIndex) {
                val child = getChildAt(index) ?: continue
                // Child i moves by distribution*i/lastVisibleIndex, computed in Long. With a gap
                // of 100 and lastVisibleIndex 4 the shifts are 25, 50, 75 and 100, so the
                // content's span grows by the whole gap.
                val shift = (distribution.toLong() * index / lastVisibleIndex).toInt()
                child.offsetTopAndBottom(shift)
            }
        }

        /**
         * Returns true no matter what the setter in init recorded.
         */
        override fun isAutoMeasureEnabled(): Boolean {
            return true
        }

        override fun supportsPredictiveItemAnimations(): Boolean {
            return false // 禁用预测动画
        }
    }
}
