/*
 * Shows messages as toasts and keeps one currentToast slot, so each new message cancels the
 * previous one. showToast re-posts itself to the main looper when called from another thread, then
 * passes the text through ChineseConverter. When the process is not in the foreground it shows a
 * plain system toast. Otherwise it builds a rounded icon-and-text pill whose colours follow the
 * context's night mode, with sizes taken from the dp constants and scaled by screen density.
 */
package com.melvidex.bilinovel.utlis

import android.app.ActivityManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.core.graphics.toColorInt

import com.melvidex.bilinovel.R

import kotlin.math.roundToInt

/**
 * Toast 工具类，封装 Toast 显示逻辑。
 * 支持单例 Toast 管理、繁简转换和主线程安全。
 */
object ToastUtils {
    @DrawableRes
    private val ICON_RES_ID: Int = R.mipmap.ic_launcher

    private const val TOP_OFFSET_DP = 24
    private const val HORIZONTAL_PADDING_DP = 16
    private const val VERTICAL_PADDING_DP = 12
    private const val MARGIN_END_DP = 12
    private const val ICON_SIZE_DP = 24
    private const val CORNER_RADIUS_DP = 28
    private const val ELEVATION_DP = 5

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last toast only so the next call can cancel it. It is read and written on the main
     * thread, because showToast moves there first.
     */
    private var currentToast: Toast? = null

    /**
     * 显示 Toast 消息，自动处理主线程调度和繁简转换。
     * @param context 上下文
     * @param message 要显示的消息内容
     * @param duration 消息显示时长（Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG）
     */
    fun showToast(context: Context, message: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()
        if (!isMainThread) {
            // The same arguments are replayed on the main thread, where every check below runs
            // again.
            mainHandler.post { showToast(context, message, duration) }
            return
        }
        // The cancel happens before the blank check, so a blank message still dismisses whatever
        // toast is showing and then displays nothing.
        currentToast?.cancel()
        val convertedMessage = ChineseConverter.convert(message).toString()
        if (convertedMessage.isBlank()) {
            return
        }
        val applicationContext = context.applicationContext
        val runningProcessInfo = ActivityManager.RunningAppProcessInfo()
        android.app.ActivityManager.getMyMemoryState(runningProcessInfo)
        // Any importance above 100 is treated as background and gets a plain system toast instead
        // of the custom layout.
        val isBackground = runningProcessInfo.importance > 100
        if (isBackground) {
            val systemToast = Toast.makeText(applicationContext, convertedMessage, duration)
            systemToast.show()
            currentToast = systemToast
            return
        }
        val density = context.resources.displayMetrics.density
        val isDarkMode = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        val container = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(density, 48)
            setPadding(
                dp(density, HORIZONTAL_PADDING_DP),
                dp(density, VERTICAL_PADDING_DP),
                dp(density, HORIZONTAL_PADDING_DP),
                dp(density, VERTICAL_PADDING_DP)
            )
            background = GradientDrawable().apply {
                // dp rounds to the nearest pixel. At density 2.0 the 28 dp radius is 56 px, and at
                // density 1.5 the 5 dp elevation is 7.5, which rounds to 8 px.
                cornerRadius = dp(density, CORNER_RADIUS_DP).toFloat()
                setColor(
                    if (isDarkMode) {
                        "#E6333333".toColorInt()
                    } else {
                        "#B3000000".toColorInt()
                    }
                )
                if (isDarkMode) {
                    setStroke(dp(density, 1), "#26FFFFFF".toColorInt())
                }
            }
            elevation = dp(density, ELEVATION_DP).toFloat()
        }
        val icon = ImageView(applicationContext).apply {
            setImageResource(ICON_RES_ID)
            // The icon is decorative, so accessibility services skip it and read only the text.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        container.addView(
            icon,
            LinearLayout.LayoutParams(
                dp(density, ICON_SIZE_DP),
                dp(density, ICON_SIZE_DP)
            ).apply {
                marginEnd = dp(density, MARGIN_END_DP)
            }
        )
        val textView = TextView(applicationContext).apply {
            text = convertedMessage
            textSize = 14f
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
            // Text width is capped at screen width minus 116 dp, but never below 80 dp. At density
            // 2.0 on a 1080 px screen the cap is 1080 - 232 = 848 px.
            val availableWidth = context.resources.displayMetrics.widthPixels - dp(density, 116)
            maxWidth = maxOf(availableWidth, dp(density, 80))
            setTextColor((if (isDarkMode) {
                "#F2F2F2"
            } else {
                "#FFFFFF"
            }).toColorInt())
        }
        container.addView(textView)
        val toast = Toast(applicationContext).apply {
            this.duration = duration
            this.view = container
            // The toast sits at the top centre, 24 dp below the top edge.
            this.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, dp(density, TOP_OFFSET_DP))
        }
        currentToast = toast
        toast.show()
    }

    /**
     * dp 转换为 px 的辅助方法。
     */
    private fun dp(density: Float, value: Int): Int {
        return (density * value).roundToInt()
    }
}
