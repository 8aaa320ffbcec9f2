/*
 * Fills a RecyclerView with recommended books, showing ten shimmer placeholders while isLoading is
 * true and the real items otherwise. setLoading toggles the mode, and updateData ends it while
 * swapping in the new list; each is followed by a full redraw. A tap on a loaded row opens the
 * book's detail screen, and its cover and title views are passed along.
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
 * Passing isLoading = true starts the adapter in skeleton mode before any data arrives.
 */
class StrongRecommendationAdapter(
    private var items: List<BookItem>,
    private var isLoading: Boolean = false
) : RecyclerView.Adapter<StrongRecommendationAdapter.BookStoreViewHolder>() {

    /**
     * The skeleton row count is fixed, however many items the list holds.
     */
    private val loadingItemCount = 10

    companion object {
        /**
         * These blank strings give the title and author views a width for the shimmer background
         * to fill.
         */
        private const val TITLE_SKELETON_TEXT = "      "
        private const val AUTHOR_SKELETON_TEXT = "    "
    }

    class BookStoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemImage: ImageView = itemView.findViewById(R.id.item_img)
        val itemTitle: TextView = itemView.findViewById(R.id.item_title)
        val itemAuthor: TextView = itemView.findViewById(R.id.item_author)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookStoreViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_strong_recommendation, parent, false)
        return BookStoreViewHolder(view)
    }

    /**
     * The resets after the click listener undo what bindSkeleton set on a recycled holder: the
     * shimmer backgrounds, the transparent text colors and the disabled clicks.
     */
    override fun onBindViewHolder(holder: BookStoreViewHolder, position: Int) {
        if (isLoading) {
            bindSkeleton(holder)
            return
        }

        val book = items[position]
        holder.itemImage.loadWithReferer(book.imageUrl)
        holder.itemTitle.text = book.title
        holder.itemAuthor.text = book.author
        holder.itemView.setOnClickListener {
            NovelInfoActivity.open(
                context = holder.itemView.context,
                articleId = book.articleId,
                coverView = holder.itemImage,
                coverUrl = book.imageUrl,
                protectedView = holder.itemTitle,
                rGroup = book.rGroup
            )
        }

        // Resource id 0 removes any background left from a skeleton bind.
        holder.itemImage.setBackgroundResource(0)
        holder.itemTitle.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_primary))
        holder.itemTitle.background = null
        holder.itemAuthor.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_secondary))
        holder.itemAuthor.background = null
        holder.itemView.isClickable = true
    }

    override fun getItemCount(): Int {
        return if (isLoading) loadingItemCount else items.size
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
        notifyDataSetChanged()
    }

    fun updateData(newBookItems: List<BookItem>) {
        isLoading = false
        items = newBookItems
        notifyDataSetChanged()
    }

    /**
     * The image gets the shimmer as its drawable after its background is cleared, while the two
     * text views get the shimmer as their background.
     */
    private fun bindSkeleton(holder: BookStoreViewHolder) {
        holder.itemView.isClickable = false
        holder.itemImage.background = null
        holder.itemImage.setImageDrawable(SkeletonShimmerDrawable(holder.itemView.context))
        holder.itemTitle.text = TITLE_SKELETON_TEXT
        holder.itemTitle.setTextColor(Color.TRANSPARENT)
        holder.itemTitle.setBackgroundResource(R.drawable.skeleton_shimmer)
        holder.itemAuthor.text = AUTHOR_SKELETON_TEXT
        holder.itemAuthor.setTextColor(Color.TRANSPARENT)
        holder.itemAuthor.setBackgroundResource(R.drawable.skeleton_shimmer)
    }
}
