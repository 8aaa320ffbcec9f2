/*
 * Lays out a flat list of reader entries in a RecyclerView as chapter titles, text paragraphs or
 * illustrations, choosing each row's kind from which entity fields are non-empty. Text size,
 * padding and colour are kept on the adapter and passed into each holder on every bind. The update
 * methods change these values and then rebind all rows. Text rows take their spacing and
 * formatting from reader helper functions and drop the outer padding on the first and last rows.
 * Image rows size themselves to the screen width before the load starts, and a tap either goes to
 * the host context's overlay or opens a preview dialog.
 */
package com.melvidex.bilinovel.NovelRead.NovelReadAdapter

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ReplacementSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.NovelRead.Entity.TextEntity
import com.melvidex.bilinovel.NovelRead.ImagePreviewDialog
import com.melvidex.bilinovel.NovelRead.illustrationDescription
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.enableReaderHeimuReveal
import com.melvidex.bilinovel.utlis.formatReaderText
import com.melvidex.bilinovel.utlis.loadWithReferer
import com.melvidex.bilinovel.utlis.readerDisplayText
import com.melvidex.bilinovel.utlis.readerSmallTextReductionPx
import com.melvidex.bilinovel.utlis.readerTextBottomPadding
import com.melvidex.bilinovel.utlis.readerTextLineSpacingExtraPx
import com.melvidex.bilinovel.utlis.readerTextTopPadding
import java.util.regex.Pattern
import kotlin.math.roundToInt

/**
 * Positions passed to every override are indexes into items, so the list must not change without a
 * matching notify call.
 */
class TextAdapter(private val items: List<TextEntity>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These defaults apply until updateTextSize or updateTextColor is called. padding is never
     * applied directly; it only feeds the reader padding helpers.
     */
    private var textSize: Float = 20f
    private var padding: Int = 16
    private var textColor: Int = Color.parseColor("#2F2A22")

    companion object {
        private const val TYPE_CHAPTER = 0
        private const val TYPE_TEXT = 1
        private const val TYPE_IMAGE = 2
    }

    /**
     * chapterName is checked first, so an entry with both a chapter name and an image URL becomes
     * a chapter row. An entry with neither becomes a text row.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            items[position].chapterName.isNotEmpty() -> TYPE_CHAPTER
            items[position].imageUrl.isNotEmpty() -> TYPE_IMAGE
            else -> TYPE_TEXT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_CHAPTER -> {
                val view = inflater.inflate(R.layout.item_chapter_name, parent, false)
                ChapterViewHolder(view)
            }
            TYPE_IMAGE -> {
                val view = inflater.inflate(R.layout.item_image, parent, false)
                ImageViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_text, parent, false)
                TextViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Dispatch goes by holder class, which matches the type chosen in onCreateViewHolder for the
     * same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is ChapterViewHolder -> holder.bind(item.chapterName, item, textColor)
            is TextViewHolder -> holder.bind(
                item.text,
                item,
                textSize,
                padding,
                textColor,
                position == 0,
                position == items.lastIndex
            )
            is ImageViewHolder -> {
                // A NetworkRequestUtil is built on each image bind, and only when the row's
                // context is a LifecycleOwner. Otherwise null is passed through to the preview
                // dialog.
                val act = holder.itemView.context as? LifecycleOwner
                val netTool = act?.let { NetworkRequestUtil(it.lifecycleScope, holder.itemView.context) }
                holder.bind(item.imageUrl, item.aspectRatio, item, netTool)
            }
        }
    }

    /**
     * entity is backed by a lateinit field, so reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    class ChapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val chapterName: TextView = itemView.findViewById(R.id.chapterName)
        private lateinit var ent: TextEntity
        val entity get() = ent

        fun bind(title: String, entity: TextEntity, textColor: Int) {
            this.ent = entity
            chapterName.text = title
            chapterName.setTextColor(textColor)
            // These four settings match the ones applied to body text in TextViewHolder.bind.
            chapterName.setIncludeFontPadding(true)
            chapterName.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            chapterName.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
            chapterName.paint.isElegantTextHeight = false
        }
    }

    class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textContent: TextView = itemView.findViewById(R.id.textContent)
        private lateinit var ent: TextEntity
        val entity get() = ent

        /**
         * Strips every <rp> block, then replaces each <ruby>base<rt>reading</rt></ruby> with just
         * the base text carrying a RubySpan for the reading.
         */
        private fun parseRubyText(text: String): SpannableString {
            // 首先移除所有<rp>标签内的内容
            //清除ruby标签内的rp标签的内容
            val rpPattern = Pattern.compile("<rp>.*?</rp>", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
            val cleanedText = rpPattern.matcher(text).replaceAll("")

            val spannableStringBuilder  = SpannableStringBuilder (cleanedText)
            // Unlike rpPattern, this regex is case-sensitive and has no DOTALL flag, so ruby
            // markup that spans a line break is not matched.
            val regex = "<ruby>(.*?)<rt>(.*?)</rt></ruby>".toRegex()

            // Matches are handled from last to first, so each replacement shrinks only text after
            // the earlier matches and their ranges stay valid.
            val matches = regex.findAll(cleanedText).toList().asReversed()

            matches.forEach {  matchResult ->
                val originalText = matchResult.groupValues[1]
                val rubyText = matchResult.groupValues[2]
                val start = matchResult.range.first

                // For "a<ruby>X<rt>ks</rt></ruby>" the match covers 1..25. That is replaced by
                // "X", and the span is set from 1 to 2.
                spannableStringBuilder .replace(start, matchResult.range.last + 1, originalText)

                val end = start + originalText.length

                // The span keeps the TextView's pixel text size as it is when parsing runs.
                val span = RubySpan(rubyText, textContent.textSize)
                spannableStringBuilder .setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return SpannableString (spannableStringBuilder )
        }

        /**
         * setTextSize must run before formatReaderText, because the formatter reads
         * textContent.textSize in pixels.
         */
        fun bind(
            content: String,
            entity: TextEntity,
            textSize: Float,
            padding: Int,
            textColor: Int,
            isPageFirstItem: Boolean,
            isPageLastItem: Boolean
        ) {
            this.ent = entity
            textContent.setTextSize(textSize)
            textContent.setTextColor(textColor)
            textContent.setIncludeFontPadding(true)
            textContent.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            textContent.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
            textContent.paint.isElegantTextHeight = false
            // With a multiplier of 1.0, line spacing comes only from the extra pixels returned by
            // the helper.
            textContent.setLineSpacing(readerTextLineSpacingExtraPx(textContent.context), 1.0f)
            // Position 0 gets no top padding and the last index gets no bottom padding. Every
            // other row uses helper values derived from the adapter's padding.
            textContent.setPadding(
                textContent.paddingLeft,
                if (isPageFirstItem) 0 else readerTextTopPadding(padding),
                textContent.paddingRight,
                if (isPageLastItem) 0 else readerTextBottomPadding(padding)
            )
            textContent.gravity = if (entity.isCenterAligned) Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.START
            val displayText = readerDisplayText(
                rawText = content,
                isContinuation = entity.isContinuation,
                isCenterAligned = entity.isCenterAligned
            )
            textContent.text = formatReaderText(
                text = displayText,
                textSizePx = textContent.textSize,
                smallTextReductionPx = readerSmallTextReductionPx(textContent.context)
            )
            // Called after the text is set, so it acts on the formatted content.
            textContent.enableReaderHeimuReveal()
        }
    }

    /**
     * entity has the same lateinit rule as the other holders. The click listener captures url and
     * networkRequestUtil from the latest bind.
     */
    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        private lateinit var ent: TextEntity
        val entity get() = ent

        fun bind(url: String, aspectRatio: Double, entity: TextEntity, networkRequestUtil: NetworkRequestUtil?) {
            this.ent = entity
            val desc = entity.illustrationDescription(imageView.context)
            imageView.contentDescription = desc
            // 清除之前的加载
            imageView.setImageDrawable(null)
            // Cancels any load still pending for this recycled view, so an old request cannot fill
            // it.
            Glide.with(itemView.context).clear(imageView)
            // 记录当前url，供加载回调校验
            imageView.tag = url
            // 计算视图宽度（减去左右padding）
            val displayMetrics = itemView.context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            // With 15dp on each side, a 1080px screen at density 3 gives paddingPx 45 and
            // targetWidth 990.
            val paddingPx = (15 * displayMetrics.density).toInt() // 15dp padding
            val targetWidth = screenWidth - paddingPx * 2

            // aspectRatio is width over height. A ratio of 0.75 on a width of 990 gives a height
            // of (990 / 0.75) = 1320.
            if (aspectRatio > 0) {
                // 已知宽高比，直接计算高度
                val layoutParams = imageView.layoutParams
                layoutParams.width = targetWidth
                // 根据宽高比计算高度
                layoutParams.height = (targetWidth / aspectRatio).toInt()
                imageView.layoutParams = layoutParams

                imageView.loadWithReferer(url, R.drawable.book_cover_no, true, screenWidth)
            } else {
                // 未知宽高比，使用回调获取尺寸
                // 设置初始占位尺寸（高为宽的4/3）
                val layoutParams = imageView.layoutParams
                layoutParams.width = targetWidth
                // Integer math multiplies before dividing, so 990 * 4 / 3 = 1320 with no early
                // truncation.
                layoutParams.height = targetWidth * 4 / 3
                imageView.layoutParams = layoutParams

                // 加载图片并获取尺寸回调
                imageView.loadWithReferer(url, R.drawable.book_cover_no, true, screenWidth) { drawable ->
                    // 图片加载完成后，根据实际尺寸调整
                    if (imageView.tag == url) { // 确保这是同一个图片
                        val intrinsicWidth = drawable.intrinsicWidth
                        val intrinsicHeight = drawable.intrinsicHeight
                        // The check skips resizing for drawables that report no intrinsic size
                        // (-1) or a zero size, leaving the 4:3 placeholder height.
                        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                            // 计算实际宽高比
                            val ratio = intrinsicWidth.toDouble() / intrinsicHeight
                            val layoutParams = imageView.layoutParams
                            layoutParams.width = targetWidth
                            // For an 800x600 image, ratio is 1.333, so a width of 990 gives a
                            // height of 742.
                            layoutParams.height = (targetWidth / ratio).toInt()
                            imageView.layoutParams = layoutParams
                        }
                    }
                }
            }

            imageView.setOnClickListener {
                val hostCtx = itemView.context
                // The host's overlay is asked first. If it consumes the tap, no preview opens.
                if ((hostCtx as? ReaderTapOverlayHost)?.consumeReaderTapForOverlay() == true) {
                    return@setOnClickListener
                }
                val act = hostCtx as? LifecycleOwner
                // The description is built again from the host context when the tap happens.
                val desc = entity.illustrationDescription(hostCtx!!)
                ImagePreviewDialog(
                    context = hostCtx,
                    imageUrl = url,
                    networkRequestUtil = networkRequestUtil,
                    lifecycleOwner = act,
                    imageDescription = desc
                ).show()
            }
        }
    }

    /**
     * Replaces the base run. It draws the base at the normal baseline and the reading above it at
     * half size, centred over the base width.
     */
    class RubySpan(private val rubyText: String, private val textSize: Float) : ReplacementSpan() {
        override fun draw(
            canvas: Canvas,
            text: CharSequence?,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {
            //原文
            canvas.drawText(text!!, start, end, x, y.toFloat(), paint)

            //注音
            val rubyPaint = Paint(paint)
            // The ruby paint is a copy, so changing its size and boldness does not alter the paint
            // used for the base text.
            rubyPaint.textSize = rubyPaint.textSize * 0.5f
            rubyPaint.isFakeBoldText = true
            val rubyWidth = rubyPaint.measureText(rubyText)
            // 计算注音的位置 (居中对齐到上方)
            val rubyX = x + (paint.measureText(text, start, end) - rubyWidth) / 2
            // 计算注音的y坐标，在文本上方
            val rubyY = top - rubyPaint.ascent() - 14 - (textSize * 0.1)
            canvas.drawText(rubyText, rubyX, rubyY.toFloat(), rubyPaint)
        }

        override fun getSize(
            paint: Paint,
            text: CharSequence?,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?
        ): Int {
            // The width is the base text's width only, and fm is not modified. The span therefore
            // does not widen for a longer reading or change the line's metrics.
            return paint.measureText(text, start, end).roundToInt()
        }
    }

    fun updateTextColor(newColor: Int) {
        textColor = newColor
        // notifyDataSetChanged rebinds every visible row with the new colour.
        notifyDataSetChanged()
    }

    fun updateTextSize(newSize: Float, padding: Int) {
        textSize = newSize
        this.padding = padding
        // Every row is rebound, so text rows use the new size and padding in their next bind.
        notifyDataSetChanged()
    }
}
