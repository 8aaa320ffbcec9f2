/*
 * Tracks login state kept in the "user" preferences, where a non-empty token means logged in.
 * Codes 401 and 666 are mapped to logout decisions and messages. clearLoginState removes the
 * credentials, then clears per-user and app-wide caches.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.Intent

import androidx.core.content.edit

import com.melvidex.bilinovel.Bookshelf.BookshelfCache
import com.melvidex.bilinovel.LoginActivity
import com.melvidex.bilinovel.ads.AdsGate
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.chat.PrivateMessageLocalStore
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.message.MessageCenterCacheStore
import com.melvidex.bilinovel.message.MessageUnreadCenter

object TokenUtils {
    const val CODE_TOKEN_INVALID = 401
    const val CODE_ACCOUNT_BANNED = 666

    fun isLogin(context: Context): Boolean {
        return hasToken(context)
    }

    fun getLoggedInUid(context: Context): Long? {
        // The uid is read as an Int with -1 as the default. Only positive values become a Long, so
        // 0 or a missing uid gives null.
        return context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .getInt("uid", -1)
            .takeIf { it > 0 }
            ?.toLong()
    }

    fun shouldClearLoginState(code: Int?): Boolean {
        return code == CODE_TOKEN_INVALID || code == CODE_ACCOUNT_BANNED
    }

    fun authFailureMessage(code: Int?, message: String?): String {
        return when (code) {
            // A non-blank server message always wins; otherwise each code falls back to its own
            // default text.
            CODE_ACCOUNT_BANNED -> message?.takeIf { it.isNotBlank() } ?: "账号已被封禁，请联系管理员"
            CODE_TOKEN_INVALID -> message?.takeIf { it.isNotBlank() } ?: "登录状态已失效，请重新登录"
            else -> message?.takeIf { it.isNotBlank() } ?: "操作失败"
        }
    }

    fun clearLoginState(context: Context) {
        // The uid must be read before the keys are removed. Otherwise the per-owner caches below
        // could not be cleared.
        val uid = getLoggedInUid(context)
        context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .edit(commit = false) {
                remove("token")
                remove("uid")
                remove("groupid")
            }
        if (uid != null) {
            BookshelfCache.get(context).clearOwner(uid)
            PrivateMessageLocalStore.getInstance(context).clearOwner(uid)
            MessageCenterCacheStore.getInstance(context).clearOwner(uid)
        }
        NetworkRequestUtil.clearBrowseCache(context)
        MessageUnreadCenter.reset()
        CommunityFeedCacheStore.clearProtectedContent()
        AdsGate.clearUserEntitlements(context)
    }

    fun checkTokenAndPrompt(context: Context): Boolean {
        if (hasToken(context)) return true
        ToastUtils.showToast(context, "请先登录")
        val intent = Intent(context, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the
        // application context.
        context.startActivity(intent)
        return false
    }

    fun hasToken(context: Context): Boolean {
        val token = context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .getString("token", null)
        return !token.isNullOrEmpty()
    }
}
