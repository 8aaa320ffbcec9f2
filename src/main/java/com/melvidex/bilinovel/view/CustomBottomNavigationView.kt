/*
 * Bottom navigation bar drawn with a transparent background, no elevation and no active indicator,
 * and with one checked/unchecked colour list shared by icons and labels. The view can replace the
 * icon of the menu_user item with a round avatar image. setUserAvatar stores the avatar
 * parameters, and bindAvatar applies them both right away and after every layout pass, so the
 * avatar still lands once the item views exist or after they are rebuilt. The avatar ImageView is
 * reused while it still sits in the same icon container, and displayedAvatar prevents reloading an
 * image that is already shown. Window insets are passed through without being handled.
 */
package com.melvidex.bilinovel.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.loadUserAvatar

/**
 * A custom bottom navigation view that disables item horizontal translation
 * to ensure the icon remains in its original position when selected.
 *
 * 首页底栏的"我的"菜单项支持替换为用户头像, 详见 [setUserAvatar].
 */
class CustomBottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BottomNavigationView(context, attrs, defStyleAttr) {

    /**
     * Converts dp to pixels. For example, 6.5dp at density 3.0 gives 19.5, which toInt truncates
     * to 19 px.
     */
    private val density = resources.displayMetrics.density

    /** 当前交给底栏展示的头像参数. */
    private var avatar: Avatar? = null

    /** 实际显示的头像 View, 复用以避免每次重新创建; 仅在 [avatar] 非空时显示. */
    private var avatarView: ImageView? = null

    /** 上一次渲染时的头像参数, 与 [avatar] 一致则不重复刷新图像. */
    private var displayedAvatar: Avatar? = null

    init {
        // 始终显示标签
        setLabelVisibilityMode(1)
        // Disable the translation animation when an item is selected
        isItemHorizontalTranslationEnabled = false
        setItemActiveIndicatorEnabled(false)
        // 背景透明, 不绘制系统底栏。
        setBackgroundColor(Color.TRANSPARENT)
        setElevation(0f)
        val selectedTextColor = ContextCompat.getColor(context, R.color.detail_glass_read_text)
        val normalTextColor = ContextCompat.getColor(context, R.color.book_detail_action_ink)
        // Colour states are matched in order: a checked item takes the first colour, and the empty
        // state set matches every other item.
        val navTextColor = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(selectedTextColor, normalTextColor)
        )
        itemIconTintList = navTextColor
        itemTextColor = navTextColor
        setItemTextAppearanceActive(R.style.HomeGlassNavTextAppearance)
        setItemTextAppearanceInactive(R.style.HomeGlassNavTextAppearance)
        setItemPaddingTop((6.5f * density).toInt())
        setItemPaddingBottom((6.5f * density).toInt())
        itemRippleColor = null
        setItemBackgroundResource(R.drawable.bg_home_glass_nav_item)
        // This listener is used in place of the view's own inset handling, so the bar adds no
        // inset padding itself.
        ViewCompat.setOnApplyWindowInsetsListener(this, ::passThroughInsets)
    }

    /**
     * 设置"我的"菜单位置展示的头像. uid 为 null 或不大于 0 时恢复显示原本的"我的"图标.
     */
    fun setUserAvatar(uid: Long?, version: Int? = null, url: String? = null) {
        // A null, zero or negative uid gives a null avatar. For example, setUserAvatar(0) brings
        // back the normal icon.
        avatar = uid?.takeIf { it > 0L }?.let {
            Avatar(uid = it, version = version, url = url)
        }
        bindAvatar()
    }

    /** 把 [avatar] 应用到"我的"菜单项; 由 [setUserAvatar] 与 onLayout 触发. */
    private fun bindAvatar() {
        // Before the menu item views are built, any of these lookups can fail and the method
        // returns quietly; the next onLayout tries again.
        val menuView = findViewById<ViewGroup>(R.id.menu_user) ?: return
        val icon = menuView.findViewById<ImageView>(R.id.navigation_bar_item_icon_view)
            ?: return
        val iconContainer = icon.parent as? FrameLayout ?: return
        val currentAvatar = avatar
        // 有头像时把图标容器上移 2dp.
        iconContainer.translationY = if (currentAvatar != null) -2f * density else 0f

        // The image is cleared only if something was displayed before, so repeated layouts without
        // an avatar only hide the view.
        if (currentAvatar == null) {
            icon.visibility = View.VISIBLE
            if (displayedAvatar != null) {
                avatarView?.let { it.loadUserAvatar(null) }
            }
            avatarView?.visibility = View.GONE
            displayedAvatar = null
            return
        }

        // The cached view is reused only while it is still a child of this container. If the item
        // views were rebuilt, a new ImageView is created and displayedAvatar is reset, which
        // forces a fresh load.
        val view = (avatarView?.takeIf { it.parent === iconContainer }) ?: ImageView(context).apply {
            id = R.id.homeNavigationAvatar
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            clipToOutline = true
            // 圆形轮廓, 配合 clipToOutline 把头像裁成圆形.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            // 24dp square; at density 3.0 this is 72 px.
            val size = (24 * density).toInt()
            iconContainer.addView(
                // 头像居中放在图标容器内.
                this,
                FrameLayout.LayoutParams(size, size, Gravity.CENTER)
            )
            avatarView = this
            displayedAvatar = null
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the centred avatar
        // and the label keep their positions.
        icon.visibility = View.INVISIBLE
        view.visibility = View.VISIBLE
        // Data-class equality compares uid, version and url. The same uid with version 3 changed
        // to 4 reloads the image, while an identical triple skips the load.
        if (currentAvatar != displayedAvatar) {
            view.loadUserAvatar(currentAvatar.uid, currentAvatar.version, currentAvatar.url)
            displayedAvatar = currentAvatar
        }
    }

    /**
     * Runs on every layout pass; a repeat call only resets visibility and translation unless the
     * avatar or its container has changed.
     */
    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // 每次布局后重新绑定头像.
        bindAvatar()
    }

    /** 头像参数: 用户 id、头像版本与地址. */
    data class Avatar(
        val uid: Long,
        val version: Int?,
        val url: String?
    )

    private companion object {
        /** 把 insets 原样返回, 底栏自身不处理 insets. */
        @JvmStatic
        fun passThroughInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets

    }
}
