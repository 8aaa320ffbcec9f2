/*
 * Shows a ranked book list in a RecyclerView that can switch between real rows and shimmering
 * skeleton rows. A caller calls setLoading(true) to show a fixed number of placeholder rows. It
 * then calls updateData with the fetched books, which clears the loading flag and redraws every
 * row. Each row is bound either by bindSkeleton or by the full bind in onBindViewHolder. Because
 * holders are recycled between the two modes, the full bind restores every color, background and
 * click state that the skeleton changes. Row numbers come from adapter position, so list order is
 * the ranking.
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
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.NovelInfoActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.RatingColorUtils
import com.melvidex.bilinovel.utlis.SkeletonShimmerDrawable
import com.melvidex.bilinovel.utlis.TagViewBinder
import com.melvidex.bilinovel.utlis.loadWithReferer
import java.util.Locale

/**
 * items is read only when not loading, and onTagClick, which may be null, is handed straight to
 * the tag chips.
 */
class RankingListAdapter(
    private var items: List<BookItem>,
    private var rankingType: Int,
    private val onTagClick: ((String) -> Unit)? = null
) : RecyclerView.Adapter<RankingListAdapter.RankingViewHolder>() {
    /**
     * While true, getItemCount reports loadingItemCount and every bind returns after drawing a
     * skeleton, so items is never indexed and may be empty.
     */
    private var isLoading = false
    private var loadingItemCount = DEFAULT_LOADING_ITEM_COUNT

    companion object {
        private const val DEFAULT_LOADING_ITEM_COUNT = 6

        const val TYPE_TODAY_RECOMMEND = 0
        const val TYPE_CLICK = 1
        const val TYPE_NEW = 2
        const val TYPE_FINISHED = 3
        const val TYPE_FLOWER = 4
        const val TYPE_FAVORITE = 5
        const val TYPE_RECOMMEND = 6
        const val TYPE_LAST_UPDATE = 7
    }

    inner class RankingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rankNumber: TextView = itemView.findViewById(R.id.rankingNumber)
        val cover: ImageView = itemView.findViewById(R.id.rankingBookCover)
        val title: TextView = itemView.findViewById(R.id.rankingBookTitle)
        val desc: TextView = itemView.findViewById(R.id.rankingBookDesc)
        val tagContainer: com.google.android.flexbox.FlexboxLayout = itemView.findViewById(R.id.rankingTagContainer)
        val author: TextView = itemView.findViewById(R.id.rankingBookAuthor)
        val meta: TextView = itemView.findViewById(R.id.rankingBookMeta)
        val rating: TextView = itemView.findViewById(R.id.rankingBookRating)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ranking_list_book, parent, false)
        return RankingViewHolder(view)
    }

    /**
     * Holders are recycled between skeleton and real rows, so this path resets clickability, text
     * colors and backgrounds that bindSkeleton set to disabled, transparent or shimmer; dropping
     * any reset would leave an invisible or shimmering field on a real book.
     */
    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        if (isLoading) {
            bindSkeleton(holder)
            return
        }

        val book = items[position]
        holder.itemView.isClickable = true
        holder.itemView.setOnClickListener {
            NovelInfoActivity.open(
                context = holder.itemView.context,
                articleId = book.articleId,
                coverView = holder.cover,
                coverUrl = book.imageUrl,
                protectedView = holder.title,
                rGroup = book.rGroup
            )
        }

        // Rank is position plus one: position 0 shows "#1" on the red ribbon, and position 3 shows
        // "#4" on gray.
        holder.rankNumber.text = "#${position + 1}"
        holder.rankNumber.setBackgroundResource(rankRibbonFor(position + 1))
        holder.rankNumber.setTextColor(Color.WHITE)

        holder.cover.background = null
        // 使用 Referer 加载封面
        holder.cover.loadWithReferer(book.imageUrl)

        holder.title.text = book.title
        holder.title.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_primary))
        holder.title.background = null
        holder.desc.text = book.desc.ifBlank { "暂无简介" }
        holder.desc.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_secondary))
        holder.desc.background = null
        holder.author.text = book.author.ifBlank { "未知作者" }
        holder.author.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_secondary))
        holder.author.background = null
        holder.meta.text = book.metaText()
        holder.meta.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.tag_filter_text_secondary))
        holder.meta.background = null
        // A positive rating gets one decimal with Locale.US, so the separator is always a dot; for
        // example, 8.46 becomes "8.5". Zero or a negative value shows the no-rating placeholder.
        holder.rating.text = if (book.rating > 0) {
            String.format(java.util.Locale.US, "%.1f", book.rating)
        } else {
            "暂无评分"
        }
        RatingColorUtils.applyRatingColor(holder.rating, book.rating)
        holder.rating.background = null

        // At most three tags are drawn, 6 dp apart, and taps go to onTagClick.
        TagViewBinder.bindBookTags(
            container = holder.tagContainer,
            tags = book.tags,
            maxTags = 3,
            onTagClick = this.onTagClick,
            marginEndPx = dpToPx(holder.itemView.context, 6)
        )
    }

    override fun getItemCount(): Int {
        return if (isLoading) loadingItemCount else items.size
    }

    /**
     * A count of zero or less falls back to six rows; for example, setLoading(true, 0) shows 6
     * skeletons. The whole list is redrawn in every case.
     */
    fun setLoading(loading: Boolean, count: Int = DEFAULT_LOADING_ITEM_COUNT) {
        isLoading = loading
        loadingItemCount = count.takeIf { it > 0 } ?: DEFAULT_LOADING_ITEM_COUNT
        notifyDataSetChanged()
    }

    /**
     * Only stores the type and rebinds when real rows are showing; during loading the skeleton
     * rows are left alone.
     */
    fun setRankingType(type: Int) {
        rankingType = type
        if (!isLoading) {
            notifyDataSetChanged()
        }
    }

    /**
     * Clears the loading flag before swapping the list, so the same refresh makes getItemCount
     * switch to newItems.size.
     */
    fun updateData(newItems: List<BookItem>) {
        isLoading = false
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Empties the tag container and adds three fixed-size shimmer pills (44, 58 and 48 dp wide, 18
     * dp tall), so the row keeps roughly the shape of a loaded one.
     */
    private fun bindSkeleton(holder: RankingViewHolder) {
        holder.itemView.isClickable = false
        holder.rankNumber.text = " "
        holder.rankNumber.setBackgroundResource(R.drawable.bg_rank_badge_gray)
        holder.cover.background = null
        holder.cover.setImageDrawable(SkeletonShimmerDrawable(holder.itemView.context))
        holder.title.applySkeletonText("书名占位      ")
        holder.desc.applySkeletonText("简介内容占位文字      ")
        holder.author.applySkeletonText("作者占位")
        holder.meta.applySkeletonText("字数占位")
        holder.rating.applySkeletonText("   ")
        holder.tagContainer.removeAllViews()
        listOf(44, 58, 48).forEach { widthDp ->
            val tag = TextView(holder.itemView.context).apply {
                text = " "
                setTextColor(Color.TRANSPARENT)
                background = SkeletonShimmerDrawable(context, cornerRadiusDp = 8f)
                layoutParams = FlexboxLayout.LayoutParams(
                    dpToPx(context, widthDp),
                    dpToPx(context, 18)
                ).apply {
                    setMargins(0, 0, dpToPx(context, 8), dpToPx(context, 6))
                }
            }
            holder.tagContainer.addView(tag)
        }
    }

    /**
     * The placeholder text only gives the view a width for the shimmer background to fill, and the
     * text itself is made transparent.
     */
    private fun TextView.applySkeletonText(skeletonText: String) {
        text = skeletonText
        setTextColor(Color.TRANSPARENT)
        setBackgroundResource(R.drawable.skeleton_shimmer)
    }

    private fun rankRibbonFor(rank: Int): Int {
        return when (rank) {
            1 -> R.drawable.bg_rank_badge_red
            2 -> R.drawable.bg_rank_badge_orange
            3 -> R.drawable.bg_rank_badge_yellow
            else -> R.drawable.bg_rank_badge_gray
        }
    }

    private fun BookItem.metaText(): String {
        return words.formatWords()
    }

    /**
     * Counts of 10,000 or more are shown in units of ten thousand with one decimal; for example,
     * 123456 gives "12.3万字". 9999 stays "9999字", and zero or a negative count gives the
     * unknown-count text.
     */
    private fun Int.formatWords(): String {
        return if (this <= 0) {
            "字数未知"
        } else if (this >= 10_000) {
            String.format(java.util.Locale.US, "%.1f万字", this / 10_000.0)
        } else {
            "${this}字"
        }
    }

    /**
     * Truncates toward zero; for example, 6 dp at density 2.75 is 16.5, which becomes 16 px.
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
