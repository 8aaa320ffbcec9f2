/*
 * Theme choices; ThemeUtils derives CUSTOM from reader customization settings.
 */
package com.melvidex.bilinovel.utlis

enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM,
    CUSTOM
}
