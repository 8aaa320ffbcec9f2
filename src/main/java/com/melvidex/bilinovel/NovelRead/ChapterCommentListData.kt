/*
 * Gson-mapped page of chapter comments: the items, total count, page number, page size, page count
 * and an optional sort.
 */
package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.SerializedName

data class ChapterCommentListData(@SerializedName("list")val list:List<ChapterCommentItem>,@SerializedName("total")val total:Int,@SerializedName("pageNum")val pageNum:Int,@SerializedName("pageSize")val pageSize:Int,@SerializedName("pages")val pages:Int,@SerializedName("sort")val sort:String?=null)
