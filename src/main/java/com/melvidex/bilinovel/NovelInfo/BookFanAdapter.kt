/*
 * Shows one row per fan in a RecyclerView list. submit swaps in a whole new list and redraws every
 * row. Holder.bind fills each row from a BookFan: name, points, position badge colours, a
 * round-clipped avatar, a rank badge image and a tap that opens the user's detail screen. Rows
 * without a positive uid are disabled and never open that screen.
 */
package com.melvidex.bilinovel.NovelInfo

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.User.UserDetailActivity
import com.melvidex.bilinovel.utlis.loadUserAvatar

/**
 * There is no diffing, so the caller should pass a list it will not change later, because each
 * redraw reads rows directly.
 */
class BookFanAdapter : RecyclerView.Adapter<BookFanAdapter.Holder>() {
    private var rows: List<BookFan> = emptyList()

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view =
            LayoutInflater.from(parent.context).inflate(AppResources.layout.item_book_fan, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(rows[position])
    }

    /**
     * Replaces the list outright rather than appending, so callers pass the full accumulated list
     * each time, and every visible row is rebound.
     */
    fun submit(items: List<BookFan>) {
        rows = items
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        companion object {
            /**
             * Badges are stored in reverse order, so index 0 is fan_rank_11 and index 10 is
             * fan_rank_01. Index 0 also serves as the fallback for any level outside the range.
             */
            private val rankBadges =
                intArrayOf(
                    AppResources.drawable.fan_rank_11,
                    AppResources.drawable.fan_rank_10,
                    AppResources.drawable.fan_rank_09,
                    AppResources.drawable.fan_rank_08,
                    AppResources.drawable.fan_rank_07,
                    AppResources.drawable.fan_rank_06,
                    AppResources.drawable.fan_rank_05,
                    AppResources.drawable.fan_rank_04,
                    AppResources.drawable.fan_rank_03,
                    AppResources.drawable.fan_rank_02,
                    AppResources.drawable.fan_rank_01
                )
        }

        /**
         * Views are looked up with findViewById on every bind, and the click listener is replaced
         * each time, so a recycled row never keeps the previous fan's target.
         */
        fun bind(fan: BookFan) {
            // A null or blank name becomes a fixed placeholder. That same resolved text is also
            // passed on to the detail screen.
            val name = fan.name?.takeIf { it.isNotBlank() } ?: "用户已删除"
            itemView.findViewById<TextView>(AppResources.id.fanName).text = name
            itemView.findViewById<TextView>(AppResources.id.fanPoints).text = "热力值 ${fan.points}"

            val position = itemView.findViewById<TextView>(AppResources.id.fanPosition)
            position.text = fan.position.toString()
            // Positions 1, 2 and 3 each get their own background tint and text colour pair. Every
            // other position, including 0 or negative values, shares one default pair.
            val (bg, fg) = when (fan.position) {
                1L -> "#EFD271" to "#C88C30"
                2L -> "#98E4F5" to "#4CA5C5"
                3L -> "#DFB8A1" to "#9E7965"
                else -> "#E4E4E4" to "#A5A09B"
            }
            position.backgroundTintList = ColorStateList.valueOf(Color.parseColor(bg))
            position.setTextColor(Color.parseColor(fg))

            itemView.findViewById<ImageView>(AppResources.id.fanAvatar).apply {
                // The oval is rebuilt from the view's current width and height each time the
                // outline is queried, so the clip follows the view's real size. Square views get a
                // circle.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setOval(0, 0, view.width, view.height)
                    }
                }
                clipToOutline = true
                loadUserAvatar(fan.uid, fan.avatar, fan.avatarUrl)
            }

            val rank = itemView.findViewById<ImageView>(AppResources.id.fanRank)
            val level = fan.rankLevel
            val rankName = fan.rankName?.takeIf { it.isNotBlank() } ?: "路人粉"
            // getOrElse keeps bad levels from crashing. For example, level 10 shows fan_rank_01,
            // while level 11 or -1 falls back to fan_rank_11.
            rank.setImageResource(rankBadges.getOrElse(level) { rankBadges[0] })
            rank.contentDescription = rankName

            // A disabled row gives no touch feedback. openUserDetail still checks uid itself, so
            // calling it directly also does nothing for these fans.
            itemView.isEnabled = fan.uid > 0L
            itemView.setOnClickListener {
                openUserDetail(fan, name, it)
            }
        }

        private fun openUserDetail(fan: BookFan, displayName: String, view: View) {
            if (fan.uid <= 0) return
            view.context.startActivity(
                UserDetailActivity.createIntent(
                    view.context,
                    fan.uid,
                    displayName,
                    fan.avatar,
                    fan.avatarUrl
                )
            )
        }
    }
}
