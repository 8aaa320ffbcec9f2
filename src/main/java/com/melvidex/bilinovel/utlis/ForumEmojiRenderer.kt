/*
 * Turns bracketed emoji labels in forum text into inline images loaded from app assets. On first
 * use, catalog() reads a tab-separated manifest into a label-to-asset map and one alternation
 * regex, and caches both for the life of the process. render() finds every label in the text with
 * that regex and covers each match with a ForumEmojiSpan. The images come from drawableFor(),
 * which keeps decoded bitmaps in a shared LRU cache. renderForTextView() derives the image size
 * and padding from a TextView's text size and screen density.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.ReplacementSpan
import android.util.LruCache
import android.widget.TextView
import java.util.regex.Pattern

object ForumEmojiRenderer {

    private const val MANIFEST_PATH = "composer_emoji/manifest.tsv"

    /**
     * Volatile so a catalog published inside the synchronized block is seen by threads that take
     * the fast path without the lock.
     */
    @Volatile
    private var cachedCatalog: EmojiCatalog? = null

    /**
     * The budget is counted in kilobytes, about 8 MB in all, and each bitmap counts as at least 1
     * so that tiny images still take space.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(8192) {
        override fun sizeOf(key: String, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
    }

    /**
     * Double-checked locking: the first check skips the lock once the catalog exists, and the
     * second stops two threads that both missed from parsing the manifest twice.
     */
    private fun catalog(context: Context): EmojiCatalog {
        cachedCatalog?.let { return it }
        return synchronized(this) {
            cachedCatalog?.let { return it }
            val labelToAsset = linkedMapOf<String, String>()
            // Any exception while reading stops parsing, but whatever labels were collected so far
            // are still built into the catalog and cached.
            runCatching {
                // Each manifest line holds an asset path and a label, separated by a tab.
                context.applicationContext.assets.open(MANIFEST_PATH).bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        val cols = line.split('\t', limit = 2)
                        val assetPath = cols.getOrNull(0)?.trim().orEmpty()
                        val label = cols.getOrNull(1)?.trim().orEmpty()
                        if (assetPath.isBlank() || label.isBlank()) return@forEach
                        // putIfAbsent means the first manifest line wins for a duplicated label,
                        // and the converted form added next never overrides an existing label.
                        labelToAsset.putIfAbsent(label, assetPath)
                        labelToAsset.putIfAbsent(ChineseConverter.convert(label).toString(), assetPath)
                    }
                }
            }
            val sortedKeys = labelToAsset.keys
                .filter { it.isNotBlank() }
                .sortedByDescending { it.length }
            val pattern = if (sortedKeys.isEmpty()) {
                // Used only when the map is empty, and render() returns before running the pattern
                // in that case.
                Regex("\$^")
            } else {
                Regex(sortedKeys
                    .joinToString(separator = "|", transform = Pattern::quote))
            }
            EmojiCatalog(labelsToAsset = labelToAsset, pattern = pattern).also { cachedCatalog = it }
        }
    }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun drawableFor(context: Context, assetPath: String, sizePx: Int): Drawable? {
        // A null result from decoding is neither cached nor returned as a drawable, so the match
        // is skipped, and the next call tries to decode again.
        val bitmap = bitmapCache.get(assetPath) ?: runCatching {
            context.applicationContext.assets.open(assetPath).use { input ->
                BitmapFactory.decodeStream(input)
            }
        }.getOrNull()?.also { bitmapCache.put(assetPath, it) } ?: return null

        return BitmapDrawable(context.resources, bitmap).apply {
            // The bounds are a square of sizePx whatever the image's aspect ratio, and
            // ForumEmojiSpan relies on these bounds for its width and height.
            setBounds(0, 0, sizePx, sizePx)
        }
    }

    fun render(
        context: Context,
        source: CharSequence,
        emojiSizePx: Int,
        horizontalPaddingPx: Int = 0,
    ): CharSequence {
        val raw = source.toString()
        // A cheap early exit for text that has no opening bracket.
        if (!raw.contains('[')) return source
        val catalog = catalog(context)
        if (catalog.labelsToAsset.isEmpty()) return source

        // Matching runs on the plain string, which has the same length and indices as source, so
        // the match ranges can be used on the spannable.
        val matches = catalog.pattern.findAll(raw).toList()
        if (matches.isEmpty()) return source

        val spannable = SpannableStringBuilder(source)
        // Spans from an earlier render are removed first, so rendering the same text again does
        // not stack images.
        spannable.getSpans(0, spannable.length, ForumEmojiSpan::class.java).forEach(spannable::removeSpan)

        for (match in matches) {
            val assetPath = catalog.labelsToAsset[match.value] ?: continue
            val drawable = drawableFor(context, assetPath, emojiSizePx) ?: continue
            spannable.setSpan(
                ForumEmojiSpan(
                    drawable = drawable,
                    horizontalPaddingPx = horizontalPaddingPx,
                ),
                match.range.first,
                match.range.last + 1,
                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return spannable
    }

    fun renderForTextView(textView: TextView, source: CharSequence): CharSequence {
        // For example, 16sp text at density 2 gives 32px, and 32 × 1.65 = 52.8, which truncates to
        // 52. That lies within the clamp of dp 22 = 44 to dp 34 = 68, so it stays at 52.
        val emojiSize = (textView.textSize * 1.65f).toInt()
            .coerceIn(dp(textView.context, 22), dp(textView.context, 34))
        return render(
            context = textView.context,
            source = source,
            emojiSizePx = emojiSize,
            horizontalPaddingPx = dp(textView.context, 2),
        )
    }

    data class EmojiCatalog(
        val labelsToAsset: Map<String, String>,
        val pattern: Regex,
    )

    class ForumEmojiSpan(
        private val drawable: Drawable,
        private val horizontalPaddingPx: Int,
    ) : ReplacementSpan() {

        /**
         * When the image is taller than the font, the line metrics grow by the difference, split
         * between top and bottom. For example, ascent -30 and descent 8 give 38, and a width of 52
         * leaves 14 extra, so ascent becomes -37 and descent 15. With an odd difference, the
         * bottom gets the extra pixel. The width is used as the height because the bounds are
         * square.
         */
        override fun getSize(
            paint: Paint,
            text: CharSequence?,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int {
            val drawableWidth = drawable.bounds.width()
            if (fm != null) {
                val metrics = paint.fontMetricsInt
                val targetHeight = metrics.descent - metrics.ascent
                if (drawableWidth > targetHeight) {
                    val extra = drawableWidth - targetHeight
                    val extraTop = extra / 2
                    val extraBottom = extra - extraTop
                    fm.ascent = metrics.ascent - extraTop
                    fm.descent = metrics.descent + extraBottom
                    fm.top = fm.ascent
                    fm.bottom = fm.descent
                } else {
                    fm.ascent = metrics.ascent
                    fm.descent = metrics.descent
                    fm.top = metrics.top
                    fm.bottom = metrics.bottom
                }
            }
            return drawableWidth + horizontalPaddingPx * 2
        }

        override fun draw(
            canvas: Canvas,
            text: CharSequence?,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) {
            val metrics = paint.fontMetricsInt
            // Baseline y plus half of (descent + ascent) gives the text's vertical middle. For
            // example, y = 100, ascent -30 and descent 8 give 89, and a 52px image then starts at
            // 63.
            val lineCenter = y + (metrics.descent + metrics.ascent) / 2
            val drawableTop = lineCenter - drawable.bounds.height() / 2
            canvas.save()
            canvas.translate(x + horizontalPaddingPx, drawableTop.toFloat())
            drawable.draw(canvas)
            canvas.restore()
        }
    }
}
