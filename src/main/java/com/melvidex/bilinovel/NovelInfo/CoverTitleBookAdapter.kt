/*
 * A RecyclerView adapter that shows novel covers with their titles and an average-rating badge.
 * Each bind loads the cover through the referer helper and computes the rating from the item's
 * rating sum and count. It also sets a click handler that passes the item and its cover view to
 * the caller. setData swaps in the whole list and redraws every row.
 */
package com.melvidex.bilinovel.NovelInfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.utlis.loadWithReferer
import java.util.Locale

class CoverTitleBookAdapter(
    private var items: List<NovelResponseEntity> = emptyList(),
    private val onItemClick: (NovelResponseEntity, ImageView) -> Unit
) : RecyclerView.Adapter<CoverTitleBookAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_book_cover_title, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val articleName = item.articleName
        val coverUrl = item.cover

        holder.cover.loadWithReferer(coverUrl)
        holder.title.text = articleName
        // The rating is rateSum divided by rateNum, so 18 over 4 gives 4.5; with no ratings it is
        // 0 and the badge is hidden.
        val rating = if (item.rateNum > 0) item.rateSum.toDouble() / item.rateNum.toDouble() else 0.0
        if (rating > 0.0) {
            holder.ratingBadge.visibility = View.VISIBLE
            // Locale.US keeps a dot as the decimal separator.
            holder.ratingBadge.text = String.format(Locale.US, "%.1f", rating)
        } else {
            holder.ratingBadge.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            // Items without a positive id ignore clicks.
            if (item.articleId > 0) {
                onItemClick(item, holder.cover)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    fun setData(newItems: List<NovelResponseEntity>) {
        items = newItems
        // Every row is rebound, because the new list is not diffed against the old one.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.bookCover)
        val title: TextView = itemView.findViewById(R.id.bookTitle)
        val ratingBadge: TextView = itemView.findViewById(R.id.bookRatingBadge)
    }
}
