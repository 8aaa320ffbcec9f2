/*
 * Shows an author's novels in a RecyclerView, one row per entity with cover, title, status badge,
 * and word count plus last update. submit replaces the whole backing list and redraws all rows.
 * Holder.bind maps an entity onto its views and passes taps and long presses to the two
 * constructor callbacks.
 */
package com.melvidex.bilinovel.author

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.utlis.loadWithReferer

class AuthorNovelListAdapter(
    private val onItemClick: (NovelResponseEntity) -> Unit,
    private val onItemLongClick: (NovelResponseEntity) -> Unit,
) : RecyclerView.Adapter<AuthorNovelListAdapter.Holder>() {

    private val items = mutableListOf<NovelResponseEntity>()

    fun submit(list: List<NovelResponseEntity>) {
        items.clear()
        items.addAll(list)
        // items is changed in place, so without this call RecyclerView keeps showing the old rows.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_author_work_novel, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.ivCover)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        private val tvMeta: TextView = itemView.findViewById(R.id.tvMeta)

        fun bind(item: NovelResponseEntity) {
            tvTitle.text = item.articleName
            // 状态文字、背景、文字颜色
            val (label, backgroundRes, textColorRes) = when (item.display) {
                1 -> Triple("待审核", R.drawable.bg_author_status_review, R.color.author_warning)
                2 -> Triple("已隐藏", R.drawable.bg_author_status_hidden, R.color.author_danger)
                else -> Triple("已上架", R.drawable.bg_author_status_live, R.color.author_success)
            }
            tvStatus.text = label
            tvStatus.setBackgroundResource(backgroundRes)
            tvStatus.setTextColor(ContextCompat.getColor(itemView.context, textColorRes))
            // Example: words 12000 with a blank lastUpdates shows "12000字 · —".
            tvMeta.text = "${item.words}字 · ${item.lastUpdates.ifBlank { "—" }}"
            // A blank cover, or one containing the not-found or error text, gets the placeholder
            // image instead of a network load.
            if (item.cover.isBlank() || item.cover.contains("未找到") || item.cover.contains("错误")) {
                ivCover.setImageResource(R.drawable.book_cover_no)
            } else {
                ivCover.loadWithReferer(item.cover)
            }
            // Listeners are set again on every bind, so a recycled view reports the item now bound
            // to it, not an earlier one.
            itemView.setOnClickListener { onItemClick(item) }
            itemView.setOnLongClickListener {
                onItemLongClick(item)
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        }
    }
}
