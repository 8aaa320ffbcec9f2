/*
 * Turns a raw experience total into a ProfileExperienceProgress, using the tier table in
 * ProfileHonorTier.
 */
package com.melvidex.bilinovel.User

object ProfileExperienceProgressCalculator {
    fun calculate(experience: Int?): ProfileExperienceProgress {
        // Null and negative input both count as 0 experience.
        val currentExperience = (experience ?: 0).coerceAtLeast(0)
        val honor = ProfileHonorTier.forExperience(currentExperience)
        val nextHonor = honor.next
        val levelExperience = currentExperience - honor.minimumExperience
        val levelExperienceTotal = nextHonor?.let { it.minimumExperience - honor.minimumExperience }
            ?: levelExperience.coerceAtLeast(1)
        val maxExperience = ProfileHonorTier.entries.last().minimumExperience
        val progressTargetBase = currentExperience.coerceAtMost(maxExperience)
        // Percent is measured against the top tier's minimum, not the current level. 1500
        // experience gives 150000 / 40000 = 3, and anything from 40000 up gives 100.
        val progressPercent = ((progressTargetBase.toLong() * 100L) / maxExperience).toInt()
        return ProfileExperienceProgress(
            level = honor.level,
            currentTitle = honor.title,
            currentExperience = currentExperience,
            levelExperience = levelExperience,
            levelExperienceTotal = levelExperienceTotal,
            progressTargetExperience = maxExperience,
            progressPercent = progressPercent,
            remainingExperience = nextHonor?.let {
                (it.minimumExperience - currentExperience).coerceAtLeast(0)
            } ?: 0,
            nextLevel = nextHonor?.level,
            nextTitle = nextHonor?.title
        )
    }
}
