/*
 * Runs ChineseConverter over the text of an HTML string and copies comments, style and script
 * blocks, and tags unchanged. Each text run is entity-decoded, converted, and re-encoded only when
 * the conversion changed it.
 */
package com.melvidex.bilinovel.utlis

import android.text.TextUtils
import androidx.core.text.HtmlCompat

object HtmlTextLanguage {

    /**
     * Quoted attribute values may contain '>', and an unclosed comment or block runs to the end of
     * the string.
     */
    private val markup = Regex(
        "<!--[\\s\\S]*?(?:-->|\$)|<(style|script)\\b(?:[^>\"']|\"[^\"]*\"|'[^']*')*>[\\s\\S]*?(?:</\\1\\s*>|\$)|<(?:[^>\"']|\"[^\"]*\"|'[^']*')*>",
        RegexOption.IGNORE_CASE,
    )

    private val entity =
        Regex("&(?:#[xX][0-9a-fA-F]+|#[0-9]+|[A-Za-z][A-Za-z0-9]+);")

    fun convert(html: String): String {
        val out = StringBuilder(html.length)
        var cursor = 0
        for (match in markup.findAll(html)) {
            out.append(convertText(html.substring(cursor, match.range.first)))
            out.append(match.value)
            cursor = match.range.last + 1
        }
        out.append(convertText(html.substring(cursor)))
        return out.toString()
    }

    private fun convertText(text: String): String {
        if (text.isEmpty()) return text
        val decoded = entity.replace(text) { HtmlCompat.fromHtml(it.value, 0).toString() }
        val converted = ChineseConverter.convert(decoded).toString()
        // Runs that did not change keep their original entities.
        return if (converted == decoded) text else TextUtils.htmlEncode(converted)
    }
}
