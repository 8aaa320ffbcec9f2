/*
 * Shows one cover-style row per ChapterEntity using VolumeCoverAdapter's holder and layout, marks
 * the row at index as selected, and reports taps to onChapterClickListener as adapter positions.
 */
package com.melvidex.bilinovel.catalogFragment.chapterAdapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.NovelInfo.VolumeCoverAdapter
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity

class VolumeAdapter(
    private val chapters: List<ChapterEntity>,
    private val index: Int,
    private val fallbackCover: String = "",
    private val onChapterClickListener: (Int) -> Unit
) : RecyclerView.Adapter<VolumeCoverAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VolumeCoverAdapter.Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_novel_volume_cover, parent, false)
        return VolumeCoverAdapter.Holder(view)
    }

    override fun onBindViewHolder(holder: VolumeCoverAdapter.Holder, position: Int) {
        // 复用封面布局时把标题高度恢复成 wrap_content，并取消行数限制
        val title = holder.title
        title.layoutParams = title.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        title.maxLines = Int.MAX_VALUE
        title.ellipsize = null
        title.includeFontPadding = false
        title.setLineSpacing(0f, 1f)
        // index == position is true for at most one row, and an index outside 0 until itemCount
        // selects none.
        holder.bind(chapters[position], fallbackCover, index == position) {
            // The position is read when the tap happens, not captured at bind time, so rows
            // shifted by later inserts or removals report their current index, and taps while the
            // position is NO_POSITION are dropped.
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                onChapterClickListener.invoke(currentPosition)
            }
        }
    }

    override fun getItemCount() = chapters.size
}
