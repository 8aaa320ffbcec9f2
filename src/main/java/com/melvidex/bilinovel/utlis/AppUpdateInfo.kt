package com.melvidex.bilinovel.utlis

/**
 * A newer version announced by version/check. [required] updates block the app; the others are
 * offered through [VersionUpdateDialog.showOptional].
 */
data class AppUpdateInfo(
    val versionName: String,
    val content: String,
    val required: Boolean
)
