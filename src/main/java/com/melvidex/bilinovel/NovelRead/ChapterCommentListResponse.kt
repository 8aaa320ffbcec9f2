/*
 * Comment list reply envelope; Gson reads the message from either message or msg, and data may be
 * null.
 */
package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.SerializedName

data class ChapterCommentListResponse(@SerializedName("code")val code:Int,@SerializedName(value="message",alternate=["msg"])val message:String,@SerializedName("data")val data:ChapterCommentListData?)
