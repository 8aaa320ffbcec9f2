package com.melvidex.bilinovel.utlis

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Draws a page turn as a vertical fold: [startCurl] gives the page that moves (top) and the page
 * under it (bottom). A forward turn folds the current page away to the left; a backward turn
 * unfolds the previous page over the current one. The fold follows the finger one to one, and the
 * folded-over part shows the mirrored back of the top page.
 *
 * Coordinates are in the left-to-right frame; [mirrored] flips the drawing for right-to-left
 * reading, matching [ReaderPageTurnDirection.toCurlCoordinate].
 */
class ReaderPageCurlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /** Called when a released turn has settled; committed is false when the page fell back. */
    var onCurlFinished: ((forward: Boolean, committed: Boolean) -> Unit)? = null
    var mirrored: Boolean = false
        set(value) { field = value; invalidate() }

    private var top: Bitmap? = null
    private var bottom: Bitmap? = null
    private var forward = true
    private var downX = 0f
    /** Where the top page's outer edge lies: width = flat, -width = fully turned away. */
    private var edgeX = 0f
    private var animator: ValueAnimator? = null

    val isAnimating: Boolean get() = animator?.isRunning == true

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val backPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        colorFilter = PorterDuffColorFilter(Color.argb(150, 255, 255, 255), PorterDuff.Mode.SRC_ATOP)
    }
    private val shadowPaint = Paint()
    private val shadowWidth = resources.displayMetrics.density * 24f

    fun startCurl(top: Bitmap, bottom: Bitmap, forward: Boolean, downX: Float) {
        animator?.cancel()
        this.top = top
        this.bottom = bottom
        this.forward = forward
        this.downX = downX
        edgeX = restingEdge(forward)
        invalidate()
    }

    /** The fold is vertical, so only [x] moves it. */
    fun updateTouch(x: Float, @Suppress("UNUSED_PARAMETER") y: Float) {
        if (top == null || isAnimating) return
        // The fold (halfway between edge and spine) moves with the finger, so the edge moves twice
        // as far.
        edgeX = (restingEdge(forward) + (x - downX) * 2f).coerceIn(-width.toFloat(), width.toFloat())
        invalidate()
    }

    fun finishDrag(commit: Boolean) {
        if (top == null) return
        val target = if (commit == forward) -width.toFloat() else width.toFloat()
        val turnedForward = forward
        animator = ValueAnimator.ofFloat(edgeX, target).apply {
            duration = 250L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                edgeX = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                    top = null
                    bottom = null
                    invalidate()
                    onCurlFinished?.invoke(turnedForward, commit)
                }
            })
            start()
        }
    }

    private fun restingEdge(forward: Boolean): Float = if (forward) width.toFloat() else -width.toFloat()

    override fun onDraw(canvas: Canvas) {
        val top = top ?: return
        val w = width.toFloat()
        val h = height.toFloat()
        val fold = ((edgeX + w) / 2f).coerceIn(0f, w)
        canvas.save()
        if (mirrored) canvas.scale(-1f, 1f, w / 2f, h / 2f)
        bottom?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, w, h), bitmapPaint) }
        // Shadow cast by the fold onto the page underneath.
        shadowPaint.shader = LinearGradient(fold, 0f, fold + shadowWidth, 0f, 0x55000000, 0, Shader.TileMode.CLAMP)
        canvas.drawRect(fold, 0f, (fold + shadowWidth).coerceAtMost(w), h, shadowPaint)
        canvas.save()
        canvas.clipRect(0f, 0f, fold, h)
        canvas.drawBitmap(top, null, RectF(0f, 0f, w, h), bitmapPaint)
        canvas.restore()
        // The part beyond the fold is turned over: its back is the page mirrored about the fold.
        val backStart = edgeX.coerceAtLeast(0f)
        if (backStart < fold) {
            canvas.save()
            canvas.clipRect(backStart, 0f, fold, h)
            canvas.scale(-1f, 1f, fold, 0f)
            canvas.drawBitmap(top, null, RectF(0f, 0f, w, h), backPaint)
            canvas.restore()
            shadowPaint.shader = LinearGradient(fold, 0f, fold - shadowWidth, 0f, 0x33000000, 0, Shader.TileMode.CLAMP)
            canvas.drawRect((fold - shadowWidth).coerceAtLeast(backStart), 0f, fold, h, shadowPaint)
        }
        canvas.restore()
    }
}
