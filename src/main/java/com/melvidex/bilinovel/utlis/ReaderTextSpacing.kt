/*
 * Reads the reader's line and paragraph spacing from the "settings" SharedPreferences, clamps them
 * to 4..28 dp, converts them to px, and maps them to and from slider progress values. The padding
 * helpers scale a base value by the spacing factor. Both spacing getters first call
 * ensureReaderSpacingDefaultsInitialized, which runs once per marker flag. If a spacing key is
 * missing and some preferences file is older than the package's last update, it stores the legacy
 * values for the missing keys. Otherwise the getters fall back to the current defaults of 8 dp.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import kotlin.math.ceil

private const val READER_TEXT_SPACING_SCALE = 1.4f

const val KEY_READER_LINE_SPACING_EXTRA_DP = "reader_line_spacing_extra_dp"
const val KEY_READER_PARAGRAPH_SPACING_DP = "reader_paragraph_spacing_dp"
const val DEFAULT_READER_LINE_SPACING_EXTRA_DP = 8
const val DEFAULT_READER_PARAGRAPH_SPACING_DP = 8
const val MIN_READER_LINE_SPACING_EXTRA_DP = 4
const val MAX_READER_LINE_SPACING_EXTRA_DP = 28
const val MIN_READER_PARAGRAPH_SPACING_DP = 4
const val MAX_READER_PARAGRAPH_SPACING_DP = 28

private const val KEY_READER_SPACING_DEFAULTS_INITIALIZED = "reader_spacing_defaults_initialized_v2"
private const val PREF_TIMESTAMP_GRACE_MS = 1000L

// Legacy spacing defaults.
// Migration applies these values as explicit preferences for users who already had settings files.
private const val LEGACY_DEFAULT_READER_LINE_SPACING_EXTRA_DP = 17
private const val LEGACY_DEFAULT_READER_PARAGRAPH_SPACING_DP = 16

fun ensureReaderSpacingDefaultsInitialized(context: Context) {
    val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    if (prefs.getBoolean(KEY_READER_SPACING_DEFAULTS_INITIALIZED, false)) return

    val hasLineSpacingPref = prefs.contains(KEY_READER_LINE_SPACING_EXTRA_DP)
    val hasParagraphSpacingPref = prefs.contains(KEY_READER_PARAGRAPH_SPACING_DP)
    // Migration applies only when at least one key is absent and older preference files exist,
    // meaning settings were written under an earlier install or update.
    val shouldMigrateLegacyDefaults = (!hasLineSpacingPref || !hasParagraphSpacingPref) &&
        hasLocalPrefsFromBeforeCurrentInstall(context)

    val editor = prefs.edit()
    if (shouldMigrateLegacyDefaults) {
        if (!hasLineSpacingPref) {
            editor.putInt(KEY_READER_LINE_SPACING_EXTRA_DP, LEGACY_DEFAULT_READER_LINE_SPACING_EXTRA_DP)
        }
        if (!hasParagraphSpacingPref) {
            editor.putInt(KEY_READER_PARAGRAPH_SPACING_DP, LEGACY_DEFAULT_READER_PARAGRAPH_SPACING_DP)
        }
    }
    // The flag is set even when nothing was migrated, so the file-timestamp check happens at most
    // once. apply writes asynchronously.
    editor.putBoolean(KEY_READER_SPACING_DEFAULTS_INITIALIZED, true).apply()
}

/**
 * Returns null if the package lookup throws. API 33 and later use the PackageInfoFlags overload.
 */
private fun currentPackageLastUpdateTime(context: Context): Long? =
    runCatching {
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0L),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        pi.lastUpdateTime
    }.getOrNull()

private fun hasLocalPrefsFromBeforeCurrentInstall(context: Context): Boolean {
    // If the update time is unknown, the code treats this as a fresh install and migrates nothing.
    val lastUpdateTime = currentPackageLastUpdateTime(context) ?: return false
    val prefsDirectory = File(context.applicationInfo.dataDir, "shared_prefs")
    // A file counts only if it was modified more than 1s before lastUpdateTime. A lastModified of
    // 0 (unknown) is excluded by the lower bound of 1.
    val thresholdMs = lastUpdateTime - PREF_TIMESTAMP_GRACE_MS
    return prefsDirectory.listFiles { file -> file.isFile && file.name.endsWith(".xml") }
        ?.any { it.lastModified() in 1L..<thresholdMs }
        ?: false
}

fun readerTextBottomPadding(baseBottomPadding: Int): Int {
    // For example, a base of 10 gives 10 × 0.8 × 1.4 = 11.2, which rounds up to 12.
    return ceil(baseBottomPadding * 0.8f * READER_TEXT_SPACING_SCALE).toInt()
}

fun readerTextTopPadding(baseTopPadding: Int): Int {
    // For example, a base of 10 gives 10 × 1.6 × 1.4 = 22.4, which rounds up to 23.
    return ceil(baseTopPadding * 1.6f * READER_TEXT_SPACING_SCALE).toInt()
}

fun readerTextLineSpacingExtraDp(context: Context): Int {
    ensureReaderSpacingDefaultsInitialized(context)
    val raw = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getInt(KEY_READER_LINE_SPACING_EXTRA_DP, DEFAULT_READER_LINE_SPACING_EXTRA_DP)
    // Stored values outside the allowed range, such as from an older build, are clamped rather
    // than rejected.
    return raw.coerceIn(MIN_READER_LINE_SPACING_EXTRA_DP, MAX_READER_LINE_SPACING_EXTRA_DP)
}

fun readerTextLineSpacingExtraPx(context: Context): Float {
    return readerTextLineSpacingExtraDp(context) * context.resources.displayMetrics.density
}

/**
 * Maps 4..28 dp onto progress 0..24; for example, 8 dp gives 4.
 */
fun readerLineSpacingProgress(value: Int): Int {
    return value.coerceIn(MIN_READER_LINE_SPACING_EXTRA_DP, MAX_READER_LINE_SPACING_EXTRA_DP) -
        MIN_READER_LINE_SPACING_EXTRA_DP
}

/**
 * This is the inverse of readerLineSpacingProgress, with clamping; for example, progress 30 gives
 * 34, which is clamped to 28.
 */
fun readerLineSpacingFromProgress(progress: Int): Int {
    return (progress + MIN_READER_LINE_SPACING_EXTRA_DP)
        .coerceIn(MIN_READER_LINE_SPACING_EXTRA_DP, MAX_READER_LINE_SPACING_EXTRA_DP)
}

fun readerParagraphSpacingDp(context: Context): Int {
    ensureReaderSpacingDefaultsInitialized(context)
    val raw = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getInt(KEY_READER_PARAGRAPH_SPACING_DP, DEFAULT_READER_PARAGRAPH_SPACING_DP)
    return raw.coerceIn(MIN_READER_PARAGRAPH_SPACING_DP, MAX_READER_PARAGRAPH_SPACING_DP)
}

fun readerParagraphSpacingProgress(value: Int): Int {
    return value.coerceIn(MIN_READER_PARAGRAPH_SPACING_DP, MAX_READER_PARAGRAPH_SPACING_DP) -
        MIN_READER_PARAGRAPH_SPACING_DP
}

fun readerParagraphSpacingFromProgress(progress: Int): Int {
    return (progress + MIN_READER_PARAGRAPH_SPACING_DP)
        .coerceIn(MIN_READER_PARAGRAPH_SPACING_DP, MAX_READER_PARAGRAPH_SPACING_DP)
}

private const val READER_SMALL_TEXT_REDUCTION_SP = 4f

fun readerSmallTextReductionPx(context: Context): Float {
    // scaledDensity includes the user's font scale, so the 4sp reduction grows with the system
    // text size setting.
    return READER_SMALL_TEXT_REDUCTION_SP * context.resources.displayMetrics.scaledDensity
}
