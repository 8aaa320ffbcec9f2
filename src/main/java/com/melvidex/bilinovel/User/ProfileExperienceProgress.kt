/*
 * Holds one computed snapshot of a user's honor-tier progress; a null nextLevel marks the top
 * tier, which isMaxLevel reports.
 */
package com.melvidex.bilinovel.User

data class ProfileExperienceProgress(
    val level: Int,
    val currentTitle: String,
    val currentExperience: Int,
    val levelExperience: Int,
    val levelExperienceTotal: Int,
    val progressTargetExperience: Int,
    val progressPercent: Int,
    val remainingExperience: Int,
    val nextLevel: Int?,
    val nextTitle: String?
) {
    val isMaxLevel: Boolean
        get() = nextLevel == null
}
