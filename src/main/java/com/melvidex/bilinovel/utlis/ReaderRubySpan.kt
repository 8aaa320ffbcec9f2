package com.melvidex.bilinovel.utlis

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Ruby annotation span: draws the base text with [rubyText] above it at half size and in
 * fake bold, both centered within the wider of the two.
 *
 * Ruby width and headroom are measured once and reused for every draw and [getSize].
 */
class ReaderRubySpan(
    private val rubyText: String,
    private val textSizePx: Float,
) : ReplacementSpan() {

    /**
     * Derived from the constructor size, not the paint passed to draw or getSize.
     */
    private val rubyTextSizePx = textSizePx * 0.5f

    /**
     * -1 means not yet measured. After the first call, metrics come from that call's paint, and
     * later paint changes are not remeasured.
     */
    private var cachedRubyWidth: Float = -1f
    private var cachedHeadroomPx: Int = -1

    private fun ensureRubyMetrics(paint: Paint) {
        if (cachedRubyWidth >= 0f && cachedHeadroomPx >= 0) return
        val rubyPaint = rubyPaint(paint)
        cachedRubyWidth = rubyPaint.measureText(rubyText)
        val fontHeight = rubyPaint.fontMetrics.let { it.descent - it.ascent }
        // For example, textSizePx 40 gives ruby size 20, and headroom is that font's height plus
        // 4.8 px, rounded.
        cachedHeadroomPx = (fontHeight + textSizePx * 0.12f).roundToInt()
    }

    /** Annotation paint at the reduced, bolded size; family/color inherited from [base]. */
    private fun rubyPaint(base: Paint): Paint = Paint(base).apply {
        textSize = rubyTextSizePx
        isFakeBoldText = true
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
        if (text == null) return
        ensureRubyMetrics(paint)

        val rubyPaint = rubyPaint(paint)
        val baseWidth = paint.measureText(text, start, end)
        // The span is as wide as the wider of base and ruby, and both are centered in it.
        val spanWidth = max(baseWidth, cachedRubyWidth)

        // Center the base text within the span width.
        canvas.drawText(text, start, end, x + (spanWidth - baseWidth) / 2f, y.toFloat(), paint)

        val rubyX = x + (spanWidth - cachedRubyWidth) / 2f
        // Sit just above the base ascent; the -padding leaves a visible gap.
        val baselineY = y + paint.ascent() - textSizePx * 0.04f - rubyPaint.descent()
        canvas.drawText(rubyText, rubyX, baselineY, rubyPaint)
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int {
        ensureRubyMetrics(paint)
        // 在原字体度量上方留出注音所需的空间。
        if (fm != null) {
            val pm = paint.fontMetricsInt
            // Only ascent and top grow, so the extra room sits above the line and the descent is
            // unchanged.
            fm.ascent = pm.ascent - cachedHeadroomPx
            fm.top = pm.top - cachedHeadroomPx
            fm.descent = pm.descent
            fm.bottom = pm.bottom
            fm.leading = pm.leading
        }

        // ceil keeps the integer width from cutting off the last fraction of a pixel.
        return ceil(max(paint.measureText(text, start, end), cachedRubyWidth)).toInt()
    }
}
