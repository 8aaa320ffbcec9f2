package com.melvidex.bilinovel.NovelInfo

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.MainFragmentPager.CirclePostDetailActivity
import com.melvidex.bilinovel.utlis.BookStaffBadgeUi
import com.melvidex.bilinovel.utlis.ForumEmojiRenderer
import com.melvidex.bilinovel.utlis.ForumTextFormatter
import com.melvidex.bilinovel.utlis.SpoilerRevealUi
import com.melvidex.bilinovel.utlis.UserLevelUi
import com.melvidex.bilinovel.utlis.loadUserAvatar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale

class BookReviewAdapter(
    private val onItemClick: (BookReviewItem) -> Unit,
    private val onUserClick: (BookReviewItem) -> Unit = { },
    private val simpleMode: Boolean = false,
    private val maxDisplayCount: Int = Integer.MAX_VALUE,
    private val detailListMode: Boolean = false,
    private val showClickRipple: Boolean = true
) : RecyclerView.Adapter<ViewHolder>() {

    private val reviewList = ArrayList<BookReviewItem>()
    // Cache key for formatted review content
    data class ContentCacheKey(val topicId: Long, val contentLength: Int, val contentHash: Int)
    // Length and hash are part of the key, so edited content under the same topicid is formatted
    // again instead of reusing a stale entry. At most 120 entries are kept.
    private val formattedContentCache = LruCache<ContentCacheKey, CharSequence>(120)
    // Revealed spoilers survive rebinding and scrolling. setData prunes ids no longer listed;
    // addData keeps them all.
    private val revealedSpoilerIds = LinkedHashSet<Long>()

    init {
        // Stable ids assume each topicid appears only once in the list.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Positions outside the list report NO_ID.
        return reviewList.getOrNull(position)?.topicid ?: androidx.recyclerview.widget.RecyclerView.NO_ID
    }

    private fun bindFormattedContent(textView: TextView, review: BookReviewItem) {
        // Rows are recycled, so link handlers and clickability left by an earlier review are
        // cleared before this one is bound.
        textView.setOnClickListener(null)
        textView.isClickable = false
        textView.isFocusable = false
        val cacheKey = ContentCacheKey(
            topicId = review.topicid,
            contentLength = review.content.length,
            contentHash = review.content.hashCode()
        )
        // Only the formatted text is cached; emoji rendering depends on the target TextView, so it
        // runs on every bind.
        val formatted = formattedContentCache[cacheKey] ?: ForumTextFormatter.format(review.content).also {
            formattedContentCache.put(cacheKey, it)
        }
        textView.text = ForumEmojiRenderer.renderForTextView(textView, formatted)
        // Cheap substring check; link binding is skipped when none of these markers appear.
        if (mayContainForumLink(review.content)) {
            ForumTextFormatter.bindCirclePostLinks(textView) { postId ->
                openCirclePost(textView.context, postId)
            }
        } else {
            // Without a link, the movement method and highlight that a recycled row may carry are
            // removed.
            textView.movementMethod = null
            textView.highlightColor = Color.TRANSPARENT
        }
    }

    private fun bindSpoilerAwareReviewContent(
        textView: TextView,
        revealBar: View,
        spoilerBadge: TextView?,
        review: BookReviewItem
    ) {
        // Content is visible unless the review is flagged as a spoiler (ispoiler == 1) and has not
        // been revealed yet.
        val spoilerVisible = review.ispoiler != 1 || revealedSpoilerIds.contains(review.topicid)
        if (!spoilerVisible) {
            SpoilerRevealUi.bindCollapsed(revealBar, textView, "书评") {
                revealSpoiler(review.topicid)
            }
            spoilerBadge?.visibility = View.GONE
            // A collapsed spoiler is never formatted, and its badge stays hidden until it is
            // revealed.
            return
        }
        SpoilerRevealUi.bindExpanded(revealBar, textView)
        spoilerBadge?.visibility = if (review.ispoiler == 1) View.VISIBLE else View.GONE
        bindFormattedContent(textView, review)
    }

    private fun formatReviewTime(timestamp: Long): String {
        // A future timestamp gives a negative diff and shows "刚刚". For example, 90_000 ms ago
        // gives "1分钟前".
        val diff = System.currentTimeMillis() - timestamp
        return when {
            diff < 60_000 -> "刚刚"
            diff < 3_600_000 -> "${diff / 60_000}分钟前"
            diff < 86_400_000 -> "${diff / 3_600_000}小时前"
            // 604_800_000 ms is 7 days; anything older shows a calendar date.
            diff < 604_800_000 -> "${diff / 86_400_000}天前"
            else -> SimpleDateFormat(
                "yyyy-MM-dd",
                Locale.getDefault()
            ).format(Date(timestamp))
        }
    }

    private fun mayContainForumLink(content: String): Boolean {
        return content.contains("showtopic", ignoreCase = true) ||
            content.contains("[url", ignoreCase = true) ||
            content.contains("bilinovel.com", ignoreCase = true)
    }

    private fun openCirclePost(context: Context, postId: Long) {
        // Non-positive post ids are ignored.
        if (postId <= 0L) return
        context.startActivity(
            Intent(context, CirclePostDetailActivity::class.java).putExtra("topicId", postId)
        )
    }

    private fun revealSpoiler(topicId: Long) {
        // add() returns false for an id already revealed, which skips a redundant notify.
        if (!revealedSpoilerIds.add(topicId)) return
        val position = reviewList.indexOfFirst { it.topicid == topicId }
        if (position >= 0) notifyItemChanged(position)
    }

    fun addData(list: List<BookReviewItem>) {
        // In simple mode appends are ignored, so the maxDisplayCount cap from setData holds.
        if (simpleMode || list.isEmpty()) return
        val start = reviewList.size
        reviewList.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = reviewList.size
    override fun getItemViewType(position: Int): Int = if (simpleMode || detailListMode) 1 else 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = reviewList[position]
        when (holder) {
            is BookReviewViewHolder -> holder.bind(item)
            is SimpleBookReviewViewHolder -> holder.bind(item)
        }
        // The listener is reassigned on every bind so it always refers to the item now in this
        // row.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // detailListMode takes precedence over simpleMode when choosing the layout.
        val layoutRes = when {
            detailListMode -> R.layout.item_book_review_detail_preview
            simpleMode -> R.layout.item_book_review_simple
            else -> R.layout.item_book_review
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        // Removes the ripple from the row and from the spoiler reveal bar.
        if (!showClickRipple) {
            view.background = null
            view.foreground = null
            view.findViewById<View?>(R.id.layoutSpoilerReveal)?.foreground = null
        }
        // View type 1 covers both simple and detail layouts, so both use
        // SimpleBookReviewViewHolder.
        return if (viewType == 1) SimpleBookReviewViewHolder(view) else BookReviewViewHolder(view)
    }

    fun setData(list: List<BookReviewItem>) {
        // The cap applies only in simple mode; a limit of zero or below means no cap.
        val limit = if (simpleMode) maxDisplayCount else Integer.MAX_VALUE
        reviewList.clear()
        reviewList.addAll(if (limit > 0) list.take(limit) else list)
        // Keep revealed spoilers only for reviews still in the list
        revealedSpoilerIds.retainAll(reviewList.mapTo(HashSet()) { it.topicid })
        notifyDataSetChanged()
    }

    inner class BookReviewViewHolder(itemView: View) : ViewHolder(itemView) {
        private val ivAvatar = itemView.findViewById<ImageView>(R.id.ivAvatar)
        private val tvPoster = itemView.findViewById<TextView>(R.id.tvPoster)
        private val tvPosterLevel = itemView.findViewById<TextView>(R.id.tvPosterLevel)
        private val tvPostTime = itemView.findViewById<TextView>(R.id.tvPostTime)
        private val tvTop = itemView.findViewById<TextView>(R.id.tvTop)
        private val tvGood = itemView.findViewById<TextView>(R.id.tvGood)
        private val tvContent = itemView.findViewById<TextView>(R.id.tvContent)
        private val layoutSpoilerReveal = itemView.findViewById<View>(R.id.includeSpoilerReveal)
        private val tvSpoiler = itemView.findViewById<TextView>(R.id.tvSpoiler)
        private val tvViews = itemView.findViewById<TextView>(R.id.tvViews)
        private val tvReplies = itemView.findViewById<TextView>(R.id.tvReplies)
        private val tvLikeNum = itemView.findViewById<TextView>(R.id.tvLikeNum)
        private val tvBadNum = itemView.findViewById<TextView>(R.id.tvBadNum)

        fun bind(review: BookReviewItem) {
            loadUserAvatar(ivAvatar, review.posterid, review.avatar, review.avatarUrl)
            UserLevelUi.bindNameWithLevel(tvPoster, tvPosterLevel, review.poster, review.posterLevel)
            BookStaffBadgeUi.bind(itemView.findViewById(R.id.tvBookRole), review.bookRole)
            // posttime is in seconds; widening to Long before the ×1000 keeps the product from
            // overflowing Int.
            tvPostTime.text = formatReviewTime(review.posttime.toLong() * 1000)
            bindSpoilerAwareReviewContent(tvContent, layoutSpoilerReveal, tvSpoiler, review)
            tvViews.text = review.views.toString()
            tvReplies.text = review.replies.toString()
            tvLikeNum.text = review.likeNum.toString()
            tvBadNum.text = review.badNum.toString()
            tvTop.visibility = if (review.istop == 1) View.VISIBLE else View.GONE
            tvGood.visibility = if (review.isgood == 1) View.VISIBLE else View.GONE
            ivAvatar.setOnClickListener { onUserClick(review) }
            tvPoster.setOnClickListener { onUserClick(review) }
        }
    }

    inner class SimpleBookReviewViewHolder(itemView: View) : ViewHolder(itemView) {
        private val ivAvatar = itemView.findViewById<ImageView>(R.id.ivSimpleAvatar)
        private val tvPoster = itemView.findViewById<TextView>(R.id.tvSimplePoster)
        private val tvPosterLevel = itemView.findViewById<TextView>(R.id.tvSimplePosterLevel)
        private val tvPostTime = itemView.findViewById<TextView>(R.id.tvSimplePostTime)
        private val tvTop = itemView.findViewById<TextView>(R.id.tvSimpleTop)
        private val tvGood = itemView.findViewById<TextView>(R.id.tvSimpleGood)
        private val tvContent = itemView.findViewById<TextView>(R.id.tvSimpleReviewContent)
        private val layoutSpoilerReveal = itemView.findViewById<View>(R.id.includeSpoilerReveal)

        fun bind(review: BookReviewItem) {
            loadUserAvatar(ivAvatar, review.posterid, review.avatar, review.avatarUrl)
            UserLevelUi.bindNameWithLevel(tvPoster, tvPosterLevel, review.poster, review.posterLevel)
            BookStaffBadgeUi.bind(itemView.findViewById(R.id.tvBookRole), review.bookRole)
            tvPostTime.text = formatReviewTime(review.posttime.toLong() * 1000)
            // This layout has no spoiler badge.
            bindSpoilerAwareReviewContent(tvContent, layoutSpoilerReveal, null, review)

            // This view exists only in some layouts, hence the null-safe lookup.
            itemView.findViewById<TextView>(R.id.tvDetailReviewCounts)?.let { views ->
                views.text = "${review.views}/${review.replies}"
                views.contentDescription = "${review.views}次浏览，${review.replies}条回复"
                // The colour is the active one when replies > 0, otherwise muted.
                androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(
                    views,
                    ColorStateList.valueOf(
                        androidx.core.content.ContextCompat.getColor(
                            views.context,
                            if (review.replies > 0) {
                                R.color.novel_detail_review_active
                            } else {
                                R.color.novel_detail_muted
                            }
                        )
                    )
                )
            }
            // Runs after the relative time was set, replacing it with an absolute timestamp in
            // detail mode.
            if (detailListMode) {
                tvPosterLevel.visibility = View.GONE
                tvPostTime.text = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm",
                    Locale.getDefault()
                ).format(Date(review.posttime.toLong() * 1000))
            }

            tvTop.visibility = if (review.istop == 1) View.VISIBLE else View.GONE
            tvGood.visibility = if (review.isgood == 1) View.VISIBLE else View.GONE
            ivAvatar.setOnClickListener { onUserClick(review) }
            tvPoster.setOnClickListener { onUserClick(review) }
        }
    }
}
