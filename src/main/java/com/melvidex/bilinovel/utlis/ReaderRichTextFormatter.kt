/*
 * Turns reader chapter markup into an Android SpannableString, and supports touch hit-testing and
 * offset mapping on the result. formatReaderText drives the recursive appendFormattedText scanner.
 * The scanner walks the raw string, decodes HTML entities through appendDecodedChar, and turns
 * recognised paired tags into spans over the text produced by formatting their content
 * recursively. readerVisibleText reuses that formatter to get plain visible text.
 * mapReaderVisibleOffsetToOriginalText walks the same markup to translate an index in that visible
 * text back into a raw-string index. readerInlineTagBalanceForSplit finds the tags still open at a
 * split point so both halves stay balanced, and the TextView extensions find a ReaderHeimuSpan
 * under a touch point using the laid-out text.
 */
package com.melvidex.bilinovel.utlis

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

/**
 * Widens each heimu hit box on both sides in proportion to the text size; at a 40px text size this
 * adds 1.2px to each side.
 */
private const val HEIMU_HORIZONTAL_PADDING_FACTOR = 0.03f
/**
 * Lower bound for the small-text scale, so a large reduction never shrinks small text below 60% of
 * the base size.
 */
private const val MIN_SMALL_TEXT_SCALE = 0.6f
private const val SUP_TEXT_SCALE = 0.55f
/**
 * A trimmed line made only of these symbols and whitespace counts as a center line in
 * isReaderCenterLine.
 */
private val readerCenterSymbols = listOf(
    "",
    "*",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    ""
)
/**
 * Empty entries are removed because a zero-length match would never advance symbolIndex in
 * isReaderCenterLine, and that loop would never end. Longest-first order lets a multi-character
 * symbol win over a shorter symbol that is its prefix.
 */
private val readerCenterSymbolsByLength = readerCenterSymbols.filter { it.isNotEmpty() }.sortedByDescending { it.length }

/**
 * Only tags whose names are listed here are tracked when a paragraph is split.
 */
private val splittableInlineTagNames = listOf(
    "small",
    ""
)

/**
 * Converts view-local coordinates into layout coordinates by removing the total padding and adding
 * the scroll offset. It then finds the line under the point, clips each heimu span on that line to
 * the line's range, and measures the clipped run from the line's left edge with the view's paint.
 * The first span whose padded horizontal extent contains the x coordinate is returned.
 */
internal fun TextView.readerHeimuSpanAt(localX: Int, localY: Int): ReaderHeimuSpan? {
    val spanned = text as? Spanned ?: return null
    val textLayout = layout ?: return null
    val textX = localX - totalPaddingLeft + scrollX
    val textY = localY - totalPaddingTop + scrollY
    // Points left of or above the text, or below the laid-out height, cannot hit any span.
    if (textX < 0 || textY < 0 || textY > textLayout.height) return null

    val line = textLayout.getLineForVertical(textY)
    val fontMetrics = paint.fontMetrics
    val baseline = textLayout.getLineBaseline(line)
    val lineTop = baseline + fontMetrics.ascent
    val lineBottom = baseline + fontMetrics.descent
    // The vertical hit band is the font's ascent-to-descent range around the baseline, so taps in
    // the extra line spacing return null.
    if (textY < lineTop || textY > lineBottom) return null
    val lineStart = textLayout.getLineStart(line)
    val lineEnd = textLayout.getLineEnd(line)

    return spanned.getSpans(lineStart, lineEnd, ReaderHeimuSpan::class.java)
        .firstNotNullOfOrNull { span ->
            val start = max(spanned.getSpanStart(span), lineStart)
            val end = min(spanned.getSpanEnd(span), lineEnd)
            if (start >= end) return@firstNotNullOfOrNull null

            val horizontalPadding = paint.textSize * HEIMU_HORIZONTAL_PADDING_FACTOR
            val left = textLayout.getLineLeft(line) +
                paint.measureText(spanned, lineStart, start) -
                horizontalPadding
            val right = textLayout.getLineLeft(line) +
                paint.measureText(spanned, lineStart, end) +
                horizontalPadding
            // Ordering the bounds with min and max keeps the range valid whichever way the edges
            // come out.
            span.takeIf { textX.toFloat() in min(left, right)..max(left, right) }
        }
}

/**
 * A transparent highlight colour stops the view from tinting tapped text, and link clicking is
 * turned off on the view.
 */
fun TextView.enableReaderHeimuReveal() {
    highlightColor = Color.TRANSPARENT
    linksClickable = false
}

fun TextView.hasReaderHeimuAt(localX: Int, localY: Int): Boolean =
    readerHeimuSpanAt(localX, localY) != null

/**
 * Only code points that Character.isLetterOrDigit accepts get an emphasis mark, so punctuation and
 * whitespace are left unmarked.
 */
internal fun isTextEmphasisTarget(codePoint: Int): Boolean = Character.isLetterOrDigit(codePoint)

fun readerDisplayText(rawText: String, isContinuation: Boolean, isCenterAligned: Boolean): String =
    when {
        rawText.isEmpty() -> ""
        isContinuation || isCenterAligned -> rawText
        else -> "　　$rawText"
    }

/**
 * The text size is irrelevant here because toString drops every span and keeps only the
 * characters.
 */
fun readerVisibleText(text: String): String = formatReaderText(text, 1f).toString()

/**
 * smallTextReductionPx is the number of pixels taken off small text. With the default of 0,
 * smallTextScale returns 1 and no size span is added.
 */
fun formatReaderText(text: String, textSizePx: Float, smallTextReductionPx: Float = 0f): SpannableString {
    val builder = SpannableStringBuilder()
    appendFormattedText(text, builder, textSizePx, smallTextReductionPx)
    return SpannableString(builder)
}

/**
 * Appends the visible form of text to builder and calls itself on each recognised element's
 * content, so nested markup produces nested spans. When a recognised opening tag has no closing
 * tag, only the tag is dropped and its content is read as ordinary text. Unrecognised tags are
 * dropped.
 */
private fun appendFormattedText(
    text: String,
    builder: SpannableStringBuilder,
    textSize: Float,
    smallTextSize: Float
) {
    var index = 0
    while (index < text.length) {
        if (text[index] != '<') {
            index = appendDecodedChar(text, index, builder)
            continue
        }

        // A '<' with no later '>' is not a tag and is appended as a literal character.
        val tagEnd = findTagEnd(text, index)
        if (tagEnd < 0) {
            index = appendDecodedChar(text, index, builder)
            continue
        }

        val tag = text.substring(index, tagEnd + 1)
        when {
            isTag(tag, "ruby") -> {
                // Pairs the tag with the first matching closing tag after it, so a same-name
                // element nested inside is not matched by depth.
                val closingIndex = findClosingTag(text, "ruby", tagEnd + 1)
                if (closingIndex < 0) {
                    index = tagEnd + 1
                    continue
                }

                // Only the base is formatted into the builder. The ruby annotation is flattened to
                // plain visible text and attached as a ReaderRubySpan over the base.
                val base = extractRubyBase(text, tagEnd + 1, closingIndex)
                val ruby = extractRubyText(text, tagEnd + 1, closingIndex)
                val start = builder.length
                appendFormattedText(base, builder, textSize, smallTextSize)
                val end = builder.length
                // No span is added for a blank annotation or a base that formatted to nothing,
                // since an empty range cannot carry a span.
                if (ruby.isNotBlank() && end > start) {
                    builder.setSpan(
                        ReaderRubySpan(readerVisibleText(ruby), textSize),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                index = closingIndex + "</ruby>".length
            }

            isTag(tag, "span") || isTag(tag, "font") -> {
                val tagName = if (isTag(tag, "span")) "span" else "font"
                val closingIndex = findClosingTag(text, tagName, tagEnd + 1)
                if (closingIndex < 0) {
                    index = tagEnd + 1
                    continue
                }

                // Colour and emphasis are both read from the opening tag, and each one that is
                // present covers the same formatted range.
                val color = parseColorFromTag(tag)
                val textEmphasis = parseTextEmphasisFromTag(tag)
                val start = builder.length
                appendFormattedText(text.substring(tagEnd + 1, closingIndex), builder, textSize, smallTextSize)
                val end = builder.length
                if (color != null && end > start) {
                    builder.setSpan(
                        ForegroundColorSpan(color),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                if (textEmphasis != null && end > start) {
                    builder.setSpan(
                        textEmphasis,
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                index = closingIndex + "</$tagName>".length
            }

            isTag(tag, "heimu") -> {
                val closingIndex = findClosingTag(text, "heimu", tagEnd + 1)
                if (closingIndex < 0) {
                    index = tagEnd + 1
                    continue
                }
                val start = builder.length
                appendFormattedText(text.substring(tagEnd + 1, closingIndex), builder, textSize, smallTextSize)
                val end = builder.length
                // Empty heimu content adds no span, because there is no text to hide or reveal.
                if (end > start) {
                    builder.setSpan(
                        ReaderHeimuSpan(),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                index = closingIndex + "</heimu>".length
            }

            isTag(tag, "") -> {
                builder.append('\n')
                index = tagEnd + 1
            }

            isTag(tag, "") -> {
                // Content up to the closing tag is skipped entirely
                val closingIndex = findClosingTag(text, "", tagEnd + 1)
                index = if (closingIndex < 0) tagEnd + 1 else closingIndex + 5
            }

            // For small text, the size span is added only when smallTextScale comes out below 1,
            // so a zero reduction leaves the text untouched.
            isTag(tag, "") || isTag(tag, "small") -> {
                val tagName = if (isTag(tag, "")) "" else "small"
                val closingIndex = findClosingTag(text, tagName, tagEnd + 1)
                if (closingIndex < 0) {
                    index = tagEnd + 1
                    continue
                }
                val start = builder.length
                appendFormattedText(text.substring(tagEnd + 1, closingIndex), builder, textSize, smallTextSize)
                val end = builder.length
                if (end > start) {
                    if (tagName == "") {
                        builder.setSpan(SuperscriptSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        builder.setSpan(RelativeSizeSpan(SUP_TEXT_SCALE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        // With a 40px text size and a 10px reduction, the target is 30px and the
                        // scale is 0.75. With a 30px reduction the target of 10px is raised to
                        // 24px, giving a scale of 0.6.
                        val scale = smallTextScale(textSize, smallTextSize)
                        if (scale < 1f) {
                            builder.setSpan(RelativeSizeSpan(scale), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
                index = closingIndex + "</$tagName>".length
            }

            else -> index = tagEnd + 1
        }
    }
}

/**
 * Returns true when the trimmed line is digits only (ASCII or fullwidth, such as "12" or "１２"), or
 * is made entirely of center symbols and whitespace, such as "* * *". Blank lines return false.
 */
fun isReaderCenterLine(text: String): Boolean {
    val content = text.trim()
    if (content.isEmpty()) return false

    var index = 0
    while (index < content.length) {
        val char = content[index]
        when {
            char.isAsciiDigit() || char.isFullwidthDigit() -> index++
            else -> {
                // Not digits only: the whole line must consist of center symbols and whitespace
                var symbolIndex = 0
                // This rescan starts again at 0, so digits that came before the first non-digit
                // must also match a symbol; "3*" therefore returns false.
                while (symbolIndex < content.length) {
                    if (content[symbolIndex].isWhitespace()) {
                        symbolIndex++
                        continue
                    }
                    val symbol = readerCenterSymbolsByLength.firstOrNull { symbol ->
                        content.startsWith(symbol, symbolIndex)
                    } ?: return false
                    symbolIndex += symbol.length
                }
                return true
            }
        }
    }

    return true
}

/**
 * Returns the closing tags to append before the split, innermost first, paired with the original
 * opening tags to put in front of the next part. For "<small>ab" split at 9 the result is
 * ("</small>", "<small>").
 */
fun readerInlineTagBalanceForSplit(source: String, splitOffset: Int): Pair<String, String> {
    val activeTags = activeSplittableInlineTagsAt(source, splitOffset)
    val suffix = activeTags.asReversed().joinToString(separator = "") { "</${it.name}>" }
    val prefix = activeTags.joinToString(separator = "") { it.openingTag }
    return suffix to prefix
}

/**
 * Keeps a stack of open splittable tags found before offset. A closing tag removes the most recent
 * open tag with the same name, an unmatched closing tag is ignored, and self-closing tags are
 * never pushed.
 */
private fun activeSplittableInlineTagsAt(text: String, offset: Int): List<ReaderInlineTag> {
    val activeTags = mutableListOf<ReaderInlineTag>()
    var index = 0
    val limit = offset.coerceIn(0, text.length)

    while (index < limit) {
        if (text[index] != '<') {
            index++
            continue
        }

        val tagEnd = findTagEnd(text, index)
        // A tag that ends at or beyond the split offset is treated as not yet seen.
        if (tagEnd < 0 || tagEnd >= limit) {
            index++
            continue
        }

        val endExclusive = tagEnd + 1
        val tag = text.substring(index, endExclusive)
        val tagName = splittableInlineTagName(tag)

        when {
            tagName == null -> Unit
            isClosingTag(tag) ->
                activeTags.indexOfLast { it.name == tagName }
                    .takeIf { it >= 0 }
                    ?.let { activeTags.removeAt(it) }
            !isSelfClosingTag(tag) ->
                activeTags += ReaderInlineTag(tagName, tag)
        }
        index = endExclusive
    }

    return activeTags
}

private fun splittableInlineTagName(tag: String): String? =
    splittableInlineTagNames.firstOrNull { tagName -> isTag(tag, tagName) }

/**
 * Whitespace is allowed between '<' and the slash, so both "</small>" and "< /small>" count as
 * closing.
 */
private fun isClosingTag(tag: String): Boolean =
    tag.trim().removePrefix("<").trim().startsWith("/")

private fun isSelfClosingTag(tag: String): Boolean =
    tag.trim().removeSuffix(">").trim().endsWith("/")

private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

private fun Char.isFullwidthDigit(): Boolean = this in '０'..'９'

/**
 * Returns a factor of at most 1 for RelativeSizeSpan. A size that is zero or negative disables
 * scaling.
 */
private fun smallTextScale(textSize: Float, smallTextSize: Float): Float {
    if (textSize <= 0f || smallTextSize <= 0f) return 1f

    val targetSize = (textSize - smallTextSize).coerceAtLeast(textSize * MIN_SMALL_TEXT_SCALE)
    return targetSize / textSize
}

/**
 * Returns the index just after what it consumed. An entity must end with ';' within 12 characters
 * of the '&'. Otherwise, or when decoding fails, only the '&' is appended and the scan moves on by
 * one.
 */
private fun appendDecodedChar(text: String, index: Int, builder: SpannableStringBuilder): Int {
    if (text[index] != '&') {
        builder.append(text[index])
        return index + 1
    }

    val semicolon = text.indexOf(';', index + 1)
    if (semicolon < 0 || semicolon - index > 12) {
        builder.append(text[index])
        return index + 1
    }

    val entity = text.substring(index + 1, semicolon)
    val decoded = decodeHtmlEntity(entity)
    if (decoded == null) {
        builder.append(text[index])
        return index + 1
    }

    builder.append(decoded)
    return semicolon + 1
}

/**
 * Named entities are matched without regard to case, and any other name is tried as a numeric
 * reference.
 */
private fun decodeHtmlEntity(entity: String): String? {
    return when (entity.lowercase()) {
        "amp" -> "&"
        "lt" -> "<"
        "gt" -> ">"
        "quot" -> "\""
        "apos" -> "'"
        "nbsp" -> ""
        else -> decodeNumericEntity(entity)
    }
}

/**
 * "#x41" reads as hex 65 and "#65" as decimal 65, and both give "A". A non-numeric body or an
 * invalid code point throws inside the try, and the function returns null.
 */
private fun decodeNumericEntity(entity: String): String? {
    return try {
        val codePoint = when {
            entity.startsWith("#x", ignoreCase = true) ->
                entity.substring(2).toInt(16)
            entity.startsWith("#") ->
                entity.substring(1).toInt()
            else -> return null
        }
        String(Character.toChars(codePoint))
    } catch (_: Exception) {
        null
    }
}

/**
 * The search starts after the '<' and stops at the first '>', so a '>' inside an attribute value
 * ends the tag early.
 */
private fun findTagEnd(text: String, start: Int): Int = text.indexOf('>', start + 1)

/**
 * Matches a closing tag without regard to case, but only in the exact form with no spaces.
 */
private fun findClosingTag(text: String, tagName: String, start: Int): Int =
    text.indexOf("</$tagName>", start, ignoreCase = true)

/**
 * Removes leading '<' and '/' so opening and closing forms match alike. The name must be followed
 * by whitespace, '>' or '/', so "<spanx>" does not match "span" while "<Font color=red>" matches
 * "font".
 */
private fun isTag(tag: String, tagName: String): Boolean {
    val trimmed = tag.trimStart(*charArrayOf('<', '/'))
    if (!trimmed.startsWith(tagName, ignoreCase = true)) return false
    if (trimmed.length == tagName.length) return true

    val next = trimmed.getOrNull(tagName.length) ?: return false
    return next.isWhitespace() || next == '>' || next == '/'
}

/**
 * Counts visible characters while walking the raw markup, following the formatter's rules. Ruby,
 * span, font and heimu elements are treated as whole units, so an offset inside one maps to the
 * index just past its closing tag. Small elements are mapped precisely by recursing into their
 * content. Offsets of 0 or below give 0, and offsets past the end give the raw length.
 */
internal fun mapReaderVisibleOffsetToOriginalText(originalText: String, visibleOffset: Int): Int {
    if (visibleOffset <= 0) return 0

    var index = 0
    var visibleLength = 0
    while (index < originalText.length) {
        if (originalText[index] == '<') {
            val tagEnd = findTagEnd(originalText, index)
            if (tagEnd >= 0) {
                val contentStart = tagEnd + 1
                val tag = originalText.substring(index, contentStart)
                when {
                    isTag(tag, "ruby") -> {
                        val closingIndex = findClosingTag(originalText, "ruby", contentStart)
                        if (closingIndex >= 0) {
                            index = closingIndex + "</ruby>".length
                            // Only the ruby base is counted, because the annotation is rendered as
                            // a span and adds no visible characters.
                            visibleLength += readerVisibleText(
                                extractRubyBase(originalText, contentStart, closingIndex)
                            ).length
                            if (visibleLength >= visibleOffset) return index
                            continue
                        }
                    }

                    isTag(tag, "") || isTag(tag, "small") -> {
                        val tagName = if (isTag(tag, "")) "" else "small"
                        val closingIndex = findClosingTag(originalText, tagName, contentStart)
                        if (closingIndex >= 0) {
                            index = closingIndex + "</$tagName>".length
                            val innerText = originalText.substring(contentStart, closingIndex)
                            val innerEnd = visibleLength + readerVisibleText(innerText).length
                            // For "a<small>bc</small>d" at offset 2, innerEnd is 3, so the call
                            // recurses on "bc" with offset 1. That returns 1, and adding
                            // contentStart 8 gives 9, which is just before 'c'.
                            if (visibleOffset < innerEnd) {
                                // The offset falls inside this element, so map it within the inner text
                                return mapReaderVisibleOffsetToOriginalText(innerText, visibleOffset - visibleLength) +
                                    contentStart
                            }
                            // An offset that lands exactly on the element's end maps to the index
                            // after its closing tag rather than into its content.
                            if (visibleOffset == innerEnd) return index
                            visibleLength = innerEnd
                            continue
                        }
                    }

                    isTag(tag, "span") || isTag(tag, "font") || isTag(tag, "heimu") -> {
                        val tagName = when {
                            isTag(tag, "span") -> "span"
                            isTag(tag, "font") -> "font"
                            else -> "heimu"
                        }
                        val closingIndex = findClosingTag(originalText, tagName, contentStart)
                        if (closingIndex >= 0) {
                            index = closingIndex + "</$tagName>".length
                            visibleLength += readerVisibleText(
                                originalText.substring(contentStart, closingIndex)
                            ).length
                            if (visibleLength >= visibleOffset) return index
                            continue
                        }
                    }

                    isTag(tag, "") -> {
                        visibleLength++
                        if (visibleLength >= visibleOffset) return contentStart
                    }
                }
                // Unclosed or unrecognised tags add no visible characters, so only the tag text
                // itself is skipped.
                index = contentStart
                continue
            }
        }

        // An entity that appendDecodedChar would decode is consumed in one step and counts as one
        // visible character.
        val entityEnd = htmlEntityEnd(originalText, index)
        if (entityEnd > index) {
            index = entityEnd
        } else {
            index++
        }
        visibleLength++
        if (visibleLength >= visibleOffset) return index
    }

    return originalText.length
}

/**
 * The base is the text before the first <rt> inside the range, or the whole range when there is no
 * <rt>.
 */
private fun extractRubyBase(text: String, start: Int, end: Int): String {
    val rt = text.indexOf("<rt>", start, ignoreCase = true)
    return if (rt in start until end) {
        text.substring(start, rt)
    } else {
        text.substring(start, end)
    }
}

/**
 * Returns the text between <rt> and the next </rt>, which may end exactly at the range end. It
 * returns an empty string when either tag is missing from the range.
 */
private fun extractRubyText(text: String, start: Int, end: Int): String {
    val rtStart = text.indexOf("<rt>", start, ignoreCase = true)
    if (rtStart !in start until end) return ""

    val contentStart = rtStart + 4
    val contentEnd = text.indexOf("</rt>", contentStart, ignoreCase = true)
    if (contentEnd !in contentStart..end) return ""

    return text.substring(contentStart, contentEnd)
}

/**
 * Uses the same acceptance rules as appendDecodedChar and returns -1 when the text at index is not
 * a decodable entity.
 */
private fun htmlEntityEnd(text: String, index: Int): Int {
    if (text[index] != '&') return -1
    val semicolon = text.indexOf(';', index + 1)
    if (semicolon < 0 || semicolon - index > 12) return -1
    val entity = text.substring(index + 1, semicolon)
    return if (decodeHtmlEntity(entity) == null) -1 else semicolon + 1
}

/**
 * Looks for a CSS-style "color:" value first and falls back to a color= attribute, then strips
 * surrounding quotes. A short "#f0a" is expanded to "#ff00aa" before parsing. A value that
 * Color.parseColor rejects gives null, and no colour span is added.
 */
private fun parseColorFromTag(tag: String): Int? {
    val primaryColor = Regex("""color\s*:\s*([^;"'>]+)""", RegexOption.IGNORE_CASE)
        .find(tag)?.groupValues?.getOrNull(1)
    val fallbackColor = Regex("""color\s*=\s*([^\s>]+)""", RegexOption.IGNORE_CASE)
        .find(tag)?.groupValues?.getOrNull(1)
    val rawColor = (primaryColor ?: fallbackColor)?.trim()?.trim(*charArrayOf('"', '\'')) ?: return null
    val normalizedColor = if (rawColor.startsWith("#") && rawColor.length == 4) {
        val r = rawColor[1]
        val g = rawColor[2]
        val b = rawColor[3]
        "#$r$r$g$g$b$b"
    } else {
        rawColor
    }

    return try {
        Color.parseColor(normalizedColor)
    } catch (_: IllegalArgumentException) {
        null
    }
}

/**
 * Only one emphasis is used per tag, checked in the order underdot, oversesame, overdot.
 */
private fun parseTextEmphasisFromTag(tag: String): ReaderTextEmphasisSpan? = when {
    tag.hasClass("underdot") ->
        ReaderTextEmphasisSpan(
            mark = ReaderTextEmphasisSpan.Mark.Circle,
            position = ReaderTextEmphasisSpan.Position.Under
        )
    tag.hasClass("oversesame") ->
        ReaderTextEmphasisSpan(
            mark = ReaderTextEmphasisSpan.Mark.Sesame,
            position = ReaderTextEmphasisSpan.Position.Over
        )
    tag.hasClass("overdot") ->
        ReaderTextEmphasisSpan(
            mark = ReaderTextEmphasisSpan.Mark.Circle,
            position = ReaderTextEmphasisSpan.Position.Over
        )
    else -> null
}

/**
 * Reads a quoted class value first and an unquoted one otherwise, then needs an exact
 * whitespace-separated token match, so class="note underdot" has the class underdot but not dot.
 */
private fun String.hasClass(className: String): Boolean {
    val classValue = Regex(
        """class\s*=\s*["']([^"']*)["']""",
        RegexOption.IGNORE_CASE
    ).find(this)
        ?.groupValues
        ?.getOrNull(1)
        ?: Regex("""class\s*=\s*([^\s>]+)""", RegexOption.IGNORE_CASE)
            .find(this)
            ?.groupValues
            ?.getOrNull(1)
        ?: return false

    return classValue.split(Regex("""\s+""")).any { it == className }
}
