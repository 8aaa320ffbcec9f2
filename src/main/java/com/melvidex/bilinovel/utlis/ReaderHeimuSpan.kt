/*
 * Hides a span of text behind a dark box until isRevealed is set. drawBackground fills a rectangle
 * over the span's part of each line, and updateDrawState paints the glyphs in the same color so
 * they blend into it. Setting isRevealed turns both off, but the text has to be redrawn before the
 * change shows.
 */
package com.melvidex.bilinovel.utlis

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.LineBackgroundSpan

internal class ReaderHeimuSpan : CharacterStyle(), LineBackgroundSpan {
    var isRevealed: Boolean = false

    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int, end: Int,
        lineNumber: Int,
    ) {
        if (isRevealed) return
        val spannedText = text as? Spanned ?: return
        // Clips the span to this line's range, so a span that wraps draws one box per line. If the
        // span doesn't overlap this line, nothing is drawn.
        val spanStart = maxOf(spannedText.getSpanStart(this), start)
        val spanEnd = minOf(spannedText.getSpanEnd(this), end)
        if (spanStart >= spanEnd) return

        val fontMetrics = paint.fontMetrics
        val heimuPaint = Paint(paint).apply {
            color = HEIMU_COLOR
            style = Paint.Style.FILL
        }
        // 黑幕向两侧各外扩本行字号的 3%。
        val bleed = paint.textSize * HEIMU_HORIZONTAL_BLEED_FRACTION
        // Edges come from measuring text from the line start. With textSize 40 the bleed is 1.2 px
        // on each side.
        val rectLeft = left + paint.measureText(text, start, spanStart) - bleed
        val rectRight = left + paint.measureText(text, start, spanEnd) + bleed
        val rectBottom = baseline + fontMetrics.descent
        canvas.drawRect(rectLeft, baseline + fontMetrics.ascent, rectRight, rectBottom, heimuPaint)
    }

    override fun updateDrawState(ds: TextPaint) {
        // The underline is always cleared, whether revealed or not.
        ds.isUnderlineText = false
        if (!isRevealed) {
            ds.color = HEIMU_COLOR
        }
    }

    companion object {
        private val HEIMU_COLOR = Color.parseColor("#252525")

        /**
         * 相对本行字号的黑底左右外扩比例。
         */
        private const val HEIMU_HORIZONTAL_BLEED_FRACTION = 0.03f
    }
}
