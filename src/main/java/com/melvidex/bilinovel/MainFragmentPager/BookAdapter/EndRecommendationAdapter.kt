/*
 * Shows book recommendation rows in a RecyclerView, switching between real BookItem rows and
 * shimmer skeleton rows. getItemCount sets the row count from three pieces of state: isLoading (a
 * list made only of skeletons), the optional maxDisplayCount cap and appendLoadingCount (extra
 * skeleton rows after the items). onBindViewHolder uses the same state to choose skeleton or real
 * binding for each position. Callers drive it through setLoading, setAppendLoading and updateData,
 * and each of these redraws the whole list with notifyDataSetChanged. Holders are recycled between
 * both kinds of row, so each binding path resets what the other one sets.
 */
package com.melvidex.bilinovel.MainFragmentPager.BookAdapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.NovelInfoActivity
import com.melvidex.bilinovel.utlis.RatingColorUtils
import com.melvidex.bilinovel.utlis.SkeletonShimmerDrawable
import com.melvidex.bilinovel.utlis.TagViewBinder
import com.melvidex.bilinovel.utlis.loadWithReferer

/**
 * When maxDisplayCount is set, it caps the rows shown and turns off trailing skeleton rows.
 * onTagClick is handed to each tag view and may be null.
 */
class EndRecommendationAdapter(
    private var items: List<BookItem>,
    private val maxDisplayCount: Int? = null,
    private val onTagClick: ((String) -> Unit)? = null
) : RecyclerView.Adapter<EndRecommendationAdapter.BookViewHolder>() {

    companion object {
        private const val DEFAULT_LOADING_ITEM_COUNT = 3
        private const val LOADING_TITLE_TEXT = "书名         "
        private const val LOADING_DESC_TEXT = "简介内容占位文字  "
        private const val LOADING_AUTHOR_TEXT = "作者：xxx  "
        private const val LOADING_RATING_TEXT = "  "
    }

    /**
     * Number of skeleton rows appended after the real items. setAppendLoading keeps it at zero or
     * above, and updateData resets it.
     */
    private var appendLoadingCount = 0
    private var isLoading = false
    private var loadingItemCount = DEFAULT_LOADING_ITEM_COUNT

    private val loadingTagWidths = intArrayOf(48, 64, 42)

    inner class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bookImage: ImageView = itemView.findViewById(R.id.bookImage)
        val bookTitle: TextView = itemView.findViewById(R.id.bookTitle)
        val bookDesc: TextView = itemView.findViewById(R.id.bookDesc)
        val bookTagsLayout: FlexboxLayout = itemView.findViewById(R.id.bookTagLinearLayout)
        val bookAuthor: TextView = itemView.findViewById(R.id.bookAuthor)
        val bookRating: TextView = itemView.findViewById(R.id.bookRating)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_end_recommendation, parent, false)
        return BookViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        // Positions past the real items are the trailing placeholders. With 10 items, no cap and
        // appendLoadingCount 2, positions 10 and 11 land here. This check also keeps
        // items[position] below within range.
        if (isLoading || position >= displayItemCount()) {
            bindSkeleton(holder)
            return
        }

        val item = items[position]
        holder.bookImage.background = null
        holder.bookImage.loadWithReferer(item.imageUrl)
        holder.bookTitle.text = item.title
        holder.bookDesc.text = item.desc
        holder.bookAuthor.text = item.author
        holder.bookRating.text = item.rating.toString()
        RatingColorUtils.applyRatingColor(holder.bookRating, item.rating)

        // At most five tags are shown, with an 8 px end margin between them.
        TagViewBinder.bindBookTags(
            container = holder.bookTagsLayout,
            tags = item.tags,
            maxTags = 5,
            onTagClick = onTagClick,
            marginEndPx = 8
        )

        // Undo the skeleton styling left over from a recycled placeholder row
        holder.bookTitle.background = null
        holder.bookTitle.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_primary))
        holder.bookDesc.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_secondary))
        holder.bookDesc.background = null
        holder.bookAuthor.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_secondary))
        holder.bookAuthor.background = null
        holder.bookRating.background = null
        // The listener is set on every bind because bindSkeleton clears it, so a row recycled from
        // a placeholder becomes clickable again.
        holder.itemView.setOnClickListener { openNovelInfo(holder, item, it) }
        holder.itemView.isClickable = true
    }

    private fun openNovelInfo(holder: BookViewHolder, item: BookItem, view: View) {
        NovelInfoActivity.open(
            context = holder.itemView.context,
            articleId = item.articleId,
            coverView = holder.bookImage,
            coverUrl = item.imageUrl,
            protectedView = holder.bookTitle,
            rGroup = item.rGroup
        )
    }

    private fun bindSkeleton(holder: BookViewHolder) {
        val context = holder.itemView.context
        // Placeholders must not open a book, so clicks stay removed until a real bind sets them
        // again.
        holder.itemView.isClickable = false
        holder.itemView.setOnClickListener(null)

        holder.bookImage.background = null
        holder.bookImage.setImageDrawable(SkeletonShimmerDrawable(context))

        // Transparent placeholder text gives each TextView a realistic width and height for the
        // shimmer background without showing any characters.
        holder.bookTitle.text = LOADING_TITLE_TEXT
        holder.bookTitle.setTextColor(Color.TRANSPARENT)
        holder.bookTitle.background = SkeletonShimmerDrawable(context)

        holder.bookDesc.text = LOADING_DESC_TEXT
        holder.bookDesc.setTextColor(Color.TRANSPARENT)
        holder.bookDesc.background = SkeletonShimmerDrawable(context)

        holder.bookAuthor.text = LOADING_AUTHOR_TEXT
        holder.bookAuthor.setTextColor(Color.TRANSPARENT)
        holder.bookAuthor.background = SkeletonShimmerDrawable(context)

        holder.bookRating.text = LOADING_RATING_TEXT
        holder.bookRating.setTextColor(Color.TRANSPARENT)
        holder.bookRating.background = SkeletonShimmerDrawable(context)

        // Old tags are removed first because the layout may still hold real tags from a recycled
        // row.
        holder.bookTagsLayout.removeAllViews()
        loadingTagWidths.forEach { widthDp ->
            val tagWidth = holder.itemView.context.dpToPx(widthDp)
            val tagHeight = holder.itemView.context.dpToPx(18)
            val skeletonTag = TextView(holder.itemView.context).apply {
                text = " "
                textSize = 12f
                setTextColor(Color.TRANSPARENT)
                background = SkeletonShimmerDrawable(context, 4f)
                setPadding(8, 0, 8, 0)
                minWidth = tagWidth
                minHeight = tagHeight
                val params = FlexboxLayout.LayoutParams(tagWidth, tagHeight)
                params.setMargins(0, 0, 8, 8)
                layoutParams = params
            }
            holder.bookTagsLayout.addView(skeletonTag)
        }
    }

    private fun displayItemCount(): Int {
        // Uses items.size when no cap is set, otherwise the smaller of the two: 10 items with a
        // cap of 3 gives 3.
        return maxDisplayCount?.let { minOf(items.size, it) } ?: items.size
    }

    private fun Context.dpToPx(dp: Int): Int {
        // Truncates toward zero, so 18 dp at density 1.5 gives 27 px and 42 dp at density 1.33
        // gives 55 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun getItemCount(): Int {
        // During a full load only skeleton rows exist, whatever items holds.
        if (isLoading) return loadingItemCount
        val baseCount = displayItemCount()
        // Trailing placeholder rows are only shown when the list is not capped
        return baseCount + if (maxDisplayCount == null) appendLoadingCount else 0
    }

    fun setAppendLoading(count: Int) {
        // Negative counts clamp to zero, and an unchanged count returns early to avoid a needless
        // full redraw.
        val safeCount = if (count < 0) 0 else count
        if (appendLoadingCount == safeCount) return
        appendLoadingCount = safeCount
        notifyDataSetChanged()
    }

    fun setLoading(loading: Boolean, loadingCount: Int = DEFAULT_LOADING_ITEM_COUNT) {
        isLoading = loading
        // The requested count is kept only while loading and only when positive. Turning loading
        // off, or passing zero or less, restores the default of three.
        loadingItemCount = if (loading && loadingCount > 0) loadingCount else DEFAULT_LOADING_ITEM_COUNT
        notifyDataSetChanged()
    }

    fun updateData(newBookItems: List<BookItem>) {
        isLoading = false
        appendLoadingCount = 0
        // Items are cut to the cap here too, and both loading states are cleared so the new rows
        // render as real content.
        items = maxDisplayCount?.let { newBookItems.take(it) } ?: newBookItems
        notifyDataSetChanged()
    }
}
