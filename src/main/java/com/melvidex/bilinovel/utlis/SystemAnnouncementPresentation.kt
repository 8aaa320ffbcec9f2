/*
 * Builds display strings for a startup announcement: the body text with an optional update
 * section, a key used for dismissal, and a signature string. Blank or null fields are trimmed to
 * empty and left out, or fall back to defaults.
 */
package com.melvidex.bilinovel.utlis

import com.melvidex.bilinovel.http.Service.AppStartupAnnouncement

object SystemAnnouncementPresentation {

    private fun versionSection(announcement: AppStartupAnnouncement): String {
        // A null version code means there is no update, so the whole section is left out, whatever
        // the other version fields hold.
        if (announcement.latestVersionCode == null) {
            return ""
        }
        val version = announcement.latestVersionName.orEmpty().trim()
        val updateContent = announcement.latestUpdateContent.orEmpty().trim()
        return buildString {
            append("更新内容")
            if (version.isNotEmpty()) {
                append("（").append(version).append("）")
            }
            append('\n')
            append(updateContent.ifEmpty { "暂无更新内容" })
        }
    }

    fun content(announcement: AppStartupAnnouncement): String {
        // Empty parts are dropped before joining, so a lone part appears without a blank line
        // around it, and with neither part the result is "".
        return listOf(
            announcement.content.orEmpty().trim(),
            versionSection(announcement)
        )
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
    }

    fun dismissKey(announcement: AppStartupAnnouncement): String {
        // When no key is given, the bid is used, for example bid 42 gives "system_block_42". A
        // null bid also gives 0.
        return announcement.dismissKey.orEmpty().trim().ifEmpty {
            "system_block_${announcement.bid ?: 0}"
        }
    }

    fun signature(announcement: AppStartupAnnouncement, displayContent: String): String {
        // The fields are joined with "|" and hashed, so any change to a listed field or to the
        // shown content gives a different string. Fields that are not listed, such as bid or
        // dismissKey, do not affect it.
        return listOf(
            announcement.title.orEmpty().trim(),
            announcement.description.orEmpty().trim(),
            announcement.actionText.orEmpty().trim(),
            announcement.actionUrl.orEmpty().trim(),
            announcement.latestVersionName.orEmpty().trim(),
            announcement.latestVersionCode?.toString().orEmpty(),
            announcement.latestUpdateContent.orEmpty().trim(),
            displayContent
        ).joinToString(separator = "|").hashCode().toString()
    }
}
