/*
 * Feeds a RecyclerView with one flat list of TextEntity rows so chapters read as a single
 * continuous scroll. getItemViewType picks one of five row kinds from entity fields,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder passes in the current text
 * size, padding, colour, listeners and page height. Every list change goes through mutateDataSet,
 * and every style change through notifyDataSnapshotChanged; both re-post themselves while the
 * RecyclerView is computing layout and then rebind every row. Comment-entry rows share one count
 * cache owned by the adapter, and their controllers are released when the row is recycled.
 */
package com.melvidex.bilinovel.NovelRead.NovelReadAdapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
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
import com.melvidex.bilinovel.NovelRead.ChapterCommentEntryController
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
import kotlin.math.roundToInt

class ContinuousScrollAdapter(
    initialItems: List<TextEntity>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    companion object {
        private const val TYPE_CHAPTER = 0
        private const val TYPE_TEXT = 1
        private const val TYPE_IMAGE = 2
        private const val TYPE_CHAPTER_COMMENT = 3
        private const val TYPE_READER_END = 4
    }

    /**
     * Private mutable copy of the initial list, so later changes here never touch the caller's
     * list and the caller's list never changes the adapter.
     */
    private val items = initialItems.toMutableList()
    /**
     * Set only while attached; read to defer notifications during layout and to size the reader
     * end page to the visible height.
     */
    private var attachedRecyclerView: RecyclerView? = null
    private var onOpenBookDetailClickListener: (() -> Unit)? = null
    private var onWriteReviewClickListener: (() -> Unit)? = null
    /**
     * One map passed to every ChapterCommentEntryViewHolder, so comment counts stored by one
     * holder are visible to the others and outlive recycling.
     */
    private val chapterCommentCountCache = linkedMapOf<String, Int>()
    /**
     * These defaults apply until updateTextSize or updateTextColor replaces them; textSize goes to
     * TextView.setTextSize, which reads it as sp.
     */
    private var textSize = 20f
    private var padding = 16
    private var textColor = Color.parseColor("#2F2A22")

    /**
     * Checks run in a fixed priority. For example, an entity with both a chapterName and an
     * imageUrl renders as a chapter heading, and isReaderEndPage wins over everything else.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            items[position].isReaderEndPage -> TYPE_READER_END
            items[position].chapterName.isNotEmpty() -> TYPE_CHAPTER
            items[position].imageUrl.isNotEmpty() -> TYPE_IMAGE
            items[position].isChapterCommentPage -> TYPE_CHAPTER_COMMENT
            else -> TYPE_TEXT
        }
    }
    
    /**
     * Any view type other than the four named ones, including TYPE_TEXT, falls through to the
     * plain text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        
        return when (viewType) {
            TYPE_CHAPTER -> {
                val view = inflater.inflate(R.layout.item_chapter_name, parent, false)
                ChapterViewHolder(view)
            }
            TYPE_IMAGE -> {
                val view = inflater.inflate(R.layout.item_image, parent, false)
                ImageViewHolder(view)
            }
            TYPE_CHAPTER_COMMENT -> {
                val view = inflater.inflate(R.layout.item_chapter_comment_entry, parent, false)
                ChapterCommentEntryViewHolder(view, chapterCommentCountCache)
            }
            TYPE_READER_END -> {
                val view = inflater.inflate(R.layout.item_reader_end_page, parent, false)
                ReaderEndViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_text, parent, false)
                TextViewHolder(view)
            }
        }
    }
    
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Identity check, so detaching from some other RecyclerView does not drop the reference to
        // the one still in use.
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        
        when (holder) {
            is ChapterViewHolder -> holder.bind(item.chapterName, item, textColor)
            is TextViewHolder -> holder.bind(item.text, item, textSize, padding, textColor)
            is ImageViewHolder -> {
                val context = holder.itemView.context
                // A NetworkRequestUtil is built on each image bind only when the context has a
                // lifecycle. Otherwise null reaches the holder and, from there, the preview
                // dialog.
                val scope = if (context is LifecycleOwner) context.lifecycleScope else null
                val networkRequestUtil = scope?.let { NetworkRequestUtil(it, context) }
                holder.bind(item.imageUrl, item.aspectRatio, item, networkRequestUtil)
            }
            is ChapterCommentEntryViewHolder -> holder.bind(item)
            is ReaderEndViewHolder -> holder.bind(
                onOpenBookDetail = onOpenBookDetailClickListener,
                onWriteReview = onWriteReviewClickListener,
                pageHeight = attachedRecyclerView?.height ?: 0
            )
        }
    }
    
    override fun getItemCount(): Int {
        return items.size
    }
    
    // Class ChapterViewHolder
    class ChapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val chapterName: TextView = itemView.findViewById(R.id.chapterName)
        /**
         * Assigned on every bind and readable from outside. Reading it before the first bind
         * throws, because the property is lateinit.
         */
        lateinit var entity: TextEntity
            private set
        
        fun bind(title: String, textEntity: TextEntity, textColor: Int) {
            this.entity = textEntity
            this.chapterName.text = title

            // 使用原生TextView的样式设置
            this.chapterName.setTextColor(textColor)
            this.chapterName.setIncludeFontPadding(true)

            this.chapterName.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            this.chapterName.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE

            // Set margins
            (itemView.layoutParams as? RecyclerView.LayoutParams)?.apply {
                // Every heading except the one at adapter position 0 gets a 16dp gap above it. At
                // density 2.75 that is 44px on top and 22px below.
                topMargin = if (adapterPosition != 0) (16 * itemView.context.resources.displayMetrics.density).toInt() else 0
                bottomMargin = (8 * itemView.context.resources.displayMetrics.density).toInt()
            }
        }
    }

    class ReaderEndViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val bookDetailButton: View = itemView.findViewById(R.id.btnReaderEndBookDetail)
        private val writeReviewButton: View = itemView.findViewById(R.id.btnReaderEndWriteReview)

        fun bind(
            onOpenBookDetail: (() -> Unit)?,
            onWriteReview: (() -> Unit)?,
            pageHeight: Int
        ) {
            // Stretches the end page to at least one full screen of the list. A later bind with 0
            // leaves the previous minimum height in place.
            if (pageHeight > 0) {
                itemView.minimumHeight = pageHeight
            }
            // Listeners are re-set on every bind so they call the adapter's current lambdas. If
            // none were registered, the buttons do nothing.
            bookDetailButton.setOnClickListener {
                onOpenBookDetail?.invoke()
            }
            writeReviewButton.setOnClickListener {
                onWriteReview?.invoke()
            }
        }
    }

    /**
     * countCache is the adapter's shared map, not a per-row copy.
     */
    class ChapterCommentEntryViewHolder(itemView: View, countCache: MutableMap<String, Int>) : RecyclerView.ViewHolder(itemView) {
        private val controller = ChapterCommentEntryController(itemView, countCache)

        fun bind(commentEntity: TextEntity) {
            controller.bind(commentEntity)
        }

        fun release() = controller.release()
    }

    /**
     * Releases the comment controller before the holder goes back to the pool, so it can later be
     * bound to a different comment entity.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ChapterCommentEntryViewHolder) {
            holder.release()
        }
        super.onViewRecycled(holder)
    }
    
    // Class RubySpan
    class RubySpan(private val rubyText: String, private val textSize: Float) : ReplacementSpan() {
        /**
         * Draws the base text at its normal place, then draws the ruby string at half the paint
         * size, in bold, centred over it.
         */
        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {
            val textWidth = paint.measureText(text, start, end)
            
            // Draw base text
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
            
            // Draw ruby text
            val rubyPaint = Paint(paint).apply {
                textSize = paint.textSize * 0.5f
                isFakeBoldText = true
            }
            val rubyWidth = rubyPaint.measureText(rubyText)
            // Centres the ruby over the base. For example, a base 40px wide and a ruby 30px wide
            // gives rubyX = x + 5.
            val rubyX = x + (textWidth - rubyWidth) / 2
            // Because ascent is negative, top minus ascent puts the ruby baseline one ruby-ascent
            // below the line top. The result is then raised 14px plus 10% of the size given to the
            // constructor. With an ascent of -28 and textSize 60, that is top + 28 - 14 - 6 = top
            // + 8.
            val rubyY = (top - rubyPaint.ascent() - 14 - textSize * 0.1).toFloat()
            
            canvas.drawText(rubyText, rubyX, rubyY, rubyPaint)
        }
        
        /**
         * Reports only the base text width, and fm is never changed. A ruby wider than its base
         * overhangs the neighbouring glyphs, and the line height does not grow to fit the ruby.
         */
        override fun getSize(
            paint: Paint,
            text: CharSequence?,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?
        ): Int {
            return paint.measureText(text, start, end).roundToInt()
        }
    }
    
    // Class TextViewHolder
    class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textContent: TextView = itemView.findViewById(R.id.textContent)
        lateinit var entity: TextEntity
            private set
        
        private fun parseRubyText(input: String): SpannableString {
            // Step 1: 去除 <rp> 标签内容
            val rpRegex = Regex("<rp>.*?</rp>", RegexOption.IGNORE_CASE)
            val cleanedInput = rpRegex.replace(input, "")
            
            // Step 2: 解析 <ruby> 和 <rt> 标签内容
            val rubyRegex = Regex("<ruby>(.*?)<rt>(.*?)</rt></ruby>")
            
            val spannableBuilder = SpannableStringBuilder(cleanedInput)
            
            // 查找所有匹配项，并从末尾开始处理
            val matches = rubyRegex.findAll(cleanedInput).toList().reversed()
            
            for (match in matches) {
                val baseText = match.groupValues[1]
                val rubyText = match.groupValues[2]
                
                // 替换为基础文本并获取范围
                val start = match.range.first
                val end = match.range.last + 1
                
                // 替换整个匹配部分为基础文本
                spannableBuilder.replace(start, end, baseText)
                
                // 为基础文本设置RubySpan
                spannableBuilder.setSpan(
                    RubySpan(rubyText, textContent.textSize),
                    start,
                    start + baseText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            return SpannableString(spannableBuilder)
        }

        fun bind(content: String, textEntity: TextEntity, textSize: Float, padding: Int, textColor: Int) {
            this.entity = textEntity
            // The setter takes sp. The getter used further down returns pixels, which is why
            // textContent.textSize is passed as textSizePx.
            textContent.textSize = textSize
            textContent.setTextColor(textColor)
            textContent.setIncludeFontPadding(true)

            // 设置断行策略
            textContent.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            textContent.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
            // Adds the extra spacing in px with a multiplier of 1, so line height is base plus
            // that fixed amount. The value is read again on each bind, which is what
            // updateLineSpacing relies on.
            textContent.setLineSpacing(readerTextLineSpacingExtraPx(textContent.context), 1f)

            // Keeps the horizontal padding from the layout and replaces only top and bottom with
            // values derived from the adapter's padding.
            textContent.setPadding(
                textContent.paddingLeft,
                readerTextTopPadding(padding),
                textContent.paddingRight,
                readerTextBottomPadding(padding)
            )

            // 根据entity的isCenterAligned属性设置gravity属性
            textContent.gravity =
                if (textEntity.isCenterAligned) Gravity.TOP or Gravity.CENTER_HORIZONTAL
                else Gravity.TOP or Gravity.START

            // Applies the continuation and centring flags to the raw text first. formatReaderText
            // then styles the result at the pixel text size.
            val displayText = readerDisplayText(
                rawText = content,
                isContinuation = textEntity.isContinuation,
                isCenterAligned = textEntity.isCenterAligned
            )
            textContent.text = formatReaderText(
                text = displayText,
                textSizePx = textContent.textSize,
                smallTextReductionPx = readerSmallTextReductionPx(textContent.context)
            )
            textContent.enableReaderHeimuReveal()
        }
    }
    
    // Class ImageViewHolder
    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        lateinit var entity: TextEntity
            private set
        
        fun bind(url: String, aspectRatio: Double, textEntity: TextEntity, networkRequestUtil: NetworkRequestUtil?) {
            this.entity = textEntity
            // The accessibility description is set before loading, so it is already present while
            // the image is still blank.
            imageView.contentDescription = textEntity.illustrationDescription(imageView.context)

            // Reset the ImageView
            imageView.setImageDrawable(null)
            // Cancels any load still pending for the previous URL on this recycled view, so an old
            // image cannot arrive after the new one.
            Glide.with(itemView.context)
                .clear(imageView)

            // Store the URL for reference when the image is loaded
            imageView.tag = url

            // Set margins
            (itemView.layoutParams as? RecyclerView.LayoutParams)?.apply {
                // 12dp above and below. At density 3 each margin is 36px.
                topMargin = (12 * itemView.context.resources.displayMetrics.density).toInt()
                bottomMargin = topMargin
            }

            // Calculate width with padding
            val screenWidth = itemView.context.resources.displayMetrics.widthPixels
            // Reserves 15dp on each side. On a 1080px-wide screen at density 3 that is 45 × 2 =
            // 90px, leaving an adjustedWidth of 990.
            val padding = (15 * itemView.context.resources.displayMetrics.density).toInt() * 2
            val adjustedWidth = screenWidth - padding

            // aspectRatio is width over height, and zero or negative means unknown. The view then
            // starts at 4:3 portrait (990 wide gives 1320 high), and the load callback corrects
            // it.
            if (aspectRatio <= 0) {
                // If aspectRatio is unknown, set a default size first, then update when image loads
                val layoutParams = imageView.layoutParams
                layoutParams.width = adjustedWidth
                layoutParams.height = (adjustedWidth * 4) / 3 // Default height of 4/3 the width as fallback
                imageView.layoutParams = layoutParams

                imageView.loadWithReferer(
                    url,
                    R.drawable.book_cover_no,
                    true,
                    screenWidth
                ) { drawable ->
                    applyImageSize(this@ImageViewHolder, url, adjustedWidth, drawable)
                }
            } else {
                val layoutParams = imageView.layoutParams
                layoutParams.width = adjustedWidth
                // The final size is known before loading. For example, an aspectRatio of 1.5 at
                // width 990 gives a height of 660.
                layoutParams.height = (adjustedWidth / aspectRatio).toInt()
                imageView.layoutParams = layoutParams

                imageView.loadWithReferer(
                    url,
                    R.drawable.book_cover_no,
                    true,
                    screenWidth
                )
            }

            // Add click listener to show image in full screen
            imageView.setOnClickListener {
                val currentContext = itemView.context
                // If the reader's tap overlay claims this tap, the full-screen preview is not
                // opened.
                val eventHost = currentContext as? ReaderTapOverlayHost
                if (eventHost?.consumeReaderTapForOverlay() == true) {
                    return@setOnClickListener
                }
                val lifecycleOwner = currentContext as? LifecycleOwner
                val description = textEntity.illustrationDescription(currentContext)
                ImagePreviewDialog(currentContext, url, networkRequestUtil, lifecycleOwner,
                    imageDescription = description
                ).show()
            }
        }
        
        /**
         * Resizes the view to the loaded drawable's own proportions, but only when the tag still
         * matches. An 800×1200 drawable at width 990 gets height 990 / 0.667 ≈ 1485. Drawables
         * that report a non-positive size keep the 4:3 fallback.
         */
        private fun applyImageSize(holder: ImageViewHolder, imageUrl: String, adjustedWidth: Int, drawable: Drawable) {
                // Only apply size if this is still the relevant image for this view
                if (holder.imageView.tag == imageUrl) {
                    val intrinsicWidth = drawable.intrinsicWidth
                    val intrinsicHeight = drawable.intrinsicHeight
                    if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                        val layoutParams = holder.imageView.layoutParams
                        layoutParams.width = adjustedWidth
                        layoutParams.height = (adjustedWidth / (intrinsicWidth.toDouble() / intrinsicHeight)).toInt()
                        holder.imageView.layoutParams = layoutParams
                    }
                }
            }
    }
    
    /**
     * The list is copied before any deferral, so if the caller changes its list before a posted
     * mutation runs, the rows added are still the ones passed here.
     */
    fun addData(newItems: List<TextEntity>) {
        if (newItems.isEmpty()) return
        val addedItems = ArrayList(newItems)
        mutateDataSet {
            items.addAll(addedItems)
        }
    }

    fun addDataAtStart(newItems: List<TextEntity>) {
        if (newItems.isEmpty()) return
        val addedItems = ArrayList(newItems)
        mutateDataSet {
            items.addAll(0, addedItems)
        }
    }

    /**
     * An empty list is not skipped here: it clears every row and still triggers a full rebind.
     */
    fun updateData(newItems: List<TextEntity>) {
        val replacementItems = ArrayList(newItems)
        mutateDataSet {
            items.clear()
            items.addAll(replacementItems)
        }
    }

    fun clearData() {
        // Returns early when there is nothing to clear, avoiding a needless full rebind.
        if (items.isEmpty()) return
        mutateDataSet {
            items.clear()
        }
    }

    /**
     * Unlike the bulk methods, this notifies only the single inserted position.
     */
    fun insertItem(index: Int, item: TextEntity) {
        val recyclerView = attachedRecyclerView
        if (recyclerView?.isComputingLayout == true) {
            recyclerView.post { insertItem(index, item) }
            return
        }

        // The index is clamped when the insert actually runs. With 10 items, index 50 becomes 10
        // (append) and -3 becomes 0.
        val insertIndex = index.coerceIn(0, items.size)
        items.add(insertIndex, item)
        notifyItemInserted(insertIndex)
    }

    /**
     * Matches only heading rows, those with a non-empty chapterName. Returns -1 when no heading
     * for that chapterid is loaded.
     */
    fun getChapterStartPosition(chapterId: Int): Int {
        return items.indexOfFirst { it.chapterid == chapterId && it.chapterName.isNotEmpty() }
    }

    /**
     * Walks back from position to the nearest heading row. Returns null for an out-of-range
     * position or when no heading comes before it.
     */
    fun getCurrentChapter(position: Int): TextEntity? {
        if (position < 0 || position >= items.size) return null
        for (i in position downTo 0) {
            if (items[i].chapterName.isNotEmpty()) return items[i]
        }
        return null
    }

    fun setOnReaderEndActionClickListener(
        onOpenBookDetail: () -> Unit,
        onWriteReview: () -> Unit
    ) {
        onOpenBookDetailClickListener = onOpenBookDetail
        onWriteReviewClickListener = onWriteReview
    }
    
    /**
     * Only stores the values; every visible row picks them up in the full rebind that follows.
     */
    fun updateTextSize(newSize: Float, padding: Int) {
        this.textSize = newSize
        this.padding= padding
        notifyDataSnapshotChanged()
    }

    fun updateTextColor(newColor: Int) {
        textColor = newColor
        notifyDataSnapshotChanged()
    }

    /**
     * Holds no state of its own. The full rebind makes each TextViewHolder read
     * readerTextLineSpacingExtraPx again.
     */
    fun updateLineSpacing() {
        notifyDataSnapshotChanged()
    }

    /**
     * While the RecyclerView is computing layout, both the list change and its notification are
     * posted together to a later pass. This keeps the list from changing under the layout and
     * avoids the exception RecyclerView throws for notifications made during layout.
     */
    private fun mutateDataSet(mutation: () -> Unit) {
        val recyclerView = attachedRecyclerView
        if (recyclerView?.isComputingLayout == true) {
            recyclerView.post { mutateDataSet(mutation) }
            return
        }

        mutation()
        notifyDataSnapshotChanged()
    }

    /**
     * Always does a full notifyDataSetChanged, rebinding every row. It can be called on its own by
     * the style setters, so it repeats the layout check.
     */
    private fun notifyDataSnapshotChanged() {
        val recyclerView = attachedRecyclerView
        if (recyclerView?.isComputingLayout == true) {
            recyclerView.post { notifyDataSnapshotChanged() }
            return
        }

        notifyDataSetChanged()
    }
}
