/*
 * Lets an EditText show chapter HTML with each img tag turned into one object character that
 * carries a ChapterImageNode and an image span, and turns that text back into HTML. setHtml and
 * insertUpload place the characters and spans, and loadImageNodes then swaps each placeholder for
 * a sized bitmap once the view has a width. Uploaded images with an attachment id are tracked in
 * temporaryImages, and the text watcher reports any whose character has been deleted through
 * onTemporaryImageRemoved. markImagesPersisted and cleanupUnpersistedUploads each empty that map,
 * so only uploads added since then can be reported again.
 */
package com.melvidex.bilinovel.author

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.widget.EditText
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.melvidex.bilinovel.http.Service.ChapterAttachUploadData

class ChapterRichContentEditor(
    private val editor: EditText,
    private val onTemporaryImageRemoved: (ChapterImageNode) -> Unit
) {
    /**
     * Keyed by attachment id, so a second node with the same id replaces the first entry.
     */
    private val temporaryImages = linkedMapOf<Int, ChapterImageNode>()
    /**
     * Set while setHtml replaces the whole text, so the watcher skips its cleanup pass then.
     */
    private var suppressWatcher = false

    init {
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (!suppressWatcher) {
                    cleanupRemovedTemporaryImages(s)
                }
            }
        })
    }

    fun setHtml(html: String) {
        suppressWatcher = true
        temporaryImages.clear()
        val content = SpannableStringBuilder(html)
        // Matches are replaced from last to first: a 20-character tag at offset 5 shrinks to one
        // character and shifts everything after it by 19, which would spoil the offsets of later
        // matches if they were handled first.
        imageTagRegex.findAll(html).toList().asReversed().forEach { match ->
            val src = match.groupValues[1]
            val tag = match.value
            val start = match.range.first
            val end = match.range.last + 1
            content.replace(start, end, IMAGE_OBJECT.toString())
            // Loaded images start out persisted, so deleting them never fires the removal
            // callback.
            applyImageNode(content, start, src, tag, cleanupOnRemove = false)
        }
        editor.setText(content)
        editor.setSelection(content.length)
        suppressWatcher = false
        loadImageNodes()
    }

    fun toHtml(): String {
        val content = editor.text ?: return ""
        // Spans are sorted by start because getSpans gives no order that toHtml can use; empty or
        // detached spans are dropped.
        val spans = content.getSpans(0, content.length, ChapterImageNode::class.java)
            .mapNotNull { node ->
                val start = content.getSpanStart(node)
                val end = content.getSpanEnd(node)
                if (start >= 0 && end > start) PositionedNode(start, end, node) else null
            }
            .sortedBy { it.start }
        val html = StringBuilder()
        var cursor = 0
        // For "ab" + object + "cd" with a node on 2..3, this yields "ab", then node.html, then
        // "cd"; a span that starts before the cursor overlaps one already written and is skipped.
        spans.forEach { positioned ->
            if (positioned.start < cursor) {
                return@forEach
            }
            appendPlainText(html, content.subSequence(cursor, positioned.start))
            html.append(positioned.node.html)
            cursor = positioned.end
        }
        appendPlainText(html, content.subSequence(cursor, content.length))
        return html.toString()
    }

    fun insertUpload(upload: ChapterAttachUploadData) {
        // Nothing is inserted when the upload has no preview URL; a missing insertHtml falls back
        // to a plain img tag built from that URL.
        val previewUrl = upload.previewUrl.takeIf { it.isNotBlank() } ?: return
        val html = upload.insertHtml.takeIf { it.isNotBlank() }
            ?: "<img src=\"$previewUrl\" class=\"imagecontent\">"
        val content = editor.text ?: return
        // selectionStart is -1 when there is no selection, so the insert then goes at the start.
        val start = editor.selectionStart.coerceAtLeast(0)
        // This insert runs the watcher before the new node exists, so the new upload cannot be
        // reported as removed by it.
        content.insert(start, "\n\n$IMAGE_OBJECT\n\n")
        // With the cursor at 10, the object lands at 12 and the cursor moves to 13, after the
        // image.
        val objectIndex = start + 2
        applyImageNode(
            content = content,
            start = objectIndex,
            url = previewUrl,
            html = html,
            cleanupOnRemove = upload.attachId > 0
        )
        editor.setSelection(objectIndex + 1)
        loadImageNodes()
    }

    /**
     * After this, deleting any image present now no longer calls onTemporaryImageRemoved.
     */
    fun markImagesPersisted() {
        temporaryImages.clear()
        val content = editor.text ?: return
        content.getSpans(0, content.length, ChapterImageNode::class.java).forEach {
            it.cleanupOnRemove = false
        }
    }

    /**
     * Reports every tracked upload whether or not its character is still in the text; the map is
     * emptied first so a second call reports nothing.
     */
    fun cleanupUnpersistedUploads() {
        val pending = temporaryImages.values.toList()
        temporaryImages.clear()
        pending.forEach { node ->
            node.cleanupOnRemove = false
            onTemporaryImageRemoved(node)
        }
    }

    private fun applyImageNode(
        content: Editable,
        start: Int,
        url: String,
        html: String,
        cleanupOnRemove: Boolean
    ) {
        val end = start + 1
        val node = ChapterImageNode(
            attachId = extractAttachId(url),
            url = url,
            html = html,
            cleanupOnRemove = cleanupOnRemove
        )
        // Deleting the object character leaves these EXCLUSIVE_EXCLUSIVE spans empty, and the
        // editable then drops them, which is how removal is detected.
        content.setSpan(node, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.setSpan(
            ChapterEditorImageSpan(placeholderDrawable(), dp(8)),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Only tracked nodes can later be reported by cleanupRemovedTemporaryImages.
        if (cleanupOnRemove && node.attachId > 0) {
            temporaryImages[node.attachId] = node
        }
    }

    private fun cleanupRemovedTemporaryImages(content: Editable?) {
        if (content == null || temporaryImages.isEmpty()) {
            return
        }
        // Ids of tracked-style nodes still present in the text; any tracked id missing from this
        // set has been deleted.
        val currentIds = content.getSpans(0, content.length, ChapterImageNode::class.java)
            .filter { it.cleanupOnRemove && it.attachId > 0 }
            .map { it.attachId }
            .toSet()
        val removedIds = temporaryImages.keys.filterNot(currentIds::contains)
        removedIds.forEach { attachId ->
            temporaryImages.remove(attachId)?.let { node ->
                node.cleanupOnRemove = false
                onTemporaryImageRemoved(node)
            }
        }
    }

    private fun loadImageNodes() {
        // Image sizes depend on the editor width, so wait until it has been laid out.
        if (editor.width <= 0) {
            editor.post {
                loadImageNodes()
            }
            return
        }
        val content = editor.text ?: return
        content.getSpans(0, content.length, ChapterImageNode::class.java).forEach { node ->
            if (!node.loaded) {
                loadImageNode(node)
            }
        }
    }

    private fun loadImageNode(node: ChapterImageNode) {
        Glide.with(editor)
            .asBitmap()
            .load(GlideUrl(node.url, imageHeaders(node.url)))
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val content = editor.text ?: return
                    // The span is looked up again because the text may have changed or lost the
                    // node while the image loaded.
                    val start = content.getSpanStart(node)
                    val end = content.getSpanEnd(node)
                    if (start < 0 || end <= start) {
                        return
                    }
                    val drawable = BitmapDrawable(editor.resources, resource)
                    val maxWidth = (editor.width - editor.paddingLeft - editor.paddingRight).coerceAtLeast(1)
                    val aspectRatio = if (resource.width > 0) {
                        resource.height.toFloat() / resource.width
                    } else {
                        0.75f
                    }
                    val maxHeight = dp(420)
                    var width = maxWidth
                    // Fits the image to the text width, at least dp(96) tall; with density 2,
                    // width 1000 and an 800x1200 image, the ratio is 1.5 and the height 1500
                    // exceeds 840, so it becomes 560 wide by 840 tall.
                    var height = (width * aspectRatio).toInt().coerceAtLeast(dp(96))
                    if (height > maxHeight) {
                        width = (maxHeight / aspectRatio).toInt().coerceAtLeast(dp(96)).coerceAtMost(maxWidth)
                        height = maxHeight
                    }
                    drawable.setBounds(0, 0, width, height)
                    replaceImageSpan(content, start, end, drawable)
                    node.loaded = true
                    // Redraw and relayout so the line height follows the new bitmap size.
                    editor.invalidate()
                    editor.requestLayout()
                }

                override fun onLoadCleared(placeholder: Drawable?) = Unit
            })
    }

    private fun replaceImageSpan(content: Editable, start: Int, end: Int, drawable: Drawable) {
        // The old span is removed first so the range holds a single image span.
        content.getSpans(start, end, ChapterEditorImageSpan::class.java).forEach {
            content.removeSpan(it)
        }
        content.setSpan(
            ChapterEditorImageSpan(drawable, dp(8)),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun placeholderDrawable(): Drawable {
        val drawable = ColorDrawable(Color.rgb(232, 226, 216))
        // Before layout the width is 0, so the dp(180) minimum sets the placeholder size.
        val width = (editor.width - editor.paddingLeft - editor.paddingRight).coerceAtLeast(dp(180))
        drawable.setBounds(0, 0, width, dp(148))
        return drawable
    }

    private fun extractAttachId(url: String): Int {
        // Backslashes become slashes first; "/attachment/1/2/_draft/3/456.jpg" yields 456, and a
        // URL without a match yields 0.
        return attachIdRegex.find(url.replace("\\", "/"))
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?: 0
    }

    private fun imageHeaders(url: String): LazyHeaders {
        // The Referer depends on which host name the URL contains; any other URL gets the default.
        val referer = when {
            url.contains("reader-mirror.example", ignoreCase = true) -> "https://www.reader-mirror.example/"
            url.contains("reader-home.example", ignoreCase = true) -> "https://www.reader-home.example/"
            else -> "https://www.reader-home.example/"
        }
        return LazyHeaders.Builder().run {
            addHeader("Referer", referer)
            addHeader("User-Agent", USER_AGENT)
            addHeader("Accept", "image/webp,image/apng,image/*,*/*;q=0.9")
            addHeader("Accept-Language", "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7")
            build()
        }
    }

    /**
     * Object characters are dropped so only node HTML stands for images; a literal U+FFFC in the
     * text is dropped too.
     */
    private fun appendPlainText(builder: StringBuilder, value: CharSequence) {
        for (index in value.indices) {
            val ch = value[index]
            if (ch != IMAGE_OBJECT) {
                builder.append(ch)
            }
        }
    }

    private fun dp(value: Int): Int {
        // Scales by screen density and truncates toward zero.
        return (value * editor.resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * U+FFFC, the object replacement character each image occupies in the text.
         */
        private const val IMAGE_OBJECT = '\uFFFC'
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13; Pixel 6) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
        /**
         * Group 1 is the src value, in single or double quotes, with any attributes before or
         * after it.
         */
        private val imageTagRegex = Regex("""<img\s+[^>]*src=["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)
        private val attachIdRegex =
            Regex("""/attachment/\d+/\d+/(?:_draft/\d+|_edit/\d+|\d+)/(\d+)\.[A-Za-z0-9]+""", RegexOption.IGNORE_CASE)
    }

    /**
     * Span range kept with its node so toHtml can sort and slice by position.
     */
    data class PositionedNode(
        val start: Int,
        val end: Int,
        val node: ChapterImageNode
    )
}
