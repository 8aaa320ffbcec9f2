/*
 * Validates post titles and bodies by counting visible code points, returning a Chinese error
 * message or null when the text passes.
 */
package com.melvidex.bilinovel.utlis

/**
 * 发帖标题与正文的字数规则。字数只计实际文字字符，不含空白、控制字符与格式字符。
 */
object CirclePostTextPolicy {
    private const val TITLE_MIN = 5
    private const val TITLE_MAX = 30
    private const val CONTENT_MIN = 10

    /**
     * Walks by code point, so a surrogate-pair emoji counts once; "a b\n" counts 2.
     */
    private fun countText(text: String): Int {
        var count = 0
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            val invisible = Character.isWhitespace(codePoint) ||
                    Character.isSpaceChar(codePoint) ||
                    Character.isISOControl(codePoint) ||
                    Character.getType(codePoint) == Character.FORMAT.toInt()
            if (!invisible) count++
        }
        return count
    }

    /**
     * The minimum applies to the result of ForumBodyText.plainText, not the raw content.
     */
    fun contentError(content: String?): String? =
        if (countText(ForumBodyText.plainText(content)) < CONTENT_MIN) "正文至少需要10个字（空格、换行不计）" else null

    fun titleError(title: String?): String? {
        val trimmed = title.orEmpty().trim { it <= ' ' }
        val count = countText(trimmed)
        return when {
            count < TITLE_MIN -> "标题至少需要5个字（空格、换行不计）"
            // The maximum counts all code points of the trimmed title, inner spaces included; "ab
            // cd e" is 5 for the minimum but 7 here.
            trimmed.codePointCount(0, trimmed.length) > TITLE_MAX -> "标题不能超过30个字"
            else -> null
        }
    }
}
