/*
 * Defines the honor tiers, each with an experience threshold and per-tier limits, and maps an
 * experience total to a tier and a display label.
 */
package com.melvidex.bilinovel.User

enum class ProfileHonorTier(
    val title: String,
    val minimumExperience: Int,
    val bookshelf: Int,
    val friends: Int,
    val mailbox: Int,
    val dailyMessages: Int,
    val dailyRatings: Int
) {
    /**
     * Entries must stay in ascending minimumExperience order, because next, level and
     * forExperience all rely on declaration order.
     */
    NATURAL("天然", 0, 300, 200, 500, 10, 10),
    CUTE("呆萌", 100, 600, 300, 1000, 20, 15),
    CHUUNI("中二", 300, 1000, 400, 1500, 30, 20),
    TSUNDERE("傲娇", 1000, 1500, 500, 2000, 40, 25),
    SHARP("毒舌", 2500, 2000, 600, 2500, 50, 30),
    CUNNING("腹黑", 5000, 3000, 700, 3000, 60, 35),
    DARK("黑化", 10000, 5000, 800, 4000, 70, 40),
    ASURA("修罗", 20000, 7000, 900, 5000, 80, 45),
    HIDDEN("神隐", 40000, 9999, 999, 9999, 99, 50);

    val level: Int
        get() = ordinal + 1

    val next: ProfileHonorTier?
        get() = entries.getOrNull(ordinal + 1)

    fun experienceRange(): String {
        // For example, CUTE gives 100–299, NATURAL shows only its upper bound 99, and HIDDEN,
        // which has no next tier, shows only its minimum.
        val nextMinimum = next?.let { it.minimumExperience - 1 }
        return when {
            nextMinimum == null -> "$minimumExperience 及以上"
            ordinal == 0 -> "$nextMinimum 及以下"
            else -> "$minimumExperience–$nextMinimum"
        }
    }

    companion object {
        // Highest tier whose minimum experience has been reached
        fun forExperience(experience: Int): ProfileHonorTier {
            // Negative experience reaches no tier and falls back to NATURAL.
            return entries.lastOrNull { experience >= it.minimumExperience } ?: NATURAL
        }

        fun levelLabel(experience: Int?, serverLevel: String?): String? {
            if (experience == null) {
                // Without experience, the server's level string is used as given, or null if it is
                // blank or missing.
                return serverLevel?.takeIf { it.isNotBlank() }
            }

            val honor = forExperience(experience)
            return "Lv.${honor.level} ${honor.title}"
        }
    }
}
