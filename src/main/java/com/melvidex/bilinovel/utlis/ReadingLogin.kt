/*
 * Two redirects to LoginActivity: one when a read call failed with a 401 ReadApiError, and one
 * when a guest opens a book whose rGroup is 1.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.melvidex.bilinovel.LoginActivity
import com.melvidex.bilinovel.novelcache.ReadApiError

/**
 * 读取接口返回 401 时跳转登录页并关闭当前页面。
 */
fun Activity.redirectForReadLogin(failure: Throwable): Boolean {
    if (failure !is ReadApiError || failure.code != 401) return false
    if (!isFinishing && !isDestroyed) {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
    // Returns true for any 401, even when the activity is already finishing, so callers treat the
    // failure as handled.
    return true
}

fun Context.redirectGuestBook(rGroup: Int?): Boolean {
    if (rGroup != 1 || TokenUtils.isLogin(this)) {
        return false
    }
    // 沿 ContextWrapper 链查找所在的 Activity
    val activity = generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
    val intent = Intent(this, LoginActivity::class.java)
    // Starting an activity from a non-Activity context needs the new-task flag.
    if (activity == null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    (activity ?: this).startActivity(intent)
    return true
}
