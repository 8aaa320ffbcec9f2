/*
 * Shows a grid of book cells with cover, title and optional rating, capped at maxDisplayCount
 * items, and shows shimmering placeholder cells until real data arrives. The adapter starts in the
 * loading state, so the first layout shows placeholder cells. setLoading switches to placeholders
 * and sets how many to show, and updateData stores the books and leaves the loading state. Both
 * end with notifyDataSetChanged, so every visible cell is rebound. Tapping a cell opens
 * NovelInfoActivity with the cover and title views passed along.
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
import com.bumptech.glide.Glide
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.NovelInfoActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.SkeletonShimmerDrawable
import com.melvidex.bilinovel.utlis.loadWithReferer
import java.util.Locale

/**
 * maxDisplayCount limits how many books updateData keeps, and null keeps every book.
 */
class HomeBookGridAdapter(private val maxDisplayCount: Int? = BOOK_LIMIT) :
    RecyclerView.Adapter<HomeBookGridAdapter.BookViewHolder>() {

    private var items: List<BookItem> = emptyList()
    private var isLoading = true
    /**
     * Number of placeholder cells shown while loading; a null cap falls back to BOOK_LIMIT.
     */
    private var loadingItemCount = maxDisplayCount ?: BOOK_LIMIT

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BookViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_book_grid, parent, false)
        return BookViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        if (isLoading) {
            // A recycled holder may still have an image load in flight, so it is cancelled here so
            // that a late image cannot replace the shimmer.
            Glide.with(holder.cover).clear(holder.cover)
            holder.cover.setImageDrawable(
                SkeletonShimmerDrawable(holder.itemView.context)
            )
            // Spaces across two lines give the title the height of two text lines, and transparent
            // text with a shimmer background draws an empty bar of that size.
            holder.title.text = "      \n      "
            holder.title.setTextColor(Color.TRANSPARENT)
            holder.title.setBackgroundResource(R.drawable.skeleton_shimmer)
            holder.rating.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            // The real branch does not reset this, because setting a click listener makes the view
            // clickable again.
            holder.itemView.isClickable = false
            holder.itemView.isFocusable = false
            return
        }

        val item = items[position]
        holder.cover.loadWithReferer(item.imageUrl)
        holder.title.text = item.title
        // Holders are recycled, so the skeleton background and colour must be undone explicitly.
        holder.title.background = null
        holder.title.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_primary))
        holder.rating.visibility = if (item.rating > 0.0) View.VISIBLE else View.GONE
        // A fixed locale keeps the decimal point as '.', so 8.67 shows as "8.7".
        holder.rating.text = String.format(Locale.US, "%.1f", item.rating)
        holder.itemView.isFocusable = true
        holder.itemView.setOnClickListener { view ->
            if (item.articleId > 0) {
                NovelInfoActivity.open(
                    view.context,
                    item.articleId,
                    holder.cover,
                    item.imageUrl,
                    holder.title,
                    rGroup = item.rGroup
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return if (isLoading) {
            loadingItemCount
        } else {
            items.size
        }
    }

    /**
     * The count is forced to at least 1, so passing 0 still shows one placeholder. When loading is
     * false the old count is kept and the stored items are shown.
     */
    fun setLoading(loading: Boolean, loadingCount: Int = maxDisplayCount ?: BOOK_LIMIT) {
        this.isLoading = loading
        if (loading) {
            loadingItemCount = loadingCount.coerceAtLeast(1)
        }
        notifyDataSetChanged()
    }

    fun updateData(books: List<BookItem>) {
        items = if (maxDisplayCount == null) {
            books
        } else {
            // For example, with the default cap of 9, a list of 20 books keeps the first 9.
            books.take(maxDisplayCount)
        }
        isLoading = false
        notifyDataSetChanged()
    }

    class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.bookCover)
        val title: TextView = view.findViewById(R.id.bookTitle)
        val rating: TextView = view.findViewById(R.id.bookRatingBadge)
    }

    companion object {
        const val BOOK_LIMIT = 9
        const val COLUMN_COUNT = 3
    }
}
