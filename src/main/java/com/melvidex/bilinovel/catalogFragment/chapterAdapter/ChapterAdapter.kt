/*
 * Lists chapter titles in a RecyclerView, tints the row whose chapterid equals chapterId, and
 * sends taps to the optional OnChapterSelectedListener. When no listener is given, a tap opens
 * NovelReadActivity directly. Each bind sets the color on both branches and installs a fresh click
 * listener, so a recycled row never keeps the previous chapter's state.
 */
package com.melvidex.bilinovel.catalogFragment.chapterAdapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.NovelReadActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity
import com.melvidex.bilinovel.utlis.ToastUtils

class ChapterAdapter(
    private val chapters: List<ChapterRequestEntity>,
    private val chapterId: Int,
    private val isRead: Int,
    private val listener: OnChapterSelectedListener?
) : RecyclerView.Adapter<ChapterAdapter.ViewHolder>() {

    /**
     * Receives the tapped row's article and chapter ids; supplying a listener replaces the
     * built-in activity launch.
     */
    interface OnChapterSelectedListener {
        fun onChapterSelected(articleId: Int, chapterId: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pair = chapters[position]
        holder.chapterName.text = pair.chaptername
        // 当前章节高亮
        if (pair.chapterid == chapterId) {
            holder.chapterName.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.reader_primary))
        } else {
            holder.chapterName.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.app_text_primary))
        }
        // 绑定点击事件
        holder.itemView.setOnClickListener {
            // 检查是否是当前阅读中的章节
            if (isRead == 1 && pair.chapterid == chapterId) {
                ToastUtils.showToast(holder.itemView.context, "已经是当前章节")
                return@setOnClickListener
            }
            // 如果有外部监听器，优先使用
            listener?.let {
                it.onChapterSelected(pair.articleid, pair.chapterid)
            } ?: run {
                // 否则使用默认跳转逻辑（用于 NovelReadActivity）
                val intent = Intent(holder.itemView.context, NovelReadActivity::class.java).apply {
                    putExtra("chapterId", pair.chapterid)
                    putExtra("articleId", pair.articleid)
                    // NEW_TASK lets startActivity work even if the view's context is not an
                    // Activity, and CLEAR_TOP closes activities above an existing
                    // NovelReadActivity in the task rather than stacking another reader.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                holder.itemView.context.startActivity(intent)
            }
        }
    }

    override fun getItemCount() = chapters.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chapterName: TextView = itemView.findViewById(R.id.chapterName)
    }
}
