/*
 * Carries the paging, keyword and filter fields of a novel list query, with each property mapped
 * by @SerializedName to its JSON key, so Kotlin names such as authorId serialize as authorid.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * Only page, limit and searchKey must be given; under Gson's default settings the nullable filters
 * stay out of the JSON while left null, whereas the empty strings, empty tag list and zero ids are
 * still written.
 */
data class GetNovelListRequest(
    @SerializedName("page")
    val page: Int,

    @SerializedName("limit")
    val limit: Int,

    @SerializedName("searchKey")
    val searchKey: String,

    @SerializedName("tagName")
    val tagName: String = "",

    @SerializedName("tagNames")
    val tagNames: List<String> = emptyList(),

    // 是否只看完结篇
    @SerializedName("filterFullFlag")
    val filterFullFlag: Int? = null,

    // 是否只看动画化
    @SerializedName("animeFilter")
    val animeFilter: Int? = null,

    // 是否过滤R18
    @SerializedName("filterRGroup")
    val filterRGroup: Int? = null,

    // 评分最低值
    @SerializedName("minRating")
    val minRating: Double? = null,

    // 评分最高值
    @SerializedName("maxRating")
    val maxRating: Double? = null,

    // 最少字数
    @SerializedName("minWords")
    val minWords: Int? = null,

    // 最多字数
    @SerializedName("maxWords")
    val maxWords: Int? = null,

    @SerializedName("authorid")
    val authorId: Int = 0,

    @SerializedName("translatorid")
    val translatorId: Int = 0,

    @SerializedName("translator")
    val translator: String = "",

    @SerializedName("illustrator")
    val illustrator: String = "",

    // 排序方式
    @SerializedName("sortBy")
    val sortBy: String? = null,

    // 标签组合匹配模式
    @SerializedName("tagMatchMode")
    val tagMatchMode: String? = null,

    // 是否记录搜索关键词到历史
    @SerializedName("recordKeyword")
    val recordKeyword: Boolean? = null,

    @SerializedName("proofreaderid")
    val proofreaderId: Int = 0
)
