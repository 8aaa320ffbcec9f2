/*
 * Draws a red diagonal band across the view's top-left corner with a bold white "New" label laid
 * along it. The band shape and the text are defined in a fixed 40x40 unit space and stretched to
 * the view's size in onDraw, with width and height scaled separately.
 */
package com.melvidex.bilinovel.NovelInfo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.melvidex.bilinovel.R

class VolumeNewRibbon @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    // 1. 定义绸带的矢量形状 (Model Space: 40x40)
    private val ribbon = Path().apply {
        // 左上角的对角条带，沿边宽度为18单位
        // Start: (0, 22) Up-Right -> End: (22, 0)
        moveTo(0f, 22f)
        lineTo(22f, 0f)
        // Line to Top-Right (40, 0)
        lineTo(40f, 0f)
        // Line to Bottom-Left (0, 40)
        lineTo(0f, 40f)
        // The inner edge meets the top and left sides at 22 units and the outer edge at 40, so the
        // band cuts off the corner.
        close()
    }

    // 2. 画笔配置
    private val ribbonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.novel_detail_red)
    }

    // 3. 文字画笔
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        // Measured in 40-unit space, so an 80-pixel view draws it twice as large.
        textSize = 12f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Saving here lets the scale and rotation below be undone together before returning.
        val saveCount = canvas.save()

        // 1. 缩放坐标系 (Scale to View Size)
        // 这一步生成的 Canvas 将使用 0..40 的坐标
        canvas.scale(width / 40f, height / 40f)

        // 2. 绘制绸带
        canvas.drawPath(ribbon, ribbonPaint)

        // 3. 绘制文字 "New"，沿条带方向旋转
        val cx = 16f
        // This point sits near the band's midline, which lies halfway between its edges along
        // x+y=31.
        val cy = 16f

        // Turning by -45 degrees makes the text run up-right, parallel to the band.
        canvas.rotate(-45f, cx, cy)

        // Vertical alignment trick for Canvas
        val fontMetrics = labelPaint.fontMetrics
        // Ascent is negative, so with ascent -11 and descent 3 the baseline is 16+4=20, centring
        // the glyphs on cy.
        val baseline = cy - (fontMetrics.descent + fontMetrics.ascent) / 2

        canvas.drawText("New", cx, baseline, labelPaint)

        // 4. 恢复坐标系
        canvas.restoreToCount(saveCount)
    }
}
