/*
 * Turns forum BBCode-style post text into Android styled text and wires click handling onto the
 * result. format and plain share one pipeline: spoiler and size blocks are first cut out into
 * indexed private-use markers, the rest is HTML-encoded, rewritten tag by tag into simple HTML and
 * parsed with Html.fromHtml, and the markers are then swapped for size, spoiler and mention spans.
 * Mention tags pass through HTML parsing as literal text and are matched last. Link targets are
 * checked against the allowed host and http or https both when parsing and when binding. The bind
 * functions read spans from a TextView's current text, so they only work after the formatted text
 * is set.
 */
package com.melvidex.bilinovel.utlis

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import java.util.regex.Pattern

object ForumTextFormatter {
    /**
     * Passed to every tag regex below; the patterns also use [\s\S], so multi-line content matches
     * either way.
     */
    private val dotAllOptions = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    /**
     * Matches [at=digits]name[/at] where the name has at most 40 characters and no square
     * brackets; a longer or bracketed name leaves the tag as plain text.
     */
    private val mentionPattern = Regex("""\[at=(\d+)]([^\[\]]{0,40})\[/at]""")
    private val showtopicPattern = Regex("""(?i)(?:showtopic/|showtopic://)(\d+)""")
    private val allowedLinkHost = "www.forum-site.example"
    private const val mentionColor = "#FD6529"
    private const val spoilerColor = "#8A8178"

    // Private-use markers that survive HTML parsing and are later turned into spans.
    private const val spoilerStart = "\uE000SPOILER_"
    /**
     * Each marker embeds its block's list index between prefix and suffix, so block n gets a
     * unique string that the apply functions find with indexOf.
     */
    private const val spoilerEnd = "_SPOILER\uE001"
    private const val sizeStart = "\uE002SIZE_"
    private const val sizeEnd = "_SIZE\uE003"
    /**
     * Close markers use their own characters, so an open marker is never matched as a close
     * marker.
     */
    private const val closeSizeStart = "\uE004SIZE_"
    private const val closeSizeEnd = "_SIZE\uE005"

    fun format(raw: String?): CharSequence {
        return formatInternal(raw, true)
    }

    /**
     * Drops all spans, shows spoiler content inline instead of collapsed, and trims surrounding
     * whitespace.
     */
    fun plain(raw: String?): String {
        return formatInternal(raw, false).toString().trim()
    }

    // With collapseSpoilers off, spoiler tags are stripped and their content is shown inline.
    private fun formatInternal(raw: String?, collapseSpoilers: Boolean): CharSequence {
        // Null or whitespace-only input yields an empty string before any parsing. tr runs on the
        // whole input first, so tags are matched on its converted output.
        val input = tr(raw ?: "").trim()
        if (input.isEmpty()) {
            return ""
        }
        // Plain mode skips extraction; toHtml then strips the spoiler tags instead, keeping their
        // content.
        val spoilerResult = if (collapseSpoilers) extractSpoilers(input) else SpoilerExtractResult(input, emptyList())
        // Sizes are cut out before encoding and parsing; their markers later become
        // AbsoluteSizeSpan ranges.
        val sizeResult = extractSizes(spoilerResult.text)
        val preparedText = toHtml(sizeResult.text, !collapseSpoilers)
        // Spans go on in the order sizes, spoilers, mentions. Markers are found by text search
        // rather than stored offsets, and the builder shifts existing spans when a later
        // replacement changes lengths.
        return applyMentionSpans(
            applySpoilerSpans(applySizeSpans(Html.fromHtml(preparedText, Html.FROM_HTML_MODE_LEGACY), sizeResult.sizes), spoilerResult.spoilers)
        )
    }

    /**
     * Attaches one callback to every MentionSpan in the view's current text. Returns without
     * touching the view when the text is not Spanned or has no mentions, so it must run after the
     * formatted text is set, and again after any text change that creates new mention spans.
     */
    fun bindMentionClicks(textView: TextView, ensureMovementMethod: Boolean = true, onMentionClick: (Long) -> Unit) {
        val spannable = textView.text as? Spanned ?: return
        val spans = spannable.getSpans(0, spannable.length, MentionSpan::class.java)
        if (spans.isEmpty()) {
            return
        }
        spans.forEach { span ->
            span.onMentionClick = onMentionClick
        }
        // LinkMovementMethod routes taps to ClickableSpan.onClick; an existing one is kept.
        if (ensureMovementMethod && textView.movementMethod !is LinkMovementMethod) {
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
        // Hides the highlight that would be drawn behind the tapped span.
        textView.highlightColor = Color.TRANSPARENT
    }

    /**
     * Replaces the view's text with a copy whose links are re-checked; movement is enabled only
     * when some clickable span, including mentions and spoilers, remains, and is set to null
     * otherwise.
     */
    fun bindCirclePostLinks(textView: TextView, onPostClick: (Long) -> Unit) {
        val linked = linkCirclePostLinks(textView.text, onPostClick)
        textView.text = linked.text
        textView.movementMethod = if (linked.hasClickableSpan) LinkMovementMethod.getInstance() else null
        textView.highlightColor = Color.TRANSPARENT
        textView.overScrollMode = View.OVER_SCROLL_NEVER
        textView.isVerticalScrollBarEnabled = false
    }

    /**
     * Returns null for blank input, URLs rejected by sanitizeAllowedUrl, and allowed URLs without
     * a showtopic id.
     */
    fun extractShowtopicPostId(rawUrl: String?): Long? {
        if (rawUrl.isNullOrBlank()) {
            return null
        }
        val sanitized = sanitizeAllowedUrl(rawUrl) ?: return null
        return showtopicPattern.find(sanitized)?.groupValues?.get(1)?.toLongOrNull()
    }

    /**
     * Swaps each spoiler marker for a short clickable preview label. Index n matches the marker
     * built in extractSpoilers; a marker missing from the parsed text is skipped.
     */
    private fun applySpoilerSpans(formatted: CharSequence, spoilers: List<SpoilerBlock>): CharSequence {
        if (spoilers.isEmpty()) {
            return formatted
        }
        val builder = SpannableStringBuilder(formatted)
        spoilers.forEachIndexed { index, spoiler ->
            val start = spoilerStart + index + spoilerEnd
            val startIndex = builder.indexOf(start)
            if (startIndex < 0) {
                return@forEachIndexed
            }
            // A blank title falls back to the generic preview label.
            val title = spoiler.title.takeIf { it.isNotBlank() }
            val preview = title?.let { tr("剧透：$it，点此查看") } ?: tr("剧透内容，点此查看")
            builder.replace(startIndex, startIndex + start.length, preview)
            // The inserted preview replaces the marker's length, so the spans cover exactly the
            // preview text.
            val endIndex = startIndex + preview.length
            builder.setSpan(SpoilerClickSpan(spoiler), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(ForegroundColorSpan(Color.parseColor(spoilerColor)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /**
     * For block n, deletes the open marker, finds the close marker after that point, deletes it
     * too, and spans the text between. E.g. with the open marker at 5 and content hi, the close
     * marker sits at 7 after the first delete, so the span covers 5..7.
     */
    private fun applySizeSpans(formatted: CharSequence, sizes: List<SizeBlock>): CharSequence {
        if (sizes.isEmpty()) {
            return formatted
        }
        val builder = SpannableStringBuilder(formatted)
        sizes.forEachIndexed { index, size ->
            val start = sizeStart + index + sizeEnd
            val end = closeSizeStart + index + closeSizeEnd
            val startIndex = builder.indexOf(start)
            if (startIndex < 0) {
                return@forEachIndexed
            }
            builder.delete(startIndex, startIndex + start.length)
            // Searching from startIndex skips close markers that belong to earlier blocks.
            val endIndex = builder.indexOf(end, startIndex)
            if (endIndex < 0) {
                return@forEachIndexed
            }
            builder.delete(endIndex, endIndex + end.length)
            // Empty content gives endIndex equal to startIndex, and no span is set.
            if (endIndex > startIndex) {
                builder.setSpan(
                    AbsoluteSizeSpan(size.sp, true),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return builder
    }

    private fun applyMentionSpans(formatted: CharSequence): CharSequence {
        // Offsets found in this string match builder offsets, because toString keeps the same
        // characters.
        val source = formatted.toString()
        if (!source.contains("[at=")) {
            return formatted
        }
        val matches = mentionPattern.findAll(source).toList()
        if (matches.isEmpty()) {
            return formatted
        }
        val builder = SpannableStringBuilder(formatted)
        // Replace from the end so earlier match ranges stay valid.
        for (match in matches.asReversed()) {
            // A uid that does not fit in a Long or is not positive leaves the raw tag text in
            // place.
            val uid = match.groupValues[1].toLongOrNull() ?: continue
            if (uid <= 0L) {
                continue
            }
            // E.g. [at=42] Bob [/at] becomes @Bob, and [at=42][/at] becomes @42.
            val name = match.groupValues[2].trim().ifEmpty { uid.toString() }
            val text = "@$name"
            val start = match.range.first
            builder.replace(start, match.range.last + 1, text)
            builder.setSpan(
                MentionSpan(uid, Color.parseColor(mentionColor)),
                start,
                start + text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return builder
    }

    /**
     * Existing break and paragraph tags become newlines before encoding, so they are not shown as
     * literal markup.
     */
    private fun toHtml(raw: String, stripSpoilerTags: Boolean): String {
        var html = raw
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace(Regex("(?i)<br\\s*/?>"), "\n")
            .replace(Regex("(?i)</p\\s*>"), "\n")
            .replace(Regex("(?i)<p(?:[\\s/][^>]*)?>"), "")
        // Each closing quote is followed by exactly one blank line, replacing whatever whitespace
        // was there.
        html = html.replace(Regex("(?i)\\[/quote]\\s*"), "[/quote]\n\n")
        // From here any markup left in the post displays as text; only tags inserted by the steps
        // below reach the parser as HTML. Square brackets are not encoded, so the tag regexes
        // still match.
        html = TextUtils.htmlEncode(html)
        if (stripSpoilerTags) {
            html = stripParamTag(html, "spoiler")
            html = stripSimpleTag(html, "spoiler")
        }

        // Links are converted before the style pairs, so b, i or color tags inside a link label
        // are still converted afterward.
        html = replaceUrls(html)
        html = replaceImages(html)
        html = replaceVideo(html)
        html = replacePair(html, "quote", ::wrapQuoteTag)
        html = replacePair(html, "code", ::wrapCodeTag)
        html = replacePair(html, "b", ::wrapBoldTag)
        html = replacePair(html, "i", ::wrapItalicTag)
        html = replacePair(html, "u", ::wrapUnderlineTag)
        html = replacePair(html, "d", ::wrapStrikeTag)
        html = replaceColor(html)
        // Size tags not taken by extractSizes, such as three-digit sizes, and all align tags are
        // dropped here, keeping their content.
        html = stripParamTag(html, "size")
        html = stripParamTag(html, "align")
        html = stripSimpleTag(html, "size")
        html = stripSimpleTag(html, "align")
        // Html.fromHtml collapses raw newlines, so they become explicit breaks as the last step.
        return html.replace("\n", "<br>")
    }

    /**
     * Both [url=target]label[/url] and [url]target[/url] become anchors only when the target
     * passes sanitizeAllowedUrl; otherwise only the trimmed label or target text remains. Labels
     * were already encoded by toHtml, so only the URL is encoded again for the attribute.
     */
    private fun replaceUrls(input: String): String {
        var html = Regex("""\[url=([^\]]+)]([\s\S]*?)\[/url]""", dotAllOptions).replace(input) { match ->
            val url = sanitizeAllowedUrl(match.groupValues[1]) ?: return@replace match.groupValues[2].trim()
            val label = match.groupValues[2].trim().ifEmpty { TextUtils.htmlEncode(url) }
            "<a href=\"${TextUtils.htmlEncode(url)}\">${label}</a>"
        }
        html = Regex("""\[url]([\s\S]*?)\[/url]""", dotAllOptions).replace(html) { match ->
            val url = sanitizeAllowedUrl(match.groupValues[1].trim()) ?: return@replace match.groupValues[1].trim()
            "<a href=\"${TextUtils.htmlEncode(url)}\">${TextUtils.htmlEncode(url)}</a>"
        }
        return html
    }

    /**
     * Images are not loaded; each becomes a colored label followed by the URL as text, and an
     * empty tag is removed.
     */
    private fun replaceImages(input: String): String {
        return Regex("""\[img]([\s\S]*?)\[/img]""", dotAllOptions).replace(input) { match ->
            val url = match.groupValues[1].trim()
            if (url.isEmpty()) {
                return@replace ""
            }
            "<font color=\"$spoilerColor\">${tr("[图片]")} $url</font>"
        }
    }

    /**
     * Same rendering as replaceImages, with a video label.
     */
    private fun replaceVideo(input: String): String {
        return Regex("""\[bvideo]([\s\S]*?)\[/bvideo]""", dotAllOptions).replace(input) { match ->
            val url = match.groupValues[1].trim()
            if (url.isEmpty()) {
                return@replace ""
            }
            "<font color=\"$spoilerColor\">${tr("[视频]")} $url</font>"
        }
    }

    /**
     * Adds one SizeBlock per matched tag in match order, so the list index equals the index
     * written into that tag's markers. Sizes are clamped to 10..36 sp: [size=5] gives 10 and
     * [size=50] gives 36.
     */
    private fun extractSizes(input: String): SizeExtractResult {
        val sizes = mutableListOf<SizeBlock>()
        val text = Regex("""\[size=(\d{1,2})]([\s\S]*?)\[/size]""", dotAllOptions).replace(input) { match ->
            val index = sizes.size
            sizes += SizeBlock(match.groupValues[1].toIntOrNull()?.coerceIn(10, 36) ?: 16)
            "$sizeStart$index$sizeEnd${match.groupValues[2]}$closeSizeStart$index$closeSizeEnd"
        }
        return SizeExtractResult(text, sizes)
    }

    /**
     * Matching is non-greedy, so each opening tag pairs with the nearest following closing tag of
     * the same name.
     */
    private fun replacePair(input: String, tag: String, transform: (String) -> String): String {
        val regex = Regex("\\[$tag]([\\s\\S]*?)\\[/$tag]", dotAllOptions)
        return regex.replace(input) { match -> transform(match.groupValues[1]) }
    }

    /**
     * An invalid color removes the tag but keeps its content uncolored.
     */
    private fun replaceColor(input: String): String {
        return Regex("""\[color=([^\]]+)]([\s\S]*?)\[/color]""", dotAllOptions).replace(input) { match ->
            val color = sanitizeColor(match.groupValues[1]) ?: return@replace match.groupValues[2]
            "<font color=\"$color\">${match.groupValues[2]}</font>"
        }
    }

    private fun stripParamTag(input: String, tag: String): String {
        return Regex("\\[$tag=[^\\]]+]([\\s\\S]*?)\\[/$tag]", dotAllOptions).replace(input) { match ->
            match.groupValues[1]
        }
    }

    private fun stripSimpleTag(input: String, tag: String): String {
        return Regex("\\[$tag]([\\s\\S]*?)\\[/$tag]", dotAllOptions).replace(input) { match ->
            match.groupValues[1]
        }
    }

    /**
     * Each whole spoiler block is replaced by its index marker and its content is stored raw; the
     * optional title after = is trimmed and may be empty.
     */
    private fun extractSpoilers(input: String): SpoilerExtractResult {
        val spoilers = mutableListOf<SpoilerBlock>()
        val text = Regex(
            """\[spoiler(?:=([^\]]+))?]([\s\S]*?)\[/spoiler]""",
            dotAllOptions
        ).replace(input) { match ->
            val index = spoilers.size
            spoilers += SpoilerBlock(
                title = match.groupValues[1].trim(),
                content = match.groupValues[2]
            )
            "$spoilerStart$index$spoilerEnd"
        }
        return SpoilerExtractResult(text, spoilers)
    }

    private fun wrapQuoteTag(value: String): String {
        return "<br><font color=\"$spoilerColor\">${tr("引用：")}<br>${value.trim()}</font>"
    }

    /**
     * Code content is trimmed and set in monospace between line breaks.
     */
    private fun wrapCodeTag(value: String): String {
        return "<br><tt>${value.trim()}</tt><br>"
    }

    private fun wrapBoldTag(value: String): String {
        return "<b>$value</b>"
    }

    private fun wrapItalicTag(value: String): String {
        return "<i>$value</i>"
    }

    private fun wrapUnderlineTag(value: String): String {
        return "<u>$value</u>"
    }

    private fun wrapStrikeTag(value: String): String {
        return "<s>$value</s>"
    }

    /**
     * Re-checks every URLSpan in the text: spans to rejected targets are removed and leave plain
     * text, showtopic links become ShowtopicUrlSpan, and other allowed links are replaced only
     * when sanitizing changed the URL string. Replacements keep the original range and flags.
     */
    private fun linkCirclePostLinks(rawText: CharSequence?, onPostClick: (Long) -> Unit): LinkedText {
        if (rawText == null) {
            // Null text yields empty text with no clickable spans.
            return LinkedText("", false)
        }
        val builder = SpannableStringBuilder(rawText)
        val linkSpans = builder.getSpans(0, builder.length, URLSpan::class.java)
        if (linkSpans.isEmpty()) {
            val clickableSpans = builder.getSpans(0, builder.length, ClickableSpan::class.java)
            return LinkedText(builder, clickableSpans.isNotEmpty())
        }
        linkSpans.forEach { span ->
            val safeUrl = sanitizeAllowedUrl(span.url)
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            val flags = builder.getSpanFlags(span)
            if (safeUrl == null) {
                builder.removeSpan(span)
                return@forEach
            }
            val postId = extractShowtopicPostId(safeUrl)
            if (postId == null) {
                if (safeUrl != span.url) {
                    builder.removeSpan(span)
                    builder.setSpan(URLSpan(safeUrl), start, end, flags)
                }
                return@forEach
            }
            builder.removeSpan(span)
            builder.setSpan(ShowtopicUrlSpan(postId, onPostClick), start, end, flags)
        }
        val clickableSpans = builder.getSpans(0, builder.length, ClickableSpan::class.java)
        return LinkedText(builder, clickableSpans.isNotEmpty())
    }

    // Only http(s) links to the forum's own host are kept; bare host links get https added.
    private fun sanitizeAllowedUrl(value: String?): String? {
        // Quotes are removed so the value cannot end the href attribute early; &amp; is undone
        // because the text was encoded before links are parsed.
        val normalized = value?.trim()
            ?.replace("\"", "")
            ?.replace("'", "")
            ?.replace("&amp;", "&")
            ?: return null
        if (normalized.isBlank()) {
            return null
        }
        val candidate = when {
            normalized.equals(allowedLinkHost, ignoreCase = true) -> "https://$normalized"
            normalized.startsWith("$allowedLinkHost/", ignoreCase = true) -> "https://$normalized"
            normalized.startsWith("$allowedLinkHost?", ignoreCase = true) -> "https://$normalized"
            normalized.startsWith("$allowedLinkHost#", ignoreCase = true) -> "https://$normalized"
            else -> normalized
        }
        val uri = Uri.parse(candidate)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        // Any other scheme, or none, is rejected; a relative path, for example, has a null scheme.
        if (scheme != "https" && scheme != "http") {
            return null
        }
        // Host comparison is exact after lowercasing, so any other host or subdomain is rejected.
        if (host != allowedLinkHost) {
            return null
        }
        return candidate
    }

    /**
     * Accepts three or six hex digits with or without a leading #, and always returns them with #;
     * e.g. abc gives #abc and red gives null.
     */
    private fun sanitizeColor(value: String): String? {
        val normalized = value.trim().removePrefix("#")
        val pattern = Pattern.compile("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}")
        return if (pattern.matcher(normalized).matches()) {
            "#$normalized"
        } else {
            null
        }
    }

    /**
     * Raw input and every fixed label pass through ChineseConverter.convert before use.
     */
    private fun tr(value: String): String = ChineseConverter.convert(value).toString()

    /**
     * content holds the raw post text of one spoiler and is formatted only when the spoiler is
     * expanded.
     */
    data class SpoilerBlock(
        val title: String,
        val content: String
    )

    data class SizeBlock(
        val sp: Int
    )

    data class SpoilerExtractResult(
        val text: String,
        val spoilers: List<SpoilerBlock>
    )

    data class SizeExtractResult(
        val text: String,
        val sizes: List<SizeBlock>
    )

    data class LinkedText(
        val text: CharSequence,
        val hasClickableSpan: Boolean
    )

    class ShowtopicUrlSpan(
        private val postId: Long,
        private val onPostClick: (Long) -> Unit
    ) : URLSpan("showtopic://$postId") {
        override fun onClick(widget: View) {
            onPostClick(postId)
        }
    }

    class MentionSpan(
        val uid: Long,
        private val linkColor: Int = Color.parseColor(mentionColor)
    ) : ClickableSpan() {
        /**
         * Null until bindMentionClicks sets it, so a tap before then does nothing.
         */
        var onMentionClick: ((Long) -> Unit)? = null

        override fun onClick(widget: View) {
            onMentionClick?.invoke(uid)
        }

        /**
         * Draws mentions bold in their color without the default link underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
            ds.isUnderlineText = false
            ds.typeface = Typeface.create(ds.typeface, Typeface.BOLD)
        }
    }

    class SpoilerClickSpan(
        private val spoiler: SpoilerBlock
    ) : ClickableSpan() {
        // Expands the collapsed spoiler in place with its formatted content.
        override fun onClick(widget: View) {
            val view = widget as? TextView ?: return
            val sourceText = view.text ?: return
            // Works on a copy of the view's text and finds this span's own range in it; returns if
            // the span is no longer attached.
            val builder = SpannableStringBuilder(sourceText)
            val start = builder.getSpanStart(this)
            val end = builder.getSpanEnd(this)
            if (start < 0 || end <= start) {
                return
            }
            val title = spoiler.title.takeIf { it.isNotBlank() }
            val header = title?.let { tr("剧透：$it\n") } ?: tr("剧透\n")
            // Content goes through format, so nested spoilers become new collapsed previews;
            // mention spans created here have no click callback until bindMentionClicks runs on
            // the view again.
            val replacement = SpannableStringBuilder(header).append(format(spoiler.content))
            builder.replace(start, end, replacement)
            view.text = ForumEmojiRenderer.renderForTextView(view, builder)
            // The movement method is set again so that links and spoilers in the expanded content
            // respond to taps.
            view.movementMethod = LinkMovementMethod.getInstance()
            view.highlightColor = Color.TRANSPARENT
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.parseColor(spoilerColor)
            ds.isUnderlineText = false
            ds.typeface = Typeface.DEFAULT_BOLD
        }
    }
}
