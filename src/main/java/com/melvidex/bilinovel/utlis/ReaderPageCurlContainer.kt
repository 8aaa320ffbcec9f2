/*
 * Turns horizontal swipes over its children into page turns. With curlEnabled it drives a drag on
 * a ReaderPageCurlView; with instantTurnEnabled it reports a single instant turn to the Listener.
 * onInterceptTouchEvent watches each gesture until tryBeginDrag accepts a horizontal swipe. From
 * then on onTouchEvent gets the events, passes the curl view points shifted by computeCurlOffset
 * and mirrored for right-to-left, and on UP asks decideCommit whether the turn completes.
 * Per-gesture state (down point, dragging, refused direction, lock, velocity tracker) is set on
 * each DOWN and cleared by resetGestureState on UP or CANCEL.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 翻页容器：事件拦截、方向判定、速度采样、即时翻页。
 */
class ReaderPageCurlContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    interface Listener {
        /** 水平滑动达阈值时调用；返回 false 则本次拖动不消费（例如边界无页可翻）。 */
        fun onCurlDragBegin(forward: Boolean, downX: Float, downY: Float): Boolean
        /** 判定为有效翻页手势（无论拖动消费或即时翻页） */
        fun onCurlInteractionStart()
        /** 手势抬起或取消时调用 */
        fun onCurlInteractionEnd()
        /** 即时翻页模式下拖动结束且提交成功 */
        fun onInstantPageTurn(forward: Boolean)
        /** 达阈值但当前无页可翻（边界） */
        fun onCurlBoundaryAttempt(forward: Boolean)
    }

    var listener: Listener? = null
    /**
     * If this and instantTurnEnabled are both false, or curlView is null, both touch handlers fall
     * back to FrameLayout.
     */
    var curlEnabled: Boolean = false
    /** 左→右：左滑下一页；右→左：右滑下一页 */
    var pageTurnDirection: ReaderPageTurnDirection = ReaderPageTurnDirection.LEFT_TO_RIGHT
    /**
     * Checked before the listener in tryBeginDrag, so in instant mode onCurlDragBegin is never
     * called and the drag is always accepted.
     */
    var instantTurnEnabled: Boolean = false

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /** 超过此速度（约 400 dp/s）视为 fling，decideCommit 绕过位移阈值直接看速度方向。 */
    private val flingVelocityPx = context.resources.displayMetrics.density * 400f
    /** 本次手势中被拒绝的拖动方向；同方向不再重试 */
    private var deniedForward: Boolean? = null
    /** 按下时翻页动画仍在进行则锁住本次手势，避免二次触发 */
    private var gestureLocked = false
    /**
     * Must be set for either mode to handle touches, even though instant turns never draw on it.
     */
    var curlView: ReaderPageCurlView? = null
    private var velocityTracker: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /** 当前拖动方向是否「下一页」（实际语义见 pageTurnDirection） */
    private var dragForward = true
    /** 本 View 坐标转 curlView 坐标的偏移（down 时更新） */
    private var curlOffsetX = 0f
    private var curlOffsetY = 0f
    private val locationBuffer = IntArray(2)

    /**
     * The offset is this view's window position minus the curl view's, so adding it to a local
     * touch point gives the point in the curl view's frame. For example, a container at x 0 and a
     * curl view at x 20 give an offset of -20.
     */
    private fun computeCurlOffset(curl: ReaderPageCurlView) {
        getLocationInWindow(locationBuffer); val x = locationBuffer[0].toFloat(); val y = locationBuffer[1].toFloat()
        curl.getLocationInWindow(locationBuffer)
        curlOffsetX = x - locationBuffer[0]
        curlOffsetY = y - locationBuffer[1]
    }

    /** 把容器坐标的 touch X 转成 curlView 自身的绘制坐标（右→左需镜像）。 */
    private fun curlX(curl: ReaderPageCurlView, x: Float): Float =
        pageTurnDirection.toCurlCoordinate(x + curlOffsetX, curl.width.toFloat())

    /**
     * A fling decides by the sign of the velocity alone. Otherwise the finger must travel at least
     * an eighth of the width in the drag's direction. With width 800, a forward left-to-right drag
     * commits at dx -120 but not at -80 or +120.
     */
    private fun decideCommit(totalDx: Float, velocityX: Float): Boolean {
        if (abs(velocityX) > flingVelocityPx) {
            return pageTurnDirection.swipeMovesForward(velocityX) == dragForward
        }
        if (abs(totalDx) < width / 8f) return false
        return pageTurnDirection.swipeMovesForward(totalDx) == dragForward
    }

    /**
     * Calls onCurlInteractionEnd on every UP or CANCEL, even when onCurlInteractionStart was never
     * called.
     */
    private fun resetGestureState() {
        listener?.onCurlInteractionEnd()
        dragging = false
        gestureLocked = false
        deniedForward = null
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /** 水平位移超过 touchSlop 且大于竖直位移时尝试开始拖动；每条 MOVE 都会调用。 */
    private fun tryBeginDrag(curl: ReaderPageCurlView, ev: MotionEvent): Boolean {
        if (gestureLocked || dragging) return false
        val dx = ev.x - downX; val dy = ev.y - downY
        // The move must be mostly horizontal. With slop 16, dx 30 and dy 10 pass, while dx 30 and
        // dy 40 do not.
        if (abs(dx) <= touchSlop || abs(dx) <= abs(dy)) return false
        val forward = pageTurnDirection.swipeMovesForward(dx)
        // A direction the listener already refused is skipped for the rest of the gesture, so
        // onCurlDragBegin is asked at most once per direction.
        if (deniedForward == forward) return false
        listener?.onCurlInteractionStart()
        if (instantTurnEnabled) { dragging = true; dragForward = forward; return true }
        // The down point is passed in curl coordinates, with X mirrored for right-to-left and Y
        // shifted by the offset.
        val consumed = listener?.onCurlDragBegin(forward, curlX(curl, downX), downY + curlOffsetY) == true
        if (consumed) { dragging = true; dragForward = forward; curl.updateTouch(curlX(curl, ev.x), ev.y + curlOffsetY); return true }
        deniedForward = forward
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val curl = curlView
        if (!curlEnabled && !instantTurnEnabled || curl == null) return super.onInterceptTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // While a curl animation runs, the whole gesture is captured. Returning true sends
                // later events to onTouchEvent, which ignores MOVEs while locked.
                gestureLocked = curlEnabled && curl.isAnimating
                dragging = false; deniedForward = null
                downX = ev.x; downY = ev.y
                computeCurlOffset(curl)
                velocityTracker?.recycle(); velocityTracker = VelocityTracker.obtain().apply { addMovement(ev) }
                return gestureLocked  // 动画中直接抢事件，后续事件落到 onTouchEvent
            }
            // Returning true once a drag starts takes the rest of the gesture away from the
            // children.
            MotionEvent.ACTION_MOVE -> { velocityTracker?.addMovement(ev); return tryBeginDrag(curl, ev) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A refused direction with no drag means the swipe hit a boundary. Only a real UP
                // reports it; a CANCEL does not.
                deniedForward?.let { forward ->
                    if (!dragging && ev.actionMasked == MotionEvent.ACTION_UP) listener?.onCurlBoundaryAttempt(forward)
                }
                resetGestureState()
                return false
            }
        }
        return false
    }

    /**
     * Returns true for every event, so the gesture keeps arriving here, including a DOWN that no
     * child consumed.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val curl = curlView
        if (!curlEnabled && !instantTurnEnabled || curl == null) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gestureLocked = curlEnabled && curl.isAnimating
                dragging = false; deniedForward = null
                downX = ev.x; downY = ev.y
                computeCurlOffset(curl)
                velocityTracker?.recycle(); velocityTracker = VelocityTracker.obtain().apply { addMovement(ev) }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                if (gestureLocked) return true
                if (dragging) {
                    // In instant mode nothing is drawn during the drag; only the UP matters.
                    if (curlEnabled) curl.updateTouch(curlX(curl, ev.x), ev.y + curlOffsetY)
                    return true
                }
                tryBeginDrag(curl, ev)  // 自身判定 slop/方向，dragging 被置位后下一条 MOVE 进 `dragging` 分支
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val vt = velocityTracker
                    // Velocity in pixels per second, including the UP point, or zero if there is
                    // no tracker.
                    val vx = if (vt != null) {
                        vt.addMovement(ev); vt.computeCurrentVelocity(1000); vt.xVelocity
                    } else 0f
                    // CANCEL never commits, so a cancelled curl drag passes false to finishDrag.
                    val imageCommit = ev.actionMasked == MotionEvent.ACTION_UP && decideCommit(ev.x - downX, vx)
                    if (curlEnabled) {
                        curl.finishDrag(imageCommit)
                    } else if (imageCommit && instantTurnEnabled) listener?.onInstantPageTurn(dragForward)
                } else if (!gestureLocked) {
                    deniedForward?.let { if (ev.actionMasked == MotionEvent.ACTION_UP) listener?.onCurlBoundaryAttempt(it) }
                }
                // 手势状态立即重置，避免影响下一次手势
                resetGestureState()
                return true
            }
        }
        return true
    }
}
