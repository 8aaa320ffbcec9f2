/*
 * Turns a forum reply's already rendered text into styled, clickable text by finding the quote
 * blocks, floor references and @user references of its raw markup inside the rendered string.
 * formatReplyContent runs three passes in a fixed order (quotes, then floor references, then user
 * references) over one SpannableStringBuilder. A shared list of occupied ranges keeps a later pass
 * from placing spans over text an earlier pass already claimed. The Resolver maps each reference
 * to a post id, and the click callback receives that id. QuoteBlockBackgroundSpan draws one
 * rounded box around all lines of a quote block.
 */
package com.melvidex.bilinovel.utlis

import android.graphics.RectF
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Exclusive at both ends, so text inserted at a span's edge is not pulled into the span.
 */
private const val SPAN_FLAGS: Int =
    (Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

object ReplyContentReferenceFormatter {
    // The lazy [\s\S]*? crosses newlines and stops at the first closing tag, so each block is
    // matched on its own.
    private val QUOTE_PATTERN = Regex(
        "\\[quote]([\\s\\S]*?)\\[/quote]",
        setOf(RegexOption.IGNORE_CASE)
    )
    // Matches "@", a number, "#", optional whitespace, then text held between ❮ and ❯; group 1 is
    // the floor number.
    private val FLOOR_REFERENCE_PATTERN = Regex("@(\\d+)#\\s*❮([^❯]+)❯")
    private val USER_REFERENCE_PATTERN = Regex("@([^#\\s]+)")
    private val COLLAPSE_WHITESPACE_PATTERN = Regex("\\s+")
    private const val QUOTE_LABEL = "引用："

    // quoteContentToPostId defaults to returning null, which leaves quote blocks styled but not
    // clickable.
    data class Resolver(
        val floorToPostId: (Int) -> Long?,
        val posterToPostId: (String) -> Long?,
        val quoteContentToPostId: (String) -> Long? = { null }
    )

    // After ForumTextFormatter.plain, each whitespace run becomes one space and the result is
    // trimmed and lowercased. If plain leaves the text as it is, "Foo\n  Bar " yields "foo bar".
    fun normalizeReferenceText(value: String): String {
        return ForumTextFormatter.plain(value)
            .replace(COLLAPSE_WHITESPACE_PATTERN, " ")
            .trim()
            .lowercase()
    }

    fun stripQuoteBlocks(value: String): String {
        // Removes every quote block, case-insensitively, and keeps the text between separate
        // blocks.
        return value.replace(QUOTE_PATTERN, "").trim()
    }

    fun formatReplyContent(
        rawContent: String,
        renderedContent: CharSequence,
        resolver: Resolver,
        onReferenceClick: (Long) -> Unit,
        linkColor: Int,
        quoteBackgroundColor: Int = 0,
        quoteBorderColor: Int = 0,
        quoteTextColor: Int = 0,
        quoteLeadingMarginPx: Int = 0,
        quoteCornerRadiusPx: Float = 0f,
        quoteBorderWidthPx: Float = 0f,
        quoteVerticalPaddingPx: Float = 0f
    ): CharSequence {
        // Positions are found by searching the rendered string for raw-markup text, so a token
        // that rendering changes is not found and gets no span.
        val renderedText = renderedContent.toString()
        val spannable = SpannableStringBuilder(renderedContent)
        val occupiedRanges = mutableListOf<IntRange>()
        var quoteSearchStart = 0
        QUOTE_PATTERN.findAll(rawContent).forEach { match ->
            val rawQuoteContent = match.groupValues.getOrNull(1)?.trim().orEmpty()
            val quoteText = ForumTextFormatter.plain(rawQuoteContent)
            // Blank quotes have nothing to locate and are skipped.
            if (quoteText.isBlank()) return@forEach
            val quoteRange = findQuoteBlockRange(
                text = renderedText,
                quoteText = quoteText,
                start = quoteSearchStart,
                occupiedRanges = occupiedRanges
            ) ?: return@forEach
            // The resolver gets the trimmed raw markup, not the plain text.
            val targetPostId = resolver.quoteContentToPostId(rawQuoteContent)
            // Later quotes are searched only after this one, so quotes map to the rendered text in
            // the order they appear in the raw content.
            quoteSearchStart = quoteRange.last + 1
            applyQuoteBlockSpan(
                spannable = spannable,
                start = quoteRange.first,
                end = quoteRange.last + 1,
                targetPostId = targetPostId,
                onReferenceClick = onReferenceClick,
                linkColor = linkColor,
                quoteBackgroundColor = quoteBackgroundColor,
                quoteBorderColor = quoteBorderColor,
                quoteTextColor = quoteTextColor,
                quoteLeadingMarginPx = quoteLeadingMarginPx,
                quoteCornerRadiusPx = quoteCornerRadiusPx,
                quoteBorderWidthPx = quoteBorderWidthPx,
                quoteVerticalPaddingPx = quoteVerticalPaddingPx
            )
            // Claims the quote range so later reference spans are not placed inside it.
            occupiedRanges += quoteRange
        }

        var floorSearchStart = 0
        FLOOR_REFERENCE_PATTERN.findAll(rawContent).forEach { match ->
            val floor = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return@forEach
            // Floors the resolver cannot map are left as plain text.
            val targetPostId = resolver.floorToPostId(floor) ?: return@forEach
            val token = match.value
            val index = findTokenIndex(renderedText, token, floorSearchStart, occupiedRanges) ?: return@forEach
            // Moves the search start past this token, so identical floor tokens link successive
            // occurrences.
            floorSearchStart = index + token.length
            applyReferenceSpan(spannable, index, index + token.length, targetPostId, onReferenceClick, linkColor)
            occupiedRanges += index until index + token.length
        }

        USER_REFERENCE_PATTERN.findAll(rawContent).forEach { match ->
            val token = match.value
            if (token.length <= 1) {
                return@forEach
            }
            // The user pattern excludes "#", so for "@12#❮x❯" it still matches "@12"; a following
            // '#' marks a floor reference, and this check skips it.
            val nextIndex = match.range.last + 1
            if (nextIndex < rawContent.length && rawContent[nextIndex] == '#') {
                return@forEach
            }
            val poster = token.substring(1).trim()
            // The poster name is lowercased before lookup, so the resolver must key its names in
            // lower case.
            val targetPostId = resolver.posterToPostId(poster.lowercase()) ?: return@forEach
            // Each search starts at 0; a repeated @name still reaches a later occurrence because
            // the ranges it already claimed are skipped as occupied.
            val index = findTokenIndex(renderedText, token, 0, occupiedRanges) ?: return@forEach
            val spanEnd = index + token.length
            applyReferenceSpan(spannable, index, spanEnd, targetPostId, onReferenceClick, linkColor)
            occupiedRanges += index until spanEnd
        }

        return spannable
    }

    // Places four spans over the same range: a click handler that passes targetPostId, the link
    // color, bold and an underline.
    private fun applyReferenceSpan(
        spannable: SpannableStringBuilder,
        start: Int,
        end: Int,
        targetPostId: Long,
        onReferenceClick: (Long) -> Unit,
        linkColor: Int
    ) {
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onReferenceClick(targetPostId)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = linkColor
                    ds.typeface = Typeface.create(ds.typeface, Typeface.BOLD)
                }
            },
            start,
            end,
            SPAN_FLAGS
        )
        spannable.setSpan(ForegroundColorSpan(linkColor), start, end, SPAN_FLAGS)
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, SPAN_FLAGS)
        spannable.setSpan(UnderlineSpan(), start, end, SPAN_FLAGS)
    }

    // Walks occurrences of token from start and returns the first whose span misses every occupied
    // range. It moves ahead one character at a time, so occurrences that overlap each other are
    // also tried. It returns null when the token is empty or no free occurrence exists.
    private fun findTokenIndex(
        text: String,
        token: String,
        start: Int,
        occupiedRanges: List<IntRange>
    ): Int? {
        if (token.isEmpty()) {
            return null
        }
        var index = text.indexOf(token, startIndex = start.coerceAtLeast(0))
        while (index >= 0) {
            val range = index until (index + token.length)
            if (!overlaps(range, occupiedRanges)) {
                return index
            }
            index = text.indexOf(token, startIndex = index + 1)
        }
        return null
    }

    // Inclusive ranges intersect when each starts no later than the other ends. For example, 3..5
    // and 5..8 overlap, while 3..5 and 6..8 do not.
    private fun overlaps(range: IntRange, occupiedRanges: List<IntRange>): Boolean {
        return occupiedRanges.any { occupied ->
            occupied.first <= range.last && range.first <= occupied.last
        }
    }

    // Prefers a range that also covers a nearby quote label. Otherwise it keeps the first free
    // occurrence of the quote text as a fallback.
    private fun findQuoteBlockRange(
        text: String,
        quoteText: String,
        start: Int,
        occupiedRanges: List<IntRange>
    ): IntRange? {
        var quoteIndex = text.indexOf(quoteText, startIndex = start.coerceAtLeast(0))
        var fallbackRange: IntRange? = null
        while (quoteIndex >= 0) {
            val quoteRange = quoteIndex until (quoteIndex + quoteText.length)
            if (!overlaps(quoteRange, occupiedRanges)) {
                // Searches backward from the quote's start. The label must begin at or after start
                // and at most QUOTE_LABEL.length + 8 characters before the quote. With a
                // 3-character label, that is at most 11 characters before it.
                val labelIndex = text.lastIndexOf(QUOTE_LABEL, startIndex = quoteIndex)
                if (labelIndex >= start && quoteIndex - labelIndex <= QUOTE_LABEL.length + 8) {
                    val mergedRange = labelIndex..(quoteIndex + quoteText.length - 1)
                    // The widened range is checked again, because the label part may reach into
                    // text that is already claimed.
                    if (!overlaps(mergedRange, occupiedRanges)) {
                        return mergedRange
                    }
                }
                if (fallbackRange == null) {
                    fallbackRange = quoteRange
                }
            }
            quoteIndex = text.indexOf(quoteText, startIndex = quoteIndex + 1)
        }
        return fallbackRange
    }

    private fun applyQuoteBlockSpan(
        spannable: SpannableStringBuilder,
        start: Int,
        end: Int,
        targetPostId: Long?,
        onReferenceClick: (Long) -> Unit,
        linkColor: Int,
        quoteBackgroundColor: Int,
        quoteBorderColor: Int,
        quoteTextColor: Int,
        quoteLeadingMarginPx: Int,
        quoteCornerRadiusPx: Float,
        quoteBorderWidthPx: Float,
        quoteVerticalPaddingPx: Float
    ) {
        // A color value of 0 means "not set" here, so the background span is added only when a
        // fill or a border color is given.
        if (quoteBackgroundColor != 0 || quoteBorderColor != 0) {
            spannable.setSpan(
                QuoteBlockBackgroundSpan(
                    backgroundColor = quoteBackgroundColor,
                    borderColor = quoteBorderColor,
                    cornerRadius = quoteCornerRadiusPx,
                    borderWidth = quoteBorderWidthPx,
                    verticalPadding = quoteVerticalPaddingPx
                ),
                start,
                end,
                SPAN_FLAGS
            )
        }
        if (quoteLeadingMarginPx > 0) {
            spannable.setSpan(LeadingMarginSpan.Standard(quoteLeadingMarginPx), start, end, SPAN_FLAGS)
        }
        if (quoteTextColor != 0) {
            spannable.setSpan(ForegroundColorSpan(quoteTextColor), start, end, SPAN_FLAGS)
        }
        // Only positive ids make the block clickable. A null or non-positive id leaves it
        // unclickable.
        if (targetPostId != null && targetPostId > 0L) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onReferenceClick(targetPostId)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    // Click styling keeps the quote text color when one is set, so the block does
                    // not switch to the link color.
                    ds.color = if (quoteTextColor != 0) quoteTextColor else linkColor
                }
            }, start, end, SPAN_FLAGS)
        }
    }

    // drawBackground is called once per laid-out line. The span builds a bounding box over every
    // line it covers and paints it once, on the line where the span ends.
    class QuoteBlockBackgroundSpan(
        private val backgroundColor: Int,
        private val borderColor: Int,
        private val cornerRadius: Float,
        private val borderWidth: Float,
        private val verticalPadding: Float
    ) : LineBackgroundSpan {
        /**
         * These starting values stand for an empty box until the first line of the span sets real
         * bounds.
         */
        private var rectLeft = Int.MAX_VALUE
        private var rectRight = Int.MIN_VALUE
        private var rectTop = 0
        private var rectBottom = 0
        private var collecting = false
        private var observedSpanStart = -1
        private var observedSpanEnd = -1

        override fun drawBackground(
            canvas: android.graphics.Canvas,
            paint: android.graphics.Paint,
            left: Int,
            right: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            lineNumber: Int
        ) {
            val spanned = text as? Spanned ?: return
            val spanStart = spanned.getSpanStart(this)
            val spanEnd = spanned.getSpanEnd(this)
            // Ignores lines that do not intersect this span's text.
            if (spanStart < 0 || spanEnd < 0 || end <= spanStart || start >= spanEnd) {
                return
            }

            // Reset accumulated positions when the span range changes.
            if (spanStart != observedSpanStart || spanEnd != observedSpanEnd) {
                observedSpanStart = spanStart
                observedSpanEnd = spanEnd
                collecting = false
                rectTop = 0
                rectBottom = 0
                rectLeft = Int.MAX_VALUE
                rectRight = Int.MIN_VALUE
            }

            if (!collecting) {
                // Only the first line sets the top. Later lines only widen the sides and push down
                // the bottom.
                rectTop = top
                rectBottom = bottom
                rectLeft = left
                rectRight = right
                collecting = true
            } else {
                rectBottom = max(rectBottom, bottom)
                rectLeft = min(rectLeft, left)
                rectRight = max(rectRight, right)
            }

            // More lines of the span are still to come, so drawing waits until the last one.
            if (end < spanEnd) {
                return
            }

            // With no fill and no visible border there is nothing to draw, but collection is still
            // reset for the next layout pass.
            if (backgroundColor == 0 && (borderColor == 0 || borderWidth <= 0f)) {
                collecting = false
                return
            }

            val oldColor = paint.color
            val oldStyle = paint.style
            val oldStrokeWidth = paint.strokeWidth
            // The box extends by verticalPadding both above the first line and below the last.
            val expansion = verticalPadding
            val rect = RectF(
                rectLeft.toFloat(),
                rectTop - expansion,
                rectRight.toFloat(),
                rectBottom + expansion
            )
            if (backgroundColor != 0) {
                paint.color = backgroundColor
                paint.style = android.graphics.Paint.Style.FILL
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
            }
            if (borderColor != 0 && borderWidth > 0f) {
                paint.color = borderColor
                paint.style = android.graphics.Paint.Style.STROKE
                paint.strokeWidth = borderWidth
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
            }
            // The paint is shared with the text drawing, so its color, style and stroke width are
            // restored after drawing.
            paint.color = oldColor
            paint.style = oldStyle
            paint.strokeWidth = oldStrokeWidth
            // Resets collection so the next drawing pass starts a fresh box.
            collecting = false
        }
    }
}
