package com.melvidex.bilinovel.MainFragmentPager.Entity

import com.google.gson.annotations.SerializedName

// 数据实体类
data class CarouselItem(
    @SerializedName("articleid") val articleId: Int,
    @SerializedName("coverImg") val coverImg: String, // 必需字段用 String
    @SerializedName("describe") val describe: String, // 必需字段用 String
    @SerializedName("rgroup") val rGroup: Int? = null  // 非必需字段用 ?
)
