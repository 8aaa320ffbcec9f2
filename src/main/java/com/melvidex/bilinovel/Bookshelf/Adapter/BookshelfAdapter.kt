/*
 * Binds bookshelf entries to RecyclerView rows, filling in the title, group, author, reading
 * progress, latest chapter, update time and cover for each row. One BookmarkManager serves two
 * purposes: it decides whether the update badge shows, and it chooses the chapter the reader opens
 * on. Tapping the cover opens the novel info screen. Tapping the row opens the reader unless the
 * guest redirect takes over, and a long press passes the item to the optional callback. updateData
 * replaces the list entirely, while removeItem drops a single entry with a removal notification.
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
import com.melvidex.bilinovel.Bookshelf.Entity.BookcaseClasses
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import com.melvidex.bilinovel.NovelInfoActivity
import com.melvidex.bilinovel.NovelReadActivity
import com.melvidex.bilinovel.utlis.BookmarkManager
import com.melvidex.bilinovel.utlis.loadWithReferer
import com.melvidex.bilinovel.utlis.redirectGuestBook

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 书架适配器
 */
class BookshelfAdapter(
    private val context: Context,
    private var bookList: List<BookshelfItem>,
    private val onLongClick: ((BookshelfItem) -> Unit)? = null
) : RecyclerView.Adapter<BookshelfAdapter.BookshelfViewHolder>() {

    /**
     * The companion's openReader reaches this same instance through the adapter reference, so the
     * badge check and the reader launch read the same bookmark store.
     */
    private val bookmarkManager = BookmarkManager(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookshelfViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bookshelf, parent, false)
        return BookshelfViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookshelfViewHolder, position: Int) {
        val book = bookList[position]
        
        holder.bookTitle.text = book.articlename
        holder.bookGroup.visibility = View.VISIBLE
        holder.bookGroup.text = BookcaseClasses.getDisplayName(book.classid)
        holder.joinTime.visibility = View.VISIBLE

        // 作者
        holder.bookAuthor.visibility = View.VISIBLE
        holder.bookAuthor.text = if (book.author.isNotBlank()) {
            "${"作者："}${book.author}"
        } else {
            "${"作者："}${"未知"}"
        }
        // GONE rather than INVISIBLE, so recycled rows without an update collapse the badge's
        // space.
        holder.bookUpdateBadge.visibility =
            if (hasUnreadLatestChapter(book)) View.VISIBLE else View.GONE

        // 阅读进度
        holder.readProgress.text = if (book.chaptername.isNotEmpty()) {
            "${"读到："}${book.chaptername}"
        } else {
            "尚未开始阅读"
        }
        
        // 最新章节
        holder.latestChapter.text = if (book.lastchapter.isNotEmpty()) {
            "最新：${book.lastchapter}"
        } else {
            "暂无更新"
        }
        
        // 最后更新时间
        holder.joinTime.text = if (book.lastupdate > 0) {
            "最后更新：${formatTimestamp(book.lastupdate)}"
        } else {
            "最后更新：未知"
        }
        
        // 加载封面
        holder.bookCover.loadWithReferer(
            book.poster,
            R.drawable.book_cover_no,
            true
        )
        
        // 设置点击事件
        holder.bookCover.setOnClickListener {
            // The holder supplies both the context and the cover and title views passed to the
            // info screen.
            openNovelInfo(holder, book, it)
        }
        
        holder.itemView.setOnClickListener {
            openReader(this@BookshelfAdapter, book, it)
        }
        
        // 设置长按事件
        holder.itemView.setOnLongClickListener {
            // The result is true only when a callback exists, so without one the long press is not
            // consumed.
            onLongClick?.invoke(book)
            // 返回true表示消费了这个事件
            onLongClick != null
        }
    }
    
    /**
     * The timestamp is in seconds and is multiplied by 1000L as a Long, so large values do not
     * overflow Int; on any exception the empty string is returned and shown after the label.
     */
    private fun formatTimestamp(timestamp: Int): String {
        return try {
            val date = Date(timestamp * 1000L) // 转换为毫秒
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            sdf.format(date)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * A book with no known update time never gets a badge.
     */
    private fun hasUnreadLatestChapter(book: BookshelfItem): Boolean {
        if (book.lastupdate <= 0) {
            return false
        }

        // Bookmark timestamps are in milliseconds and are converted to seconds and clamped at
        // zero; e.g. lastvisit 100 and bookmark 150000 ms give 150, so lastupdate 200 shows the
        // badge and 120 hides it.
        val bookmarkTimestamp = (bookmarkManager.getBookmarkTimestamp(book.articleid) / 1000L).toInt().coerceAtLeast(0)
        val localReadTimestamp = maxOf(book.lastvisit, bookmarkTimestamp)
        // If the book was never visited or bookmarked, any positive lastupdate counts as unread.
        return localReadTimestamp <= 0 || localReadTimestamp < book.lastupdate
    }

    /**
     * Returns null instead of throwing for an out-of-range position.
     */
    fun getItemAt(position: Int): BookshelfItem? = bookList.getOrNull(position)

    override fun getItemCount(): Int = bookList.size

    /**
     * indexOf uses equals and removes only the first match; the list is copied first, so the
     * caller's list is left unchanged.
     */
    fun removeItem(item: BookshelfItem) {
        val position = bookList.indexOf(item)
        if (position != -1) {
            bookList = bookList.toMutableList().apply {
                removeAt(position)
            }
            notifyItemRemoved(position)
        }
    }

    /**
     * The whole list is swapped and every row is rebound, with no per-item diff.
     */
    fun updateData(newList: List<BookshelfItem>) {
        bookList = newList
        notifyDataSetChanged()
    }
    
    /**
     * ViewHolder
     */
    class BookshelfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bookCover: ImageView = itemView.findViewById(R.id.bookCover)
        val bookTitle: TextView = itemView.findViewById(R.id.bookTitle)
        val bookGroup: TextView = itemView.findViewById(R.id.bookGroup)
        val bookUpdateBadge: TextView = itemView.findViewById(R.id.bookUpdateBadge)
        val bookAuthor: TextView = itemView.findViewById(R.id.bookAuthor)
        val readProgress: TextView = itemView.findViewById(R.id.readProgress)
        val latestChapter: TextView = itemView.findViewById(R.id.latestChapter)
        val joinTime: TextView = itemView.findViewById(R.id.joinTime)
    }

    companion object {
        private fun openNovelInfo(
            holder: BookshelfViewHolder,
            book: BookshelfItem,
            @Suppress("UNUSED_PARAMETER") view: View? = null,
        ) {
            val context = holder.itemView.context
            NovelInfoActivity.open(
                context,
                book.articleid,
                holder.bookCover,
                book.poster,
                holder.bookTitle,
                rGroup = book.rGroup
            )
        }

        /**
         * The reader is not opened when redirectGuestBook handles the book.
         */
        private fun openReader(adapter: BookshelfAdapter, book: BookshelfItem, @Suppress("UNUSED_PARAMETER") view: View? = null) {
            val context = adapter.context
            if (context.redirectGuestBook(book.rGroup)) return
            // 获取记忆的阅读位置
            var chapterId = adapter.bookmarkManager.getBookmarkChapterId(book.articleid)
            // -1 means no bookmark; e.g. book.chapterid 0 keeps -1, so no chapter extras are sent
            // and the reader picks its own start.
            if (chapterId == -1) {
                chapterId = if (book.chapterid > 0) book.chapterid else -1
            }
            
            val intent = Intent(context, NovelReadActivity::class.java).apply {
                putExtra("articleId", book.articleid)
                putExtra("articleName", book.articlename)
                putExtra("articlePoster", book.poster)
                putExtra("articleAuthor", book.author)
                putExtra("articleIntro", book.intro)
                
                // 如果有记忆的章节ID，传递它
                if (chapterId > 0) {
                    putExtra("chapterId", chapterId)
                    // chapterOrder is only sent together with a chapterId, and only when it is
                    // positive.
                    if (book.chapterorder > 0) {
                        putExtra("chapterOrder", book.chapterorder)
                    }
                }
            }
            context.startActivity(intent)
        }
    }
}
