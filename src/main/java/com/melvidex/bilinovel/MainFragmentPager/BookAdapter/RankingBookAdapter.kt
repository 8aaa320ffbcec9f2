/*
 * Shows a ranked list of books with a cover, title, author line and a "top N" badge, where N is
 * the position plus one. In the loading state it shows six skeleton rows instead of the items.
 * These rows keep real rank numbers but use a gray badge, transparent text and shimmer
 * backgrounds. updateData replaces the list and leaves the loading state, while setLoading only
 * toggles it. Both rebind every row through notifyDataSetChanged. Binding a real row undoes each
 * style the skeleton applied, because holders are reused between the two states.
 */
package com.melvidex.bilinovel.MainFragmentPager.BookAdapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.NovelInfoActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.SkeletonShimmerDrawable
import com.melvidex.bilinovel.utlis.loadWithReferer

/**
 * The list is shown in full, with no cap. Passing isLoading as true shows placeholder rows from
 * the start.
 */
class RankingBookAdapter(
    private var items: List<BookItem>,
    private var isLoading: Boolean = false
) : RecyclerView.Adapter<RankingBookAdapter.RankingViewHolder>() {

    /**
     * A fixed number of skeleton rows, independent of how many items are stored.
     */
    private val loadingItemCount = 6

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RankingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ranking_book, parent, false)
        return RankingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        // Positions are 0-based, so the first row is rank 1.
        val rank = position + 1

        if (isLoading) {
            bindSkeleton(holder, rank)
            return
        }

        // Only reached when not loading, where getItemCount equals items.size, so the index is in
        // range.
        val item = items[position]

        holder.itemImage.loadWithReferer(item.imageUrl)
        holder.itemTitle.text = item.title
        holder.itemAuthor.text = "作者：${item.author}"
        holder.rankBadge.text = "top${rank}"
        // Only ranks 1 to 3 get a coloured badge, for example position 4 gives rank 5 and a gray
        // badge.
        holder.rankBadge.setBackgroundResource(rankBadgeBackground(rank))

        holder.itemView.setOnClickListener { view ->
            NovelInfoActivity.open(
                view.context,
                item.articleId,
                holder.itemImage,
                item.imageUrl,
                holder.itemTitle,
                rGroup = item.rGroup
            )
        }
        // The following resets undo bindSkeleton's changes on a recycled holder. Otherwise a real
        // row could keep transparent text or a shimmer background.
        holder.itemImage.setBackgroundResource(0)
        holder.itemTitle.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_primary))
        holder.itemTitle.background = null
        holder.itemAuthor.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_secondary))
        holder.itemAuthor.background = null
        // Clicks carry no articleId check here, unlike the grid adapter.
        holder.itemView.isClickable = true
    }

    override fun getItemCount(): Int {
        return if (isLoading) {
            loadingItemCount
        } else {
            items.size
        }
    }

    /**
     * Stored items are kept, so setLoading(false) shows the previous list again.
     */
    fun setLoading(loading: Boolean) {
        this.isLoading = loading
        notifyDataSetChanged()
    }

    fun updateData(newBookItems: List<BookItem>) {
        isLoading = false
        items = newBookItems
        notifyDataSetChanged()
    }

    class RankingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemImage: ImageView = itemView.findViewById(R.id.item_img)
        val itemTitle: TextView = itemView.findViewById(R.id.item_title)
        val itemAuthor: TextView = itemView.findViewById(R.id.item_author)
        val rankBadge: TextView = itemView.findViewById(R.id.rankBadge)
    }

    companion object {
        /**
         * Runs of spaces give the shimmer bars a width, because the text itself is drawn
         * transparent.
         */
        private const val TITLE_SKELETON_TEXT = "      "
        private const val AUTHOR_SKELETON_TEXT = "    "
    }

    /**
     * Draws a placeholder row. The badge still shows the rank but always uses the gray background,
     * so skeleton rows never look like top-three entries.
     */
    private fun bindSkeleton(holder: RankingViewHolder, rank: Int) {
        // Only clickability is turned off, and the listener from an earlier real binding stays
        // attached.
        holder.itemView.isClickable = false

        holder.itemImage.background = null
        holder.itemImage.setImageDrawable(
            SkeletonShimmerDrawable(holder.itemView.context)
        )

        holder.rankBadge.text = "top$rank"
        holder.rankBadge.setBackgroundResource(R.drawable.bg_rank_badge_gray)

        holder.itemTitle.text = TITLE_SKELETON_TEXT
        holder.itemTitle.setTextColor(Color.TRANSPARENT)
        holder.itemTitle.setBackgroundResource(R.drawable.skeleton_shimmer)

        holder.itemAuthor.text = AUTHOR_SKELETON_TEXT
        holder.itemAuthor.setTextColor(Color.TRANSPARENT)
        holder.itemAuthor.setBackgroundResource(R.drawable.skeleton_shimmer)
    }

    private fun rankBadgeBackground(rank: Int): Int {
        return when (rank) {
            1 -> R.drawable.bg_rank_badge_red
            2 -> R.drawable.bg_rank_badge_orange
            3 -> R.drawable.bg_rank_badge_yellow
            else -> R.drawable.bg_rank_badge_gray
        }
    }
}
