/*
 * Holds one novel record decoded from JSON with Gson, each property bound to a lowercase JSON key
 * through a field-level SerializedName annotation. Every property has a default, so a key absent
 * from the payload keeps that default rather than failing the decode. For example, a payload of
 * just {"articleid": 42} yields articleId 42, progress 1, postdate null and cover as an empty
 * string. Gson reads the annotation from the backing field, so dropping the field: target would
 * leave the annotation on the constructor parameter and the camelCase property names would no
 * longer match the JSON keys.
 */
package com.melvidex.bilinovel.MainFragmentPager.Entity

import com.google.gson.annotations.SerializedName

/**
 * Nullable properties default to null, so callers can tell an absent value from a real one; the
 * non-null text and number properties cannot make that distinction once decoded. Progress is the
 * only numeric property whose default is 1 instead of 0. Most keys are the property name in
 * lowercase, but "proofreader" fills proofreaderName and "translatorCredit" is matched in mixed
 * case exactly as written.
 */
data class NovelResponseEntity(
    @field:SerializedName("articleid")
    val articleId: Int = 0,
    @field:SerializedName("articlename")
    val articleName: String = "",
    @field:SerializedName("author")
    val author: String = "",
    @field:SerializedName("translator")
    val translator: String = "",
    @field:SerializedName("illustrator")
    val illustrator: String = "",
    @field:SerializedName("intro")
    val intro: String = "",
    @field:SerializedName("notice")
    val notice: String = "",
    @field:SerializedName("keywords")
    val keywords: String = "",
    @field:SerializedName("lastvolume")
    val lastVolume: String? = null,
    @field:SerializedName("words")
    val words: Int = 0,
    @field:SerializedName("allflower")
    val allFlower: Int = 0,
    @field:SerializedName("allegg")
    val allEgg: Int = 0,
    @field:SerializedName("tagid")
    val tagId: Int = 0,
    @field:SerializedName("original")
    val original: Int = 0,
    @field:SerializedName("goodnum")
    val goodNum: Int = 0,
    @field:SerializedName("lastupdate")
    val lastUpdate: String = "",
    @field:SerializedName("postdate")
    val postdate: Long? = null,
    @field:SerializedName("infoupdate")
    val infoupdate: Long? = null,
    @field:SerializedName("lastupdates")
    val lastUpdates: String = "",
    @field:SerializedName("rgroup")
    val rGroup: Int? = null,
    @field:SerializedName("fullflag")
    val fullFlag: Int = 0,
    @field:SerializedName("progress")
    val progress: Int = 1,
    @field:SerializedName("anime")
    val anime: Int = 0,
    @field:SerializedName("ratenum")
    val rateNum: Int = 0,
    @field:SerializedName("ratesum")
    val rateSum: Int = 0,
    @field:SerializedName("rate1")
    val rate1: Int = 0,
    @field:SerializedName("rate2")
    val rate2: Int = 0,
    @field:SerializedName("rate3")
    val rate3: Int = 0,
    @field:SerializedName("rate4")
    val rate4: Int = 0,
    @field:SerializedName("rate5")
    val rate5: Int = 0,
    @field:SerializedName("authorid")
    val authorId: Int = 0,
    @field:SerializedName("translatorid")
    val translatorId: Int = 0,
    @field:SerializedName("allvisit")
    val allVisit: Int = 0,
    @field:SerializedName("weekvisit")
    val weekVisit: Int = 0,
    @field:SerializedName("weekvote")
    val weekVote: Int = 0,
    @field:SerializedName("dayvote")
    val dayVote: Int = 0,
    @field:SerializedName("monthvote")
    val monthVote: Int = 0,
    @field:SerializedName("lastvote")
    val lastVote: Int = 0,
    @field:SerializedName("hot")
    val hot: Int = 0,
    @field:SerializedName("isvip")
    val isVip: Int = 0,
    @field:SerializedName("issign")
    val isSign: Int = 0,
    @field:SerializedName("permission")
    val permission: Int = 0,
    @field:SerializedName("allvote")
    val allVote: Int = 0,
    @field:SerializedName("cover")
    val cover: String = "",
    @field:SerializedName("display")
    val display: Int = 0,
    @field:SerializedName("proofreaderid")
    val proofreaderId: Int = 0,
    @field:SerializedName("proofreader")
    val proofreaderName: String? = null,
    @field:SerializedName("lastchapter")
    val lastChapter: String? = null,
    @field:SerializedName("lastchaptervolume")
    val lastChapterVolume: String? = null,
    @field:SerializedName("translatorCredit")
    val translatorCredit: String? = null
)
