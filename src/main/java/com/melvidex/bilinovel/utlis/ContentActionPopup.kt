/*
 * Builds and shows a modal ListPopupWindow anchored to a view, listing text actions whose labels
 * set both text and color. show sizes the popup to its widest label and supplies a BaseAdapter
 * that reuses AppCompatTextView rows. A click dismisses the popup before running that row's
 * callback. The popup is tied to the first LifecycleOwner found along the anchor context's wrapper
 * chain, so it is dismissed when that owner is destroyed and the observer is removed on any
 * dismiss.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.PopupWindow

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.melvidex.bilinovel.R

/**
 * 内容操作菜单：紧贴锚点弹出的下拉列表，"删除"项以红色显示。
 */
object ContentActionPopup {

    /**
     * 显示菜单；每项为（文案, 点击回调）。anchor 须已挂载且可见、actions 不能为空，否则返回 null。
     * 宿主 [LifecycleOwner] 销毁时弹窗自动关闭。
     */
    fun show(anchor: View, actions: List<Pair<String, (() -> Unit)?>>): ListPopupWindow? {
        if (!anchor.isAttachedToWindow || !anchor.isShown || actions.isEmpty()) return null
        val context = anchor.context
        val density = context.resources.displayMetrics.density
        // Rounds to nearest pixel, e.g. 48dp at density 2.75 gives 132.5 + 0.5 → 133.
        fun dp(value: Int): Int = (value * density + 0.5f).toInt()
        val itemHeight = dp(48)
        val sidePadding = dp(16)

        // 按 16sp 下最宽的菜单项定宽：文字宽度加 32dp，至少 112dp，最多屏宽减 32dp
        val paint = Paint().apply { textSize = 16f * context.resources.displayMetrics.scaledDensity }
        // maxOf would throw on an empty list; the isEmpty check above rules that out.
        val textWidth = actions.maxOf { paint.measureText(it.first) }.toInt()
        val popupWidth = maxOf(textWidth + dp(32), dp(112))
            .coerceAtMost(context.resources.displayMetrics.widthPixels - dp(32))

        val popup = ListPopupWindow(context)
        popup.setAnchorView(anchor)
        popup.setModal(true)
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED)
        popup.setDropDownGravity(Gravity.END)
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_content_action_popup))
        popup.setContentWidth(popupWidth)
        popup.setAdapter(object : BaseAdapter() {
            override fun getCount(): Int = actions.size
            override fun getItem(position: Int): Pair<String, (() -> Unit)?> = actions[position]
            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row may have been "删除", so text and color are reset on every bind.
                val view = convertView as? AppCompatTextView ?: AppCompatTextView(context, null).apply {
                    layoutParams = AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, itemHeight,
                    )
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(sidePadding, 0, sidePadding, 0)
                    textSize = 16f
                }
                view.text = actions[position].first
                // Only a label that exactly equals "删除" is drawn red.
                val color = when (actions[position].first) {
                    "删除" -> R.color.review_action_red
                    else -> R.color.review_ink
                }
                view.setTextColor(ContextCompat.getColor(context, color))
                return view
            }
        })
        popup.setOnItemClickListener { _, _, position, _ ->
            popup.dismiss()
            // getOrNull and the nullable callback mean a row without an action only closes the
            // popup.
            actions.getOrNull(position)?.second?.invoke()
        }
        // 沿 ContextWrapper 链向下查找第一个 LifecycleOwner
        val anchorOwner = generateSequence<Context>(context) { wrapped ->
            (wrapped as? ContextWrapper)?.baseContext?.takeIf { it !== wrapped }
        }.filterIsInstance<LifecycleOwner>().firstOrNull()
        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                popup.dismiss()
            }
        }
        anchorOwner?.lifecycle?.addObserver(observer)
        // Also runs after the onDestroy dismiss, so the owner keeps no observer once the popup
        // closes.
        popup.setOnDismissListener { anchorOwner?.lifecycle?.removeObserver(observer) }
        popup.show()
        return popup
    }

}
