/*
 * Adds swipe-to-reveal-delete behaviour to a RecyclerView by registering itself as an item touch
 * listener. onInterceptTouchEvent decides on ACTION_DOWN what a tap means (delete, close, or pass
 * through) and takes over the gesture once a horizontal drag is detected. onTouchEvent then moves
 * the row's foregroundLayout and snaps it open or closed on release. The helper keeps track of at
 * most one open row through currentSwipedPosition.
 */
package com.melvidex.bilinovel.utlis

import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SwipeActionHelper(
    private val recyclerView: RecyclerView,
    private val onDeleteClick: (Int) -> Unit
) : RecyclerView.OnItemTouchListener {

    private var swipingView: View? = null
    /**
     * This is the adapter position of the row left open, or NO_POSITION when every row is closed.
     */
    private var currentSwipedPosition: Int = RecyclerView.NO_POSITION

    /**
     * This is the open offset in raw pixels; an open row sits at translationX -240.
     */
    private val swipeDistance = 240f
    private var downX = 0f
    private var downY = 0f
    private var isMoving = false
    private var swipingViewHolder: RecyclerView.ViewHolder? = null

    init {
        recyclerView.addOnItemTouchListener(this)
    }

    private fun animateView(view: View, toX: Float) {
        ObjectAnimator.ofFloat(view, "translationX", toX).apply {
            duration = 200
            start()
        }
    }

    /**
     * Closes the recorded open row unless it is the row being dragged now. It leaves
     * currentSwipedPosition unchanged; the release in onTouchEvent updates it.
     */
    private fun closeOtherItems() {
        // 找到当前展开的项并关闭
        if (currentSwipedPosition >= 0) {
            val holder = recyclerView.findViewHolderForAdapterPosition(currentSwipedPosition)
            holder?.itemView?.findViewById<View>(R.id.foregroundLayout)?.let { view ->
                if (view != swipingView) {
                    animateView(view, 0f)
                }
            }
        }
    }

    fun closeOpenedItem() {
        if (currentSwipedPosition >= 0) {
            // findViewHolderForAdapterPosition returns null when the row is off screen. In that
            // case only the position is cleared, and no view is animated.
            recyclerView.findViewHolderForAdapterPosition(currentSwipedPosition)?.itemView?.findViewById<View>(R.id.foregroundLayout)?.let { view ->
                animateView(view, 0f)
            }
            currentSwipedPosition = RecyclerView.NO_POSITION
        }
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                isMoving = false

                // 找到被按下的 item
                val x = e.x
                val y = e.y
                var clickedView: View? = null

                // The children are scanned from the last to the first so that the topmost child
                // wins. Each child's translation is added to its bounds so the hit test matches
                // where the child is drawn.
                for (i in rv.childCount - 1 downTo 0) {
                    val child = rv.getChildAt(i)
                    val translationX = child.translationX
                    val translationY = child.translationY
                    if (x >= child.left + translationX && x <= child.right + translationX &&
                        y >= child.top + translationY && y <= child.bottom  + translationY) {
                        clickedView = child
                        break
                    }
                }

                return if (clickedView != null) {
                    val clickedPosition = clickedView.let{
                        rv.getChildViewHolder(it)?.absoluteAdapterPosition ?: RecyclerView.NO_POSITION
                    }
                    swipingViewHolder = rv.getChildViewHolder(clickedView) // 记录当前操作的 item
                    swipingView = clickedView.findViewById(R.id.foregroundLayout)

                    when {
                        // Case 1: 点击已展开的 item

                        swipingView?.translationX != null && swipingView!!.translationX < 0f -> {
                            val localX = e.x - clickedView.left
                            // With a row 1080 wide and translationX -240, the threshold is 840. A
                            // tap at localX 900 lands on the delete area.
                            val deleteThreshold = clickedView.width + swipingView!!.translationX
                            if (localX > deleteThreshold) {
                                // 调用删除回调
                                onDeleteClick(clickedPosition)
                                // 返回 true 拦截事件
                                true
                            } else {
                                // A tap on the body of the open row closes it and consumes the
                                // tap. A row that is shifted but not recorded as open lets the tap
                                // through.
                                if (clickedPosition == currentSwipedPosition) {
                                    animateView(swipingView!!, 0f)
                                    currentSwipedPosition = RecyclerView.NO_POSITION
                                    true // 点击自己的其他区域，关闭并拦截
                                }else {
                                    false // 不拦截，交给子 view 正常处理点击
                                }

                            }


                        }
                        // Case 2: 点击其他item，但有item已展开
                        currentSwipedPosition >= 0 &&
                                clickedPosition != currentSwipedPosition -> {
                            // The open row is closed, but the tap still reaches the row that was
                            // touched.
                            closeOpenedItem()
                            false  // 先不拦截这次点击
                        }
                        else -> {
                            // Case 3: 正常点击，不拦截
                            false
                        }
                    }
                } else {
                    // 点击空白区域
                    if (currentSwipedPosition >= 0) {
                        closeOpenedItem()
                        true  // ✅ 拦截这次点击，防止误操作
                    } else {
                        false
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - downX
                val dy = e.y - downY

                // 检测是否是水平滑动
                if (!isMoving && abs(dx) > 20 && abs(dx) > abs(dy) * 1.5) {
                    isMoving = true
                    // This stops the RecyclerView's parent from taking over the gesture while the
                    // row is being dragged.
                    rv.parent?.requestDisallowInterceptTouchEvent(true)
                    closeOtherItems()
                    return true  // ✅ 从此开始，拦截后续所有事件（MOVE, UP）
                }

                return false
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                return false
            }
        }

        return false
    }

    // 不需要处理父 view intercept，上面已经处理了
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    // 只处理拖拽，不处理点击
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // Nothing happens until onInterceptTouchEvent has claimed a horizontal drag on a row that
        // has a foregroundLayout.
        if (!isMoving || swipingView == null) return

        when (e.action) {
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - downX
                // 检查是否是展开状态
                val view = swipingView ?: return
                val holder = swipingViewHolder
                val position = holder?.adapterPosition ?: RecyclerView.NO_POSITION
                val currentTranslation = view.translationX

                // An already open row moves from its current offset and stays between -240 and 0.
                // A closed row follows the drag directly, so dx -300 is clamped to -240.
                if (position == currentSwipedPosition && currentTranslation < 0f) {
                    // 展开状态下，允许小范围移动恢复
                    when {
                        dx > 0f -> {
                            // 向右滑动：向 0 恢复，不超过 0
                            view.translationX  =
                                min(0f, currentTranslation + dx)
                        }
                        dx < 0f -> {
                            // 向左滑动：保持展开
                            view.translationX =
                                max(-swipeDistance, currentTranslation + dx)
                        }
                        else -> return
                    }
                } else {
                    // 正常状态下移动
                    view.translationX =
                        dx.coerceIn(-swipeDistance, 0f)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                rv.parent?.requestDisallowInterceptTouchEvent(false)

                swipingView?.let { view ->
                    val holder = swipingViewHolder
                    val position = holder?.adapterPosition ?: RecyclerView.NO_POSITION
                    // 只处理拖拽动画
                    if ((view.translationX) < -swipeDistance / 2) {
                        animateView(view, -swipeDistance)
                        currentSwipedPosition = position
                    } else {
                        animateView(view, 0f)
                        if (position == currentSwipedPosition) {
                            currentSwipedPosition = RecyclerView.NO_POSITION
                        }
                    }
                }

                // The drag state is reset so that the next gesture starts over from ACTION_DOWN.
                isMoving = false
                swipingView = null
                swipingViewHolder = null
            }
        }


    }
}
