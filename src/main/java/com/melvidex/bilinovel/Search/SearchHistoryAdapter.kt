/*
 * Binds a list of search keywords to rows: tapping a row gives its keyword to onItemClick and
 * tapping the delete icon gives it to onItemRemove. The adapter removes nothing by itself, so the
 * caller has to pass the new list to updateList.
 */
package com.melvidex.bilinovel.Search

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R

/**
 * 搜索历史列表：点击关键词重新搜索，点击删除图标移除该条记录。
 */
class SearchHistoryAdapter(
    private val items: MutableList<String>,
    private val onItemClick: (String) -> Unit,
    private val onItemRemove: (String) -> Unit
) : RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder>() {

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val keyword: TextView = view.findViewById(R.id.tv_keyword)
        val delete: ImageView = view.findViewById(R.id.iv_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val keyword = items[position]
        holder.keyword.text = keyword
        // The listeners capture the keyword at bind time, not the position, so each click reports
        // the text that row shows.
        holder.itemView.setOnClickListener { onItemClick(keyword) }
        holder.delete.setOnClickListener { onItemRemove(keyword) }
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateList(newItems: List<String>) {
        // Clears and refills the same list object passed to the constructor, so any other holder
        // of that list sees the change too.
        items.clear()
        items.addAll(newItems)
        // Redraws every row, since no per-item change is tracked.
        notifyDataSetChanged()
    }
}
