package com.melvidex.bilinovel.utlis

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.ceil

/**
 * Shows a mention token such as "[at=42]name[/at]" as a rounded chip reading [label]. The token
 * text stays in the editable, so the chip is removed and the token edited as one unit.
 */
class MentionChipSpan(
    private val label: String,
    private val textColor: Int,
    private val backgroundColor: Int,
    private val cornerRadius: Float,
    private val horizontalPadding: Float,
) : ReplacementSpan() {

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int {
        // The line keeps the height of the surrounding text.
        fm?.let { paint.getFontMetricsInt(it) }
        return ceil(paint.measureText(label) + horizontalPadding * 2).toInt()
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
        val originalColor = paint.color
        val metrics = paint.fontMetrics
        val width = paint.measureText(label) + horizontalPadding * 2
        val rect = RectF(x, y + metrics.ascent, x + width, y + metrics.descent)
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        paint.color = textColor
        canvas.drawText(label, x + horizontalPadding, y.toFloat(), paint)
        paint.color = originalColor
    }
}
