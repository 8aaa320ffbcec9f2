/*
 * Holds one server page of fans, its total count and the hasMore flag, mapped by Gson.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookFansPage(
    @SerializedName("list") val list: List<BookFan>,
    @SerializedName("total") val total: Long,
    @SerializedName("hasMore") val hasMore: Boolean
)
