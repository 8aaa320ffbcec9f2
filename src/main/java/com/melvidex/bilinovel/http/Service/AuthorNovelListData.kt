/*
 * Gson model for one page of an author's novels, with the total count held as a Long.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity

data class AuthorNovelListData(
    @SerializedName("list") val list: List<NovelResponseEntity> = emptyList(),
    @SerializedName("total") val total: Long = 0
)
