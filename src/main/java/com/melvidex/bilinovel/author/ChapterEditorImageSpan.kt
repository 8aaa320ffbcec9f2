/*
 * Draws a Drawable in place of a span's text: getSize reserves a line box as tall as the drawable
 * plus verticalPadding above and below, all of it above the baseline, and draw places the image
 * inside that box. Both methods read drawable.bounds, so the bounds must be set before the span is
 * laid out.
 */
package com.melvidex.bilinovel.author

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan

internal class ChapterEditorImageSpan(
    private val drawable: Drawable,
    private val verticalPadding: Int
) : ReplacementSpan() {

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        canvas.save()
        // The image bottom sits verticalPadding above baseline y; with bounds height 200 starting
        // at 0 and padding 8, it is drawn from y-208 to y-8 inside an ascent of -216.
        canvas.translate(x, (y - drawable.bounds.height() - verticalPadding).toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val drawH = drawable.bounds.height()
        val totalHeight = drawH + verticalPadding * 2
        // Reserve the image height plus padding above and below, all above the baseline
        fm?.apply {
            ascent = -totalHeight
            descent = 0
            top = ascent
            bottom = descent
        }
        return drawable.bounds.width()
    }
}
