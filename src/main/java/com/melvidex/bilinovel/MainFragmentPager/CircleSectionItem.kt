/*
 * Holds one section record read by Gson from same-named JSON keys; the two name fields may be
 * null, the ids and counts are not.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.google.gson.annotations.SerializedName

data class CircleSectionItem(
    @SerializedName("sectionId") val sectionId: Int,
    @SerializedName("sectionName") val sectionName: String?,
    @SerializedName("categoryName") val categoryName: String?,
    @SerializedName("topicCount") val topicCount: Int,
    @SerializedName("postCount") val postCount: Int
)
