/*
 * Shows reading-history entries as RecyclerView rows and turns taps into navigation.
 * onBindViewHolder fills each row from historyList, shows the last-read time as relative text, and
 * sends cover taps to the novel info screen and other row taps to the reader. removeItem and
 * updateData swap in a new list, then notify through helpers that use the RecyclerView stored in
 * onAttachedToRecyclerView and post the notification when that view is computing layout.
 */
package com.melvidex.bilinovel.Bookshelf.Adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.Bookshelf.Entity.ReadingHistoryItem
import com.melvidex.bilinovel.NovelInfoActivity
import com.melvidex.bilinovel.NovelReadActivity
import com.melvidex.bilinovel.utlis.loadWithReferer
import java.util.Date

class ReadingHistoryAdapter(
    private val context: Context,
    initialList: List<ReadingHistoryItem>
) : RecyclerView.Adapter<ReadingHistoryAdapter.HistoryViewHolder>() {

    /**
     * The list is copied on the way in and replaced whole, never mutated, so later changes to the
     * caller's list do not reach the adapter.
     */
    private var historyList: List<ReadingHistoryItem> = initialList.toList()

    /**
     * Set only while attached; when it is null, the notify helpers notify at once.
     */
    private var attachedRecyclerView: RecyclerView? = null

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bookCover: ImageView = itemView.findViewById(R.id.bookCover)
        val bookTitle: TextView = itemView.findViewById(R.id.bookTitle)
        val bookGroup: TextView = itemView.findViewById(R.id.bookGroup)
        val bookAuthor: TextView = itemView.findViewById(R.id.bookAuthor)
        val bookIntro: TextView = itemView.findViewById(R.id.bookIntro)
        val readProgress: TextView = itemView.findViewById(R.id.readProgress)
        val latestChapter: TextView = itemView.findViewById(R.id.latestChapter)
        val joinTime: TextView = itemView.findViewById(R.id.joinTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bookshelf, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val item = historyList[position]
        holder.bookTitle.text = item.articleName
        // Both views are hidden on every bind because holders are recycled and history rows fill
        // neither field of this layout.
        holder.bookGroup.visibility = View.GONE
        holder.joinTime.visibility = View.GONE
        holder.bookAuthor.text = "作者：${item.author}"
        holder.bookIntro.text = if (item.intro.isNotEmpty()) item.intro else "暂无简介"
        // An empty chapterName gets a not-started message instead of a chapter line.
        holder.readProgress.text = if (item.chapterName.isNotEmpty()) "读到：${item.chapterName}" else "尚未开始阅读"
        holder.latestChapter.text = "最后阅读：${formatTimestamp(item.timestamp)}"

        holder.bookCover.loadWithReferer(
            item.poster,
            R.drawable.book_cover_no,
            true
        )

        // The cover's own listener takes clicks on the cover, so only taps elsewhere in the row
        // open the reader.
        holder.bookCover.setOnClickListener {
            openNovelInfo(holder, item)
        }

        holder.itemView.setOnClickListener {
            openReader(item)
        }
    }

    override fun getItemCount(): Int = historyList.size

    fun getItemAt(position: Int): ReadingHistoryItem? = historyList.getOrNull(position)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cleared only when this is the stored view, so detaching from another RecyclerView keeps
        // the stored reference.
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Buckets the age of the timestamp using integer division. A diff of 7,200,000 ms gives
     * "2小时前", and 59,999 ms still gives "刚刚". A future timestamp gives a negative diff and also
     * lands in the first bucket. Seven days or more shows month-day and time in the default
     * locale.
     */
    private fun formatTimestamp(timestamp: Long): String {
        return try {
            val now = System.currentTimeMillis()
            val diff = now - timestamp
            when {
                diff < 60_000 -> "刚刚"
                diff < 3600_000 -> "${diff / 60_000}分钟前"
                diff < 86400_000 -> "${diff / 3600_000}小时前"
                diff < 604800_000 -> "${diff / 86400_000}天前"
                else -> {
                    val sdf = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault())
                    sdf.format(Date(timestamp))
                }
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * When layout is being computed, the removal is posted once instead of being notified during
     * that pass.
     */
    private fun notifyItemRemovedSafely(position: Int) {
        val rv = attachedRecyclerView
        if (rv != null && rv.isComputingLayout) {
            rv.post {
                notifyItemRemoved(position)
            }
            return
        }
        notifyItemRemoved(position)
    }

    /**
     * The posted call re-enters this method, so it keeps deferring until a post finds the view
     * outside a layout pass.
     */
    private fun notifyDataSetChangedSafely() {
        val rv = attachedRecyclerView
        if (rv != null && rv.isComputingLayout) {
            // Retry once the current layout pass is done
            rv.post {
                notifyDataSetChangedSafely()
            }
            return
        }
        notifyDataSetChanged()
    }

    private fun openNovelInfo(holder: HistoryViewHolder, item: ReadingHistoryItem) {
        NovelInfoActivity.open(
            holder.itemView.context,
            item.articleId,
            holder.bookCover,
            item.poster,
            holder.bookTitle
        )
    }

    private fun openReader(item: ReadingHistoryItem) {
        val readerIntent = Intent(context, NovelReadActivity::class.java).apply {
            putExtra("articleId", item.articleId)
            putExtra("articleName", item.articleName)
            putExtra("articlePoster", item.poster)
            putExtra("articleAuthor", item.author)
            putExtra("articleIntro", item.intro)
            // chapterId is added only when it is positive; otherwise the reader gets no chapterId
            // extra.
            if (item.chapterId > 0) {
                putExtra("chapterId", item.chapterId)
            }
        }
        context.startActivity(readerIntent)
    }

    fun removeItem(item: ReadingHistoryItem) {
        // Finds the first element equal to item; when nothing matches, neither the list nor the
        // view changes.
        val index = historyList.indexOf(item)
        if (index != -1) {
            // The removal happens on a copy, which becomes historyList before the removed index is
            // notified.
            val list = historyList.toMutableList()
            list.removeAt(index)
            historyList = list
            notifyItemRemovedSafely(index)
        }
    }

    fun updateData(newList: List<ReadingHistoryItem>) {
        historyList = newList.toList()
        notifyDataSetChangedSafely()
    }
}
