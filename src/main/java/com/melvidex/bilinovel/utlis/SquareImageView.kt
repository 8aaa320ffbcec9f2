/*
 * An image view that always measures as a square whose side follows the width spec, and that clips
 * its content to a rounded rectangle. The outline provider works out the corner radius in pixels
 * from the display density each time the outline is requested.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

class SquareImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // 这会启用 View 的轮廓功能，相当于标记画布可以被裁剪
        clipToOutline = true

        // 设置轮廓提供者，告诉系统如何圆角
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The dp value is turned into pixels, so at density 2.75 the radius is 8 × 2.75 =
                // 22 px.
                val radius = this@SquareImageView.resources.displayMetrics.density *
                        CORNER_RADIUS_DP

                // 计算绘制区域坐标 (左,上,右,下)
                outline.setRoundRect(
                    0, 0, view.width, view.height,
                    radius
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec is passed as the height spec too, so the height matches the width
        // whatever the layout asks for.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    companion object {
        // 可按需调整圆角大小
        private const val CORNER_RADIUS_DP = 8
    }
}
