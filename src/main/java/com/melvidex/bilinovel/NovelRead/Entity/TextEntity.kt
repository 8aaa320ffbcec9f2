/*
 * Models one item shown by the reader, either a text passage or an image with its aspect ratio,
 * tied to an article and chapter by id, with flags for continuations, comment pages, end pages and
 * centered layout.
 */
package com.melvidex.bilinovel.NovelRead.Entity

data class TextEntity(
    val text: String = "",
    val chapterName : String = "",
    val imageUrl : String = "",
    val articleid : Int = 0,
    val chapterid : Int = 0,
    val isImage : Boolean = false,
    val aspectRatio: Double = 0.0,
    val trackChapter : String = "",
    val isContinuation : Boolean = false, //是否为续接,标识本场景接上一场景
    val isChapterCommentPage: Boolean = false, //是否为章节评论页
    val isReaderEndPage: Boolean = false, //是否为阅读器结束页
    val isCenterAligned: Boolean = false,
    val sourceTextOffset: Int = 0,
    val illustrationNumber: Int = 0
)
