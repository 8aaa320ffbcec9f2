/*
 * Draws emphasis marks (a filled circle or a glyph) above or below the characters covered by this
 * span, as a line background. Android calls drawBackground once per laid-out line, so each call
 * clips the span's range to that line. It makes a smaller, bold copy of the text paint, picks one
 * vertical position for the whole line, then walks the text one code point at a time. Each code
 * point that isTextEmphasisTarget accepts and that has a visible width gets a mark centred over
 * it.
 */
package com.melvidex.bilinovel.utlis

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineBackgroundSpan

internal class ReaderTextEmphasisSpan(
    private val mark: Mark,
    private val position: Position,
) : LineBackgroundSpan {

    enum class Mark {
        Circle,
        Sesame,
    }

    enum class Position {
        Over,
        Under,
    }

    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lineNumber: Int,
    ) {
        val spanned = text as? Spanned ?: return
        // A span that wraps across several lines reaches this method once per line, so its range
        // is clipped to the part on the current line.
        val spanStart = spanned.getSpanStart(this).coerceAtLeast(start)
        val spanEnd = spanned.getSpanEnd(this).coerceAtMost(end)
        // The span does not touch this line.
        if (spanStart >= spanEnd) return

        val fontMetrics: Paint.FontMetrics = paint.fontMetrics
        val markPaint = Paint(paint).apply {
            style = Paint.Style.FILL
            textSize *= 0.34f
            isFakeBoldText = true
            color = EMPHASIS_COLOR
        }
        // The radius scales with the text size but is at least 1px; for example, a text size of
        // 40px gives a radius of 3px.
        val radius = (paint.textSize * 0.075f).coerceAtLeast(1f)
        val markY = when (position) {
            // Over places the mark above the ascent but keeps it at least a quarter radius below
            // the line top; Under places it below the descent but keeps it one radius above the
            // line bottom.
            Position.Over -> (baseline + fontMetrics.ascent - radius * 1.2f).coerceAtLeast(top + radius * 0.25f)
            Position.Under -> (baseline + fontMetrics.descent + radius * 0.8f).coerceAtMost(bottom - radius)
        }

        var index = spanStart
        while (index < spanEnd) {
            // Stepping by code point measures a surrogate pair as one character, so it gets a
            // single mark.
            val codePoint = Character.codePointAt(text, index)
            val charEnd = index + Character.charCount(codePoint)
            val width = paint.measureText(text, index, charEnd)
            if (isTextEmphasisTarget(codePoint) && width > 0f) {
                // The x position is left plus the width of the line's text up to this character,
                // plus half the character's width.
                val prefixWidth = paint.measureText(text, start, index)
                val centerX = left + prefixWidth + width / 2f
                when (mark) {
                    Mark.Circle -> canvas.drawCircle(centerX, markY, radius, markPaint)
                    Mark.Sesame -> {
                        val glyph = "\uFE45"
                        val glyphWidth = markPaint.measureText(glyph)
                        // Ascent is negative, so this shifts the baseline until the glyph's
                        // vertical middle sits on markY.
                        val glyphBaseline = markY - (markPaint.ascent() + markPaint.descent()) / 2f
                        canvas.drawText(glyph, centerX - glyphWidth / 2f, glyphBaseline, markPaint)
                    }
                }
            }
            index = charEnd
        }
    }

    companion object {
        private val EMPHASIS_COLOR: Int = Color.parseColor("#555555")
    }
}
