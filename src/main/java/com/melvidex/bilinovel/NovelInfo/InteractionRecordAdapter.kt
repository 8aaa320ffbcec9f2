/*
 * Shows a list of interaction records in a RecyclerView, with an optional load-more footer row
 * after the last record. setData replaces the list and hides the footer, appendData adds records
 * while dropping repeated positive ids, and setFooterVisible toggles the extra row. Every one of
 * these changes ends in a full notifyDataSetChanged. The item count and the view type both come
 * from the record list size plus the footer flag, so the footer always sits at position
 * records.size. Each record row shows a name, a time, an avatar, and then either a star rating or
 * an action sentence.
 */
package com.melvidex.bilinovel.NovelInfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.User.UserDetailActivity
import com.melvidex.bilinovel.http.Service.InteractionRecord
import com.melvidex.bilinovel.utlis.loadUserAvatar

class InteractionRecordAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val records = mutableListOf<InteractionRecord>()
    /**
     * When true, one extra row is counted after the last record; setData resets it to false.
     */
    private var footerVisible = false

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_FOOTER = 1
    }

    fun setData(list: List<InteractionRecord>) {
        records.clear()
        records.addAll(list)
        footerVisible = false
        notifyDataSetChanged()
    }

    // Records with a positive id that is already present are skipped
    fun appendData(list: List<InteractionRecord>) {
        // Id 0 is taken out of the seen set so that records without a real id never block each
        // other. For example, existing ids {0, 5} plus incoming 5, 0, 7 keep 0 and 7, and a
        // positive id repeated within the incoming list is kept only once.
        val seen = records.map { it.recordId }.toMutableSet()
        seen.remove(0)
        val unique = list.filter { it.recordId <= 0 || seen.add(it.recordId) }
        records.addAll(unique)
        notifyDataSetChanged()
    }

    fun setFooterVisible(visible: Boolean) {
        footerVisible = visible
        notifyDataSetChanged()
    }

    /**
     * With 3 records and the footer on, the count is 4 and position 3 is the footer.
     */
    override fun getItemCount(): Int = records.size + if (footerVisible) 1 else 0

    override fun getItemViewType(position: Int): Int =
        if (footerVisible && position == records.size) TYPE_FOOTER else TYPE_ITEM

    /**
     * Number of real records, not counting the footer row that getItemCount includes.
     */
    fun itemCountData(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_FOOTER) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_interaction_loadmore, parent, false)
            return FooterViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_interaction_record, parent, false)
        return ViewHolder(view)
    }

    /**
     * Footer holders are not bound; record holders always have positions below records.size.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            holder.bind(records[position])
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvUname: TextView = itemView.findViewById(R.id.tvUname)
        private val tvAction: TextView = itemView.findViewById(R.id.tvAction)
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val ratingRow: android.view.View = itemView.findViewById(R.id.ratingRow)
        private val rbRating: RatingBar = itemView.findViewById(R.id.rbRating)
        private val tvRatingScore: TextView = itemView.findViewById(R.id.tvRatingScore)

        fun bind(record: InteractionRecord) {
            // A null or blank name falls back to a fixed anonymous-user label.
            tvUname.text = record.uname?.takeIf { it.isNotBlank() } ?: "匿名用户"
            tvTime.text = record.timeText
            ivAvatar.loadUserAvatar(record.uid.toLong(), 1)

            val clickListener = View.OnClickListener {
                val context = itemView.context
                // Tapping the avatar or the name opens the user page only for a positive uid;
                // otherwise the tap does nothing.
                if (record.uid > 0) {
                    context.startActivity(
                        UserDetailActivity.createIntent(
                            context,
                            record.uid.toLong(),
                            record.uname?.takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
            ivAvatar.setOnClickListener(clickListener)
            tvUname.setOnClickListener(clickListener)

            // When ratingScore is present it is halved to a 0–5 star scale, so 7 becomes 3.5;
            // without it, the raw value is used as the star count.
            val ratingValue = record.ratingScore?.let { it / 2f } ?: record.value.toFloat()
            // Only rate records with a value in (0, 5] show the star row; zero or out-of-range
            // ratings fall through to the text action.
            if (record.type == "rate" && ratingValue > 0f && ratingValue <= 5f) {
                tvAction.visibility = android.view.View.GONE
                ratingRow.visibility = android.view.View.VISIBLE
                rbRating.stepSize = 0.5f
                rbRating.rating = ratingValue
                // Whole values drop the decimal, so 4.0 shows as 4, while 3.5 stays 3.5.
                val display = if (ratingValue % 1 == 0f) ratingValue.toInt().toString() else ratingValue.toString()
                tvRatingScore.text = "$display 星"
            } else {
                ratingRow.visibility = android.view.View.GONE
                tvAction.visibility = android.view.View.VISIBLE
                tvAction.text = formatAction(record)
            }
        }

        /**
         * A rate record reaches here only when its rating fell outside (0, 5]. A zero ratingScore,
         * or id 0 with value 0, gets the approving text, and any other gets the generic
         * participation text.
         */
        private fun formatAction(record: InteractionRecord): String {
            return when (record.type) {
                "flower" -> "送了 ${record.value} 朵花"
                "rate" -> if (record.ratingScore == 0 || (record.recordId == 0 && record.value == 0)) "对该书表示好评" else "参与了评分"
                "poll" -> "投了 ${record.value} 张推荐票"
                else -> "互动"
            }
        }
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
