/*
 * Extension functions on AppCompatActivity that register the activity for version checks, paint
 * opaque system bars and shift views by window insets. The two inset helpers act only on API 35
 * and up: they capture the view's original margin, padding or height once, then install a listener
 * that on every inset pass adds the current inset to that captured base, so repeated passes never
 * stack. After installing the listener they request an inset pass. clearVersionCheck sets the
 * interceptor's activity back to null, undoing setupVersionCheck.
 */
@file:JvmName("ActivityExtensionsKt")

package com.melvidex.bilinovel.utlis

import android.os.Build
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Retrofit.VersionCheckInterceptor

import androidx.appcompat.app.AppCompatActivity

/**
 * Activity 版本检查的统一入口。
 *
 * setupVersionCheck：把当前 Activity 设置到 [VersionCheckInterceptor]，并在视图就绪后恢复未完成的安装。
 * clearVersionCheck：清除拦截器持有的当前 Activity 引用。
 */
internal fun AppCompatActivity.setupVersionCheck() {
    VersionCheckLog.d("setupVersionCheck: ${this.javaClass.simpleName}")
    // 将当前 Activity 设置到 VersionCheckInterceptor。
    VersionCheckInterceptor.setCurrentActivity(this)
    // Posted to the decor view so the pending install resumes after the current main-thread work,
    // once the view hierarchy is in place.
    window.decorView.post { VersionManager.resumePendingInstall(this) }
}

internal fun AppCompatActivity.clearVersionCheck() {
    VersionCheckLog.d("clearVersionCheck: ${this.javaClass.simpleName}")
    VersionCheckInterceptor.setCurrentActivity(null)
}

/**
 * 不透明系统栏：状态栏与导航栏分别使用作者页背景的起止颜色；图标明暗跟随当前日夜主题。
 */
internal fun AppCompatActivity.applyAuthorSystemBars() {
    // Light icons are used whenever the effective theme is not dark, and the same choice applies
    // to both bars.
    val lightBars = !ThemeUtils.isEffectiveDarkMode(this)
    applyOpaqueSystemBars(
        statusBarColor = ContextCompat.getColor(this, R.color.author_background_start),
        navigationBarColor = ContextCompat.getColor(this, R.color.author_background_end),
        lightStatusBar = lightBars,
        lightNavigationBar = lightBars
    )
}

internal fun AppCompatActivity.applyNavigationBarInsetToBottomMargin(
    bottomView: View,
    includeIme: Boolean = false,
) {
    // Below API 35 the view keeps its layout margin unchanged.
    if (Build.VERSION.SDK_INT < 35) return

    // Returns if the layout params carry no margins. The margin is captured once so each pass
    // starts from the original value, not the last adjusted one.
    val originalBottomMargin = (bottomView.layoutParams as? ViewGroup.MarginLayoutParams)
        ?.bottomMargin ?: return
    // With includeIme set, the keyboard height also counts, so the view moves above the open IME.
    val typeMask = (WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout()).let { types ->
        if (includeIme) types or WindowInsetsCompat.Type.ime() else types
    }

    ViewCompat.setOnApplyWindowInsetsListener(bottomView) { view, insets ->
        navigationBarInsetListener(typeMask, originalBottomMargin, view, insets)
    }
    ViewCompat.requestApplyInsets(bottomView)
}

internal fun AppCompatActivity.applyOpaqueSystemBars(
    statusBarColor: Int,
    navigationBarColor: Int = statusBarColor,
    lightStatusBar: Boolean = true,
    lightNavigationBar: Boolean = lightStatusBar
) {
    // Content is laid out inside the bars, so the colored bars show instead of content drawn
    // behind them.
    WindowCompat.setDecorFitsSystemWindows(window, true)
    window.statusBarColor = statusBarColor
    window.navigationBarColor = navigationBarColor
    @Suppress("DEPRECATION")
    run {
        // LAYOUT_STABLE is always set, and the light-icon flags are only added on request.
        var flags = if (lightStatusBar) {
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (lightNavigationBar) {
            flags = flags or android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        // Replaces the whole flag set, which clears any flags set earlier.
        window.decorView.systemUiVisibility = flags
    }
}

internal fun AppCompatActivity.applyStatusBarInsetToTopBar(topBar: View) {
    if (Build.VERSION.SDK_INT < 35) return

    // A height of MATCH_PARENT or WRAP_CONTENT is negative, so the listener then leaves the height
    // alone.
    val initialHeight = topBar.layoutParams.height
    val initialPaddingTop = topBar.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(topBar) { view, insets ->
        statusBarInsetListener(initialPaddingTop, initialHeight, view, insets)
    }
    ViewCompat.requestApplyInsets(topBar)
}

private fun statusBarInsetListener(
    initialValue: Int,
    extraValue: Int,
    view: View,
    insets: WindowInsetsCompat,
): WindowInsetsCompat {
    // Example: initial padding 8px, height 56px and a 24px inset give padding 32px and height
    // 80px.
    val statusBarInset = insets.getInsets(
        WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
    ).top
    view.setPadding(
        view.paddingLeft,
        initialValue + statusBarInset,
        view.paddingRight,
        view.paddingBottom
    )
    // 仅在原高度为固定值时（非 MATCH_PARENT / WRAP_CONTENT）加上状态栏高度
    if (extraValue >= 0) {
        view.updateLayoutParams<ViewGroup.LayoutParams> {
            height = extraValue + statusBarInset
        }
    }
    // The insets are returned unconsumed, so child views still receive them.
    return insets
}

private fun navigationBarInsetListener(
    typeMask: Int,
    initialValue: Int,
    view: View,
    insets: WindowInsetsCompat,
): WindowInsetsCompat {
    // Example: an original margin of 16px with a 48px navigation bar gives 64px.
    val navigationBarInset = insets.getInsets(typeMask).bottom
    view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        bottomMargin = initialValue + navigationBarInset
    }
    return insets
}
