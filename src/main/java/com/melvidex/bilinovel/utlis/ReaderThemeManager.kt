/*
 * Keeps reader color themes in the "settings" SharedPreferences: four fixed built-ins plus up to
 * five custom themes, stored together as one JSON array string. Every read of custom themes parses
 * that string again, and every change rewrites it whole, so there is no in-memory copy to keep in
 * sync. applyTheme copies a theme's colors and background into the separate reader setting keys
 * and records its id as active, while add and update only record the id. Deleting the active
 * custom theme falls back to applying the first built-in.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * 阅读主题管理器：内置 4 套 + 自定义（最多 5 套）的添加/更新/删除/应用。
 */
object ReaderThemeManager {

    private const val PREFS_NAME = "settings"
    private const val KEY_CUSTOM_THEMES = "reader_custom_themes"
    private const val KEY_ACTIVE_THEME_ID = "reader_active_theme_id"

    /**
     * The cap is enforced twice: addCustomTheme refuses a sixth theme, and saveCustomThemes drops
     * anything past the fifth entry.
     */
    const val MAX_CUSTOM_THEMES = 5

    /**
     * Built-in and newly created themes store these zeros in the typography fields; applyTheme
     * copies only colors and background into settings.
     */
    private const val TYPOGRAPHY_UNUSED_FONT_SIZE = 0f
    private const val TYPOGRAPHY_UNUSED_SPACING_DP = 0

    /** 内置主题预设（不可删除） */
    val builtInThemes: List<ReaderTheme> = listOf(
        ReaderTheme(
            id = "builtin_eye",
            name = "护眼",
            isBuiltIn = true,
            fontSize = TYPOGRAPHY_UNUSED_FONT_SIZE,
            lineSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            paragraphSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            textColor = Color.parseColor("#2F2A22"),
            backgroundType = BackgroundType.COLOR,
            backgroundColor = "#F5F5DC"
        ),
        ReaderTheme(
            id = "builtin_night",
            name = "夜间",
            isBuiltIn = true,
            fontSize = TYPOGRAPHY_UNUSED_FONT_SIZE,
            lineSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            paragraphSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            textColor = Color.parseColor("#CCC6BC"),
            backgroundType = BackgroundType.COLOR,
            backgroundColor = "#121212"
        ),
        ReaderTheme(
            id = "builtin_paper",
            name = "纸书",
            isBuiltIn = true,
            fontSize = TYPOGRAPHY_UNUSED_FONT_SIZE,
            lineSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            paragraphSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            textColor = Color.parseColor("#4B3826"),
            backgroundType = BackgroundType.COLOR,
            backgroundColor = "#F4ECD8"
        ),
        ReaderTheme(
            id = "builtin_clear",
            name = "清爽",
            isBuiltIn = true,
            fontSize = TYPOGRAPHY_UNUSED_FONT_SIZE,
            lineSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            paragraphSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            textColor = Color.parseColor("#263238"),
            backgroundType = BackgroundType.COLOR,
            backgroundColor = "#EAF4F8"
        )
    )

    /** 获取全部主题（内置 + 自定义） */
    fun allThemes(context: Context): List<ReaderTheme> {
        // Built-ins come first, so find in currentThemeName picks a built-in if a custom theme
        // ever reuses one of its ids; the order of builtInThemes also matters because
        // deleteCustomTheme falls back to its first entry, builtin_eye.
        return builtInThemes + customThemes(context)
    }

    /** 获取自定义主题 */
    fun customThemes(context: Context): List<ReaderTheme> {
        // A missing key reads as "[]"; orEmpty turns a null into an empty string, which fails to
        // parse and ends in the empty list.
        val json = prefs(context).getString(KEY_CUSTOM_THEMES, "[]").orEmpty()
        // Any parse failure, such as malformed text, returns an empty list instead of throwing, so
        // callers like addCustomTheme then see zero themes.
        return runCatching {
            val array = JSONArray(json)
            val list = mutableListOf<ReaderTheme>()
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped, and the remaining themes are
                // kept.
                val obj = array.optJSONObject(i) ?: continue
                list += toReaderTheme(obj)
            }
            list
        }.getOrDefault(emptyList())
    }

    /** 获取当前使用的主题 ID */
    fun activeThemeId(context: Context): String? = prefs(context).getString(KEY_ACTIVE_THEME_ID, null)

    /** 添加自定义主题 */
    fun addCustomTheme(context: Context, theme: ReaderTheme): Boolean {
        val current = customThemes(context).toMutableList()
        if (current.size >= MAX_CUSTOM_THEMES) return false
        // The stored copy is forced to custom and its mask alpha reset to 0, whatever the caller
        // passed.
        current += theme.copy(isBuiltIn = false, imageMaskAlpha = DEFAULT_IMAGE_MASK_ALPHA)
        saveCustomThemes(context, current)
        // Only records the theme as active; the reader setting keys are not rewritten here, so a
        // caller that needs the look shown must also call applyTheme.
        prefs(context).edit().putString(KEY_ACTIVE_THEME_ID, theme.id).apply()
        return true
    }

    /** 更新自定义主题 */
    fun updateCustomTheme(context: Context, theme: ReaderTheme): Boolean {
        val current = customThemes(context).toMutableList()
        // Matches by id among custom themes only, so a built-in id gives -1 and the method returns
        // false.
        val index = current.indexOfFirst { it.id == theme.id }
        if (index < 0) return false
        current[index] = theme.copy(isBuiltIn = false, imageMaskAlpha = DEFAULT_IMAGE_MASK_ALPHA)
        saveCustomThemes(context, current)
        prefs(context).edit().putString(KEY_ACTIVE_THEME_ID, theme.id).apply()
        return true
    }

    /** 删除自定义主题 */
    fun deleteCustomTheme(context: Context, themeId: String) {
        // Read before saving, because the active id decides whether the fallback runs.
        val deletingActive = activeThemeId(context) == themeId
        // An unknown id leaves the list unchanged, but it is still rewritten.
        val filtered = customThemes(context).filterNot { it.id == themeId }
        saveCustomThemes(context, filtered)
        if (deletingActive) {
            // 回退到默认内置主题
            applyTheme(context, builtInThemes.first())
        }
    }

    /** 应用主题到当前阅读设置 */
    fun applyTheme(context: Context, theme: ReaderTheme) {
        // All writes go into one editor and land together on apply(), which updates memory at once
        // and saves to disk in the background.
        prefs(context).edit().apply {
            putInt("font_color", theme.textColor)
            putString(
                "background_type",
                if (theme.backgroundType == BackgroundType.IMAGE) "image" else "color"
            )
            putString("background_color", theme.backgroundColor)
            // The mask alpha key is always cleared, so a theme never leaves an earlier mask value
            // in place.
            remove(KEY_BACKGROUND_IMAGE_MASK_ALPHA)

            // An IMAGE theme with a blank path still writes background_type "image" but removes
            // the stored image path.
            if (theme.backgroundType == BackgroundType.IMAGE && !theme.backgroundImagePath.isNullOrBlank()) {
                putString("background_image_path", theme.backgroundImagePath)
            } else {
                remove("background_image_path")
            }

            putString(KEY_ACTIVE_THEME_ID, theme.id)
            // Marks the settings as user-customized in the same commit as the theme values.
            putBoolean("reader_customized", true)
            apply()
        }
    }

    /** 清空当前主题选中 */
    fun clearActiveTheme(context: Context) {
        // After this, currentThemeName reports "未保存" until another theme is applied or saved.
        prefs(context).edit().remove(KEY_ACTIVE_THEME_ID).apply()
    }

    /** 从当前设置创建主题 */
    fun createThemeFromCurrent(
        name: String,
        textColor: Int,
        backgroundType: BackgroundType,
        backgroundColor: String,
        backgroundImagePath: String?
    ): ReaderTheme {
        // The id is the current millisecond time with a custom_ prefix, which keeps it apart from
        // the builtin_ ids; the image path is dropped unless the type is IMAGE.
        return ReaderTheme(
            id = "custom_${System.currentTimeMillis()}",
            name = name,
            isBuiltIn = false,
            fontSize = TYPOGRAPHY_UNUSED_FONT_SIZE,
            lineSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            paragraphSpacingDp = TYPOGRAPHY_UNUSED_SPACING_DP,
            textColor = textColor,
            backgroundType = backgroundType,
            backgroundColor = backgroundColor,
            backgroundImagePath = if (backgroundType == BackgroundType.IMAGE) backgroundImagePath else null,
            imageMaskAlpha = DEFAULT_IMAGE_MASK_ALPHA
        )
    }

    /** 获取当前主题名称 */
    fun currentThemeName(context: Context): String {
        val id = activeThemeId(context)
        // With no active id saved, or an id no longer in the list, nothing matches and the
        // fallback name is returned.
        val theme = allThemes(context).find { it.id == id }
        return theme?.name ?: "未保存"
    }

    private fun saveCustomThemes(context: Context, themes: List<ReaderTheme>) {
        val array = JSONArray()
        // take truncates silently, so a list of seven keeps its first five.
        themes.take(MAX_CUSTOM_THEMES).forEach { array.put(toJson(it)) }
        prefs(context).edit().putString(KEY_CUSTOM_THEMES, array.toString()).apply()
    }

    private fun toJson(theme: ReaderTheme): JSONObject {
        return JSONObject().apply {
            put("id", theme.id)
            put("name", theme.name)
            put("fontSize", theme.fontSize)
            put("lineSpacingDp", theme.lineSpacingDp)
            put("paragraphSpacingDp", theme.paragraphSpacingDp)
            put("textColor", theme.textColor)
            put("backgroundType", if (theme.backgroundType == BackgroundType.IMAGE) "image" else "color")
            put("backgroundColor", theme.backgroundColor)
            // A null path leaves no usable value, and toReaderTheme turns a missing or blank path
            // back into null.
            put("backgroundImagePath", theme.backgroundImagePath)
            put("imageMaskAlpha", theme.imageMaskAlpha)
        }
    }

    /**
     * Missing fields fall back to fixed defaults: for example, no fontSize reads as 20.0 and
     * becomes 20f, and no backgroundType becomes COLOR. isBuiltIn is always false here.
     */
    private fun toReaderTheme(json: JSONObject): ReaderTheme {
        return ReaderTheme(
            id = json.optString("id"),
            name = json.optString("name", "自定义"),
            isBuiltIn = false,
            fontSize = json.optDouble("fontSize", 20.0).toFloat(),
            lineSpacingDp = json.optInt("lineSpacingDp", 8),
            paragraphSpacingDp = json.optInt("paragraphSpacingDp", 8),
            textColor = json.optInt("textColor", Color.parseColor("#2F2A22")),
            backgroundType = if (json.optString("backgroundType") == "image") BackgroundType.IMAGE else BackgroundType.COLOR,
            backgroundColor = json.optString("backgroundColor", "#F5F5DC"),
            backgroundImagePath = json.optString("backgroundImagePath").ifBlank { null },
            imageMaskAlpha = json.optInt("imageMaskAlpha", DEFAULT_IMAGE_MASK_ALPHA)
        )
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * applyTheme clears this key; add, update and create all store 0 as the mask alpha.
     */
    const val KEY_BACKGROUND_IMAGE_MASK_ALPHA = "background_image_mask_alpha"
    const val DEFAULT_IMAGE_MASK_ALPHA = 0
}
