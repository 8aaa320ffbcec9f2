/*
 * Splits text into paragraphs while keeping inline markup together. splitTextByNewLine walks the
 * text once and copies each complete tag through updateOpenInlineTags. That helper uses the tag
 * predicates to keep a stack of open names from INLINE_TAG_NAMES, and a newline ends a paragraph
 * only while that stack is empty.
 */
package com.melvidex.bilinovel.utlis

object TextUtils {
    private val INLINE_TAG_NAMES = listOf("small", "sup", "ruby", "rt", "rp", "span", "font", "heimu")

    // Splits on line breaks, except for breaks inside still-open inline tags.
    fun splitTextByNewLine(text: String): List<String> {
        val content = text.replace("\r\n", "\n").replace("\r", "\n")
        val result = mutableListOf<String>()
        var paragraphBuilder = StringBuilder()
        val openInlineTags = mutableListOf<String>()
        var index = 0
        while (index < content.length) {
            val char = content[index]
            if (char == '<') {
                // A '<' with no later '>' is not a tag, so it is copied as an ordinary character.
                val tagEnd = content.indexOf('>', index + 1)
                if (tagEnd >= 0) {
                    val tag = content.substring(index, tagEnd + 1)
                    updateOpenInlineTags(openInlineTags, tag)
                    paragraphBuilder.append(tag)
                    index = tagEnd + 1
                    continue
                }
            }
            // Example: "a<ruby>b\nc</ruby>\nd" gives ["a<ruby>b\nc</ruby>", "d"], because the
            // first break falls inside ruby. An inline tag that is never closed keeps all
            // remaining text in one paragraph.
            if (char == '\n' && openInlineTags.isEmpty()) {
                result.add(normalizeLine(paragraphBuilder.toString()))
                paragraphBuilder = StringBuilder()
            } else {
                paragraphBuilder.append(char)
            }
            index += 1
        }
        // The last piece is always added, so empty input yields one empty string and a trailing
        // newline yields a trailing empty string.
        result.add(normalizeLine(paragraphBuilder.toString()))
        return result
    }

    private fun updateOpenInlineTags(openInlineTags: MutableList<String>, tag: String) {
        val tagName = readerInlineTagName(tag) ?: return
        if (isClosingTag(tag)) {
            // A closing tag removes the most recent matching name, so mismatched nesting still
            // balances by name. A closing tag with nothing open is ignored.
            val index = openInlineTags.indexOfLast { it == tagName }
            if (index >= 0) {
                openInlineTags.removeAt(index)
            }
            return
        }
        if (!isSelfClosingTag(tag)) {
            openInlineTags.add(tagName)
        }
    }

    // Returns the known inline tag name the tag starts with, followed by end, whitespace or '/'.
    private fun readerInlineTagName(tag: String): String? {
        // Slashes are trimmed at both ends, so "</span>" and "<span/>" both reduce to span, while
        // "<br/>" or "<spanx>" match no name.
        val name = tag.trim().substringAfter("<").substringBefore(">").trim().trim('/').trim()
        return INLINE_TAG_NAMES.firstOrNull { inlineName ->
            name.startsWith(inlineName, ignoreCase = true) && (name.length == inlineName.length || name.getOrNull(inlineName.length)?.let { it.isWhitespace() || it == '/' } == true)
        }
    }

    private fun isClosingTag(tag: String): Boolean {
        return tag.trim().substringAfter("<").trim().startsWith("/")
    }

    private fun isSelfClosingTag(tag: String): Boolean {
        return tag.trim().substringBefore(">").trimEnd().endsWith("/")
    }

    private fun normalizeLine(line: String): String {
        return line
    }
}
