/*
 * Strips bracket markup and paragraph tags from forum text and checks whether a review has enough
 * Han ideographs.
 */
package com.melvidex.bilinovel.utlis

object ForumBodyText {
    private const val BOOK_REVIEW_MIN_HAN = 10

    /**
     * Removes whole media blocks, contents included. The backreference makes the closing tag match
     * the opening one.
     */
    private val media = "(?is)\\[(img|bvideo)(?:=[^\\]]*)?].*?\\[/\\1]".toRegex()
    private val attachment = "(?i)\\[(?:attach(?:ment)?|img)[:=][^\\]]*]".toRegex()
    private val formatting = "(?i)\\[/?(?:b|i|u|d|color|font|size|align|quote|code|url|email|spoiler|at|img|bvideo)(?:=[^\\]]*)?]".toRegex()
    private val paragraph = "(?i)<br\\s*/?>|</?p(?:\\s[^>]*)?>".toRegex()

    private fun isHanIdeograph(code: Int) =
        Character.isIdeographic(code) && Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN

    /**
     * limit stops the scan at ten Han ideographs, so equality means at least ten.
     */
    fun meetsBookReviewMinimum(content: String?) =
        plainText(content).codePoints().filter(::isHanIdeograph).limit(BOOK_REVIEW_MIN_HAN.toLong()).count() == BOOK_REVIEW_MIN_HAN.toLong()

    fun plainText(content: String?) =
        (content ?: "")
            .replace(media, "")
            .replace(attachment, "")
            .replace(formatting, "")
            .replace(paragraph, "")
}
