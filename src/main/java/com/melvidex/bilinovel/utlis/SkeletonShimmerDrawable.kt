/*
 * Draws a skeleton placeholder as a rounded rectangle in a base colour, with a
 * transparent-to-highlight band sweeping left to right across it. Colours and corner radius come
 * from configure, which the context constructor or inflate calls. onBoundsChange rebuilds the
 * gradient from the bounds. Each draw places the band by the uptime clock and schedules another
 * invalidate, so the animation runs while the drawable is visible and has a callback.
 */
package com.melvidex.bilinovel.utlis

import androidx.core.graphics.ColorUtils

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet

import androidx.core.content.res.ResourcesCompat

import com.melvidex.bilinovel.R

import org.xmlpull.v1.XmlPullParser

class SkeletonShimmerDrawable() : Drawable() {

    /**
     * These defaults hold until configure replaces them. cornerRadius uses the system density
     * because no Resources are available yet.
     */
    private var baseColor: Int = DEFAULT_BASE_COLOR
    private var highlightColor: Int = ColorUtils.blendARGB(baseColor, Color.WHITE, HIGHLIGHT_BLEND_RATIO)
    private var edgeColor: Int = ColorUtils.setAlphaComponent(highlightColor, 0)
    private var cornerRadius: Float = DEFAULT_CORNER_RADIUS_DP * Resources.getSystem().displayMetrics.density
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = baseColor }
    private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shaderMatrix = Matrix()
    private val rectF = RectF()
    private var shimmerShader: LinearGradient? = null
    private val invalidateRunnable = Runnable {
        invalidateSelf()
    }

    constructor(context: Context, cornerRadiusDp: Float = DEFAULT_CORNER_RADIUS_DP) : this() {
        configure(context.resources, context.theme, cornerRadiusDp)
    }

    private fun configure(
        resources: Resources,
        theme: Resources.Theme?,
        cornerRadiusDp: Float
    ) {
        baseColor = ResourcesCompat.getColor(resources, R.color.skeleton_surface, theme)
        highlightColor = ColorUtils.blendARGB(baseColor, Color.WHITE, HIGHLIGHT_BLEND_RATIO)
        edgeColor = ColorUtils.setAlphaComponent(highlightColor, 0)
        cornerRadius = cornerRadiusDp * resources.displayMetrics.density
        basePaint.color = baseColor
        // The old shader carries the old colours, so it is dropped and rebuilt from the current
        // bounds. With empty bounds, it waits for onBoundsChange.
        shimmerShader = null
        shimmerPaint.shader = null
        if (!bounds.isEmpty) {
            onBoundsChange(bounds)
        }
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) {
            return
        }
        rectF.set(bounds)
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, basePaint)
        val shader = shimmerShader ?: return
        // Progress runs from 0 up to just under 1 in each 1200 ms. A shift of up to twice the
        // width carries the band from just left of the bounds to just past the right edge. For
        // example, with width 200 at 600 ms, the shift is 200 and the highlight sits mid-bounds.
        val progress = (SystemClock.uptimeMillis() % SWEEP_PERIOD_MS) / SWEEP_PERIOD_MS.toFloat()
        shaderMatrix.setTranslate(progress * bounds.width() * 2f, 0f)
        shader.setLocalMatrix(shaderMatrix)
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, shimmerPaint)
        // Scheduling only while visible and attached to a callback stops the loop for hidden or
        // detached drawables.
        if (isVisible && callback != null) {
            scheduleSelf(invalidateRunnable, SystemClock.uptimeMillis() + FRAME_DELAY_MS)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun inflate(
        r: Resources,
        parser: XmlPullParser,
        attrs: AttributeSet,
        theme: Resources.Theme?
    ) {
        super.inflate(r, parser, attrs, theme)
        configure(r, theme, DEFAULT_CORNER_RADIUS_DP)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        if (bounds.isEmpty) {
            shimmerShader = null
            shimmerPaint.shader = null
            return
        }

        // The gradient starts one width left of the bounds, so with no shift the band lies fully
        // outside. CLAMP fills beyond it with the transparent edge colour.
        val shader = LinearGradient(
            bounds.left - bounds.width().toFloat(),
            0f,
            bounds.left.toFloat(),
            0f,
            intArrayOf(edgeColor, highlightColor, edgeColor),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        shimmerShader = shader
        shimmerPaint.shader = shader
    }

    override fun setAlpha(alpha: Int) {
        basePaint.alpha = alpha
        shimmerPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        basePaint.colorFilter = colorFilter
        shimmerPaint.colorFilter = colorFilter
    }

    /**
     * This is translucent because the corners and the band's edges are transparent.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // Hiding cancels the pending frame, and showing invalidates so the next draw restarts the
        // loop.
        if (!visible) {
            unscheduleSelf(invalidateRunnable)
        } else {
            invalidateSelf()
        }
        return super.setVisible(visible, restart)
    }

    companion object {
        private const val DEFAULT_BASE_COLOR = 0xffe6e6e6.toInt()
        private const val DEFAULT_CORNER_RADIUS_DP = 6f
        private const val HIGHLIGHT_BLEND_RATIO = 0.45f
        private const val SWEEP_PERIOD_MS = 1_200L
        private const val FRAME_DELAY_MS = 32L
    }
}
