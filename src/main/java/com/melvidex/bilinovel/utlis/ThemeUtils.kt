/*
 * Stores the theme choice and reader appearance overrides in the "settings" preferences, and
 * pushes the resulting night mode to AppCompatDelegate. Light, dark and follow-system are stored
 * values, but CUSTOM is never stored as a mode. It is derived from the reader flag or from any
 * stored font colour, background colour or image value. Picking LIGHT, DARK or SYSTEM first wipes
 * those reader values.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit

object ThemeUtils {
    private const val PREFS_NAME = "settings"
    const val KEY_THEME_MODE = "theme_mode"
    const val KEY_FOLLOW_SYSTEM = "follow_system"
    const val KEY_READER_CUSTOMIZED = "reader_customized"

    const val DEFAULT_THEME_MODE = "light"
    const val DEFAULT_FOLLOW_SYSTEM = false

    const val KEY_READER_FONT_COLOR = "font_color"
    const val KEY_BACKGROUND_TYPE = "background_type"
    const val KEY_BACKGROUND_COLOR = "background_color"
    const val KEY_BACKGROUND_IMAGE_PATH = "background_image_path"

    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getThemeMode(context: Context): ThemeMode {
        val prefs = getPrefs(context)
        // Follow-system wins over the stored mode. Any stored string other than "dark", including
        // a missing one, reads as LIGHT, so this never returns CUSTOM.
        return when {
            prefs.getBoolean(KEY_FOLLOW_SYSTEM, DEFAULT_FOLLOW_SYSTEM) -> ThemeMode.SYSTEM
            prefs.getString(KEY_THEME_MODE, DEFAULT_THEME_MODE) == "dark" -> ThemeMode.DARK
            else -> ThemeMode.LIGHT
        }
    }

    fun setThemeMode(context: Context, mode: ThemeMode) {
        val prefs = getPrefs(context)
        when (mode) {
            ThemeMode.LIGHT -> {
                clearReaderCustomization(context)
                prefs.edit {
                    putString(KEY_THEME_MODE, "light")
                    putBoolean(KEY_FOLLOW_SYSTEM, false)
                }
                applySavedTheme(context)
            }

            ThemeMode.DARK -> {
                clearReaderCustomization(context)
                prefs.edit {
                    putString(KEY_THEME_MODE, "dark")
                    putBoolean(KEY_FOLLOW_SYSTEM, false)
                }
                applySavedTheme(context)
            }

            ThemeMode.SYSTEM -> {
                clearReaderCustomization(context)
                prefs.edit {
                    // Only the follow flag is written here, and theme_mode keeps whatever light or
                    // dark value it held before.
                    putBoolean(KEY_FOLLOW_SYSTEM, true)
                }
                applySavedTheme(context)
            }

            ThemeMode.CUSTOM -> {
                // CUSTOM only sets the flag. It neither clears reader values nor changes the
                // applied night mode.
                markReaderCustomized(context)
            }
        }
    }

    fun applySavedTheme(context: Context) {
        val mode = toNightMode(getThemeMode(context))
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun toNightMode(mode: ThemeMode): Int {
        return when (mode) {
            ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            else -> AppCompatDelegate.MODE_NIGHT_NO
        }
    }

    fun getSettingsThemeMode(context: Context): ThemeMode {
        // Settings show CUSTOM whenever reader customization is present, whatever the stored
        // light, dark or system choice is.
        return if (isReaderCustomized(context)) ThemeMode.CUSTOM else getThemeMode(context)
    }

    fun isReaderCustomized(context: Context): Boolean {
        // Either the stored flag or any surviving custom value counts, so a false flag does not
        // hide values that still exist.
        return getPrefs(context).getBoolean(KEY_READER_CUSTOMIZED, false) || hasReaderCustomValues(context)
    }

    fun markReaderCustomized(context: Context) {
        getPrefs(context).edit { putBoolean(KEY_READER_CUSTOMIZED, true) }
    }

    fun clearReaderCustomization(context: Context) {
        // Removes the background image, every reader colour and background key (including the mask
        // alpha key) and the active reader theme, then resets the flag to false.
        BackgroundUtils.deleteOldBackgroundImage(context)
        getPrefs(context).edit {
            putBoolean(KEY_READER_CUSTOMIZED, false)
            remove(KEY_READER_FONT_COLOR)
            remove(KEY_BACKGROUND_TYPE)
            remove(KEY_BACKGROUND_COLOR)
            remove(KEY_BACKGROUND_IMAGE_PATH)
            remove("background_image_mask_alpha")
        }
        ReaderThemeManager.clearActiveTheme(context)
    }

    fun syncReaderCustomization(context: Context) {
        // Recomputes the flag from the values actually stored, so it drops back to false once
        // every custom value is gone.
        getPrefs(context).edit { putBoolean(KEY_READER_CUSTOMIZED, hasReaderCustomValues(context)) }
    }

    fun isEffectiveDarkMode(context: Context): Boolean {
        return when (getThemeMode(context)) {
            ThemeMode.DARK -> true
            ThemeMode.SYSTEM -> isSystemDarkMode(context)
            // getThemeMode cannot return CUSTOM; it is listed only to keep the when exhaustive.
            ThemeMode.LIGHT, ThemeMode.CUSTOM -> false
        }
    }

    private fun hasReaderCustomValues(context: Context): Boolean {
        val prefs = getPrefs(context)
        // A background type on its own counts only when it is "image", and an empty image path
        // does not count.
        return prefs.contains(KEY_READER_FONT_COLOR) ||
            prefs.contains(KEY_BACKGROUND_COLOR) ||
            prefs.getString(KEY_BACKGROUND_TYPE, null) == "image" ||
            prefs.getString(KEY_BACKGROUND_IMAGE_PATH, null).isNullOrEmpty().not()
    }

    private fun isSystemDarkMode(context: Context): Boolean {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }
}
