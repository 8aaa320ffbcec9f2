package com.melvidex.bilinovel.utlis

import android.view.View
import android.widget.TextView

/**
 * 书友称号展示统一处理。
 */
object UserLevelUi {

    /**
     * 把 [name] + [level] 绑到 [nameView] / 可选 [levelView]（GONE → VISIBLE+文本）。
     * [level] 形如 "4 公测勇者" → 设 "公测勇者"；空 / "未知" / blank 隐藏 label。
     * [nameView] 永远会被设（默认 "书友"）。[levelView] 为 null 时只设 name。
     */
    fun bindNameWithLevel(
        nameView: TextView,
        levelView: TextView?,
        name: String?,
        level: String?,
    ) {
        nameView.text = name.orEmpty().ifBlank { "书友" }
        val title = honorTitle(level)
        // The name is bound before this return, so nameView is set even without levelView.
        if (levelView == null) return
        if (!title.isNullOrBlank()) {
            levelView.text = title
            levelView.visibility = View.VISIBLE
        } else {
            levelView.visibility = View.GONE
        }
    }

    /**
     * 从 "4 公测勇者" 中提取 "公测勇者"；不含空格时取整段。空 / "未知" / blank → 返回 null
     * （调用方应该把 label 设 GONE）。
     */
    fun honorTitle(level: String?): String? {
        val trimmed = level?.trim().orEmpty()
        if (trimmed.isEmpty() || trimmed == "未知") return null
        // Keeps the text after the first space, e.g. "4 公测勇者" gives "公测勇者"; so "3 未知" is hidden
        // too.
        val sp = trimmed.substringAfter(" ", trimmed)
        return sp.takeIf { it.isNotBlank() && it != "未知" }
    }
}
