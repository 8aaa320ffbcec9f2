package com.melvidex.bilinovel.NovelInfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.loadWithReferer
import kotlin.math.roundToInt

/**
 * Horizontal list of volume covers. Tapping one hands that volume to onVolumeClick.
 */
class VolumeCoverAdapter(
    private val onVolumeClick: (ChapterEntity) -> Unit
) : RecyclerView.Adapter<VolumeCoverAdapter.Holder>() {

    private var volumes: List<ChapterEntity> = emptyList()
    private var bookCover: String = ""

    /**
     * Replaces the whole list, reordered newest first, and rebinds every row. fallbackCover is the
     * book cover, used when a volume cover is unavailable.
     */
    fun submitVolumes(items: List<ChapterEntity>, fallbackCover: String = "") {
        bookCover = fallbackCover
        volumes = NovelDetailPresentation.newestVolumesFirst(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_novel_volume_cover, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val volume = volumes[position]
        // isCurrent is left at false, so every caption uses the detail text color.
        holder.bind(volume, bookCover) { onVolumeClick(volume) }
    }

    override fun getItemCount(): Int = volumes.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = itemView.findViewById(R.id.volumeCover)
        val coverFrame: View = itemView.findViewById(R.id.volumeCoverFrame)
        val newBadge: View = itemView.findViewById(R.id.volumeNewBadge)
        val title: android.widget.TextView = itemView.findViewById(R.id.volumeCaption)

        fun bind(
            volume: ChapterEntity,
            fallbackCover: String,
            isCurrent: Boolean = false,
            onClick: () -> Unit
        ) {
            val text = ChineseConverter.convert(volume.title)
            title.text = text
            title.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isCurrent) R.color.reader_primary else R.color.novel_detail_text
                )
            )
            // Only volNew == 1 shows the badge and adds the "new volume" phrase to the
            // description.
            newBadge.visibility = if (volume.volNew == 1) View.VISIBLE else View.GONE
            val badgeText = if (volume.volNew == 1) "新分卷，" else ""
            itemView.contentDescription = "$text，$badgeText打开本卷目录"
            // The height is recomputed on every bind from the screen width in dp, then converted
            // to pixels, e.g. 120 dp × 2.75 density = 330 px.
            coverFrame.layoutParams = coverFrame.layoutParams.apply {
                height = (
                    NovelDetailPresentation.volumeCoverHeightDp(
                        itemView.resources.configuration.screenWidthDp
                    ) * itemView.resources.displayMetrics.density
                ).roundToInt()
            }
            cover.loadWithReferer(volume.cover, usePlaceholder = true, fallbackUrl = fallbackCover)
            itemView.setOnClickListener { onClick() }
        }
    }
}
