/*
 * Decides whether the current user may enter the author zone, using a group id cached in the
 * "user" shared preferences. cacheGroupId writes the id, storing -1 for null, and getCachedGroupId
 * reads it back as null when negative. canAccessAuthorZone accepts only the three listed ids.
 * checkAuthorZoneAccess checks the token first, then the group, and shows a toast when the group
 * is refused.
 */
package com.melvidex.bilinovel.author

import android.content.Context
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils

/**
 * 作者专区入口判定：缓存的 `user.groupid` 为 5、1、6 时可进入作者专区。
 * 缓存通过 [cacheGroupId] 写入。
 */
object AuthorAccess {

    /** 普通作者 */
    const val AUTHOR_GROUP_ID = 5
    /** 管理员 */
    const val ADMIN_GROUP_ID = 1
    /** 专栏作者 */
    const val COLUMN_WRITER_GROUP_ID = 6

    fun getCachedGroupId(context: Context): Int? {
        val v = context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .getInt("groupid", -1)
        // Negative values, such as the -1 default for a missing key or a cached null, become null,
        // which isColumnWriter rejects.
        return if (v >= 0) v else null
    }

    fun isColumnWriter(groupId: Int?): Boolean =
        groupId == AUTHOR_GROUP_ID ||
            groupId == ADMIN_GROUP_ID ||
            groupId == COLUMN_WRITER_GROUP_ID

    fun canAccessAuthorZone(context: Context): Boolean =
        isColumnWriter(getCachedGroupId(context))

    /** 未带 token 拦截、无权限 toast */
    fun checkAuthorZoneAccess(context: Context): Boolean {
        // When the token check fails, the group check and its toast are skipped entirely.
        if (!TokenUtils.checkTokenAndPrompt(context)) return false
        if (!canAccessAuthorZone(context)) {
            ToastUtils.showToast(
                context, "仅作者、用爱发电用户或管理员可使用作者专区"
            )
            return false
        }
        return true
    }

    /** 缓存用户组 id，为 null 时写入 -1 */
    fun cacheGroupId(context: Context, groupId: Int?) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .edit()
            .putInt("groupid", groupId ?: -1)
            .apply()
    }
}
