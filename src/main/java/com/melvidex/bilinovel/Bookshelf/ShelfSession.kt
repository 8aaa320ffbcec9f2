/*
 * Builds a session from the token in the private "user" preferences, or returns null when that
 * token is absent or blank; uid may still be null.
 */
package com.melvidex.bilinovel.Bookshelf

import android.content.Context

import com.melvidex.bilinovel.utlis.TokenUtils

data class ShelfSession(
    val uid: Long?,
    val token: String
) {
    // 不输出 token
    override fun toString(): String = "ShelfSession(uid=$uid)"

    companion object {
        fun current(context: Context): ShelfSession? {
            // The method exits before reading the uid when there is no usable token.
            val token = context.getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("token", null)
                ?.takeIf(String::isNotBlank)
                ?: return null
            return ShelfSession(
                uid = TokenUtils.getLoggedInUid(context),
                token = token
            )
        }
    }
}
