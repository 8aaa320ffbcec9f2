package com.melvidex.bilinovel.NovelInfo

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.melvidex.bilinovel.R

/**
 * Floating "liquid glass" bar: a pill of translucent tint with a light top highlight and a thin
 * edge, drawn behind its children. Hosts the home navigation and the book-detail footer.
 */
class LiquidGlassBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val bounds = RectF()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.detail_glass_tint)
    }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = ContextCompat.getColor(context, R.color.detail_glass_edge)
    }

    init {
        setWillNotDraw(false)
        // The outline follows the pill, so the elevation shadow and child clipping are rounded too.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius())
            }
        }
        clipToOutline = true
    }

    private fun cornerRadius(): Float = height / 2f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val inset = edgePaint.strokeWidth / 2f
        bounds.set(inset, inset, w - inset, h - inset)
        // The highlight fades out over the upper half of the bar.
        highlightPaint.shader = LinearGradient(
            0f, 0f, 0f, h / 2f,
            ContextCompat.getColor(context, R.color.detail_glass_highlight),
            ContextCompat.getColor(context, R.color.detail_glass_highlight) and 0x00FFFFFF,
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val radius = cornerRadius()
        canvas.drawRoundRect(bounds, radius, radius, fillPaint)
        canvas.drawRoundRect(bounds, radius, radius, highlightPaint)
        canvas.drawRoundRect(bounds, radius, radius, edgePaint)
        super.onDraw(canvas)
    }
}
