/*
 * Records each gesture's start point in onInterceptTouchEvent. While a flag set by a mostly
 * horizontal move is on, it returns false instead of deferring to TopOnlySwipeRefreshLayout.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * 拦截可滑动的横向拖动手势，防止下拉刷新被意外触发。
 *
 * 当检测到手势以水平方向为主时，会暂时禁用下拉刷新的拦截逻辑，待手势结束后恢复。
 */
class HorizontalAwareSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TopOnlySwipeRefreshLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    private var blockRefreshIntercept = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                blockRefreshIntercept = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(ev.x - startX)
                val dy = abs(ev.y - startY)
                // With a touch slop of 16px, dx 30 and dy 20 blocks (30 > 24), but dx 30 and dy 26
                // does not (30 < 31.2). Once set, the flag stays on until UP or CANCEL, even if
                // the drag turns vertical.
                if (dx > touchSlop && dx > dy * HORIZONTAL_DOMINANCE_RATIO) {
                    blockRefreshIntercept = true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                blockRefreshIntercept = false
            }
        }

        if (blockRefreshIntercept) {
            return false
        }

        return super.onInterceptTouchEvent(ev)
    }

    companion object {
        private const val HORIZONTAL_DOMINANCE_RATIO = 1.2f
    }
}
