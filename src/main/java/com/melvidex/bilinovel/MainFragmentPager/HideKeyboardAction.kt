/*
 * Wraps the activity as a no-argument function that calls its hideKeyboard each time it is
 * invoked.
 */
package com.melvidex.bilinovel.MainFragmentPager

/**
 * 隐藏软键盘动作类,在 initViews 中使用
 */
internal class HideKeyboardAction(private val activity: CirclePostDetailActivity) : () -> Unit {
    override fun invoke() = activity.hideKeyboard()
}
