/*
 * A display-only text transformation that keeps CJK titles from breaking between adjacent letters
 * or digits. It first passes the text through inlineText. It then walks the text by code point and
 * inserts a word joiner (U+2060) between two neighbouring letters or digits whenever either one is
 * Han, Hiragana, Katakana or Hangul.
 */
package com.melvidex.bilinovel.NovelInfo

import android.graphics.Rect
import android.text.method.TransformationMethod
import android.view.View

internal object BookTitleWrapping : TransformationMethod {

    private fun isCjk(codePoint: Int): Boolean {
        return when (Character.UnicodeScript.of(codePoint)) {
            Character.UnicodeScript.HAN,
            Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA,
            Character.UnicodeScript.HANGUL -> true
            else -> false
        }
    }

    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        val text = NovelDetailPresentation.inlineText(source.toString())
        val result = StringBuilder()
        // -1 is not a valid code point, so the first character never gets a joiner in front of it.
        var previous = -1
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            // Example: "第3巻" gets a joiner on each side of the 3, while "ab" and "第 3" get none.
            if (Character.isLetterOrDigit(previous) && Character.isLetterOrDigit(codePoint) &&
                (isCjk(previous) || isCjk(codePoint))
            ) {
                result.append('\u2060')
            }
            result.appendCodePoint(codePoint)
            previous = codePoint
            // Stepping by charCount keeps surrogate pairs whole.
            index += Character.charCount(codePoint)
        }
        return result.toString()
    }

    override fun onFocusChanged(
        view: View,
        sourceText: CharSequence,
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) = Unit
}
