/*
 * Shows a list of books as cover-and-title rows. Each bound row loads its cover through
 * loadWithReferer and gets an accessibility label built from the title. Tapping a row opens
 * NovelInfoActivity, passing the cover and title views along with the book's id, image URL and
 * rGroup. updateData swaps in a whole new list and redraws every row.
 */
package com.melvidex.bilinovel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.utlis.loadWithReferer

class AuthorNovelAdapter(private var items: List<BookItem>) :
    RecyclerView.Adapter<AuthorNovelAdapter.AuthorNovelViewHolder>() {

    inner class AuthorNovelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.authorBookCover)
        val title: TextView = itemView.findViewById(R.id.authorBookTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorNovelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_creator_work_cover, parent, false)
        return AuthorNovelViewHolder(view)
    }

    override fun onBindViewHolder(holder: AuthorNovelViewHolder, position: Int) {
        val item = items[position]
        holder.cover.loadWithReferer(item.imageUrl)
        holder.title.text = item.title
        // The fixed suffix lets screen readers announce the title together with the tap action.
        holder.itemView.contentDescription = item.title + "，打开书籍信息"
        // The listener captures this bind's item, and rebinding the holder replaces it, so a
        // recycled row never opens a stale book.
        holder.itemView.setOnClickListener {
            NovelInfoActivity.open(
                holder.itemView.context,
                item.articleId,
                holder.cover,
                item.imageUrl,
                holder.title,
                rGroup = item.rGroup
            )
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateData(newItems: List<BookItem>) {
        items = newItems
        // The list is replaced wholesale, so all rows are rebound without item animations.
        notifyDataSetChanged()
    }
}
