/*
 * Shows one book review as a header row, followed by its replies as a threaded list that can be
 * collapsed. Below the replies sit an empty-state row or a loading-more footer. setReview,
 * setData, setLoadingMore and the expand toggles update private state, and buildRows flattens that
 * state into a list of DetailRow. The adapter then sends notifications: a DiffUtil diff in
 * setData, and targeted or full refreshes elsewhere. The view holders bind from those rows. Reply
 * text is formatted once per post and cached, and the cache key includes referenceIndexVersion, so
 * setReferenceIndex invalidates every cached reply body. All user actions leave through the
 * constructor callbacks.
 */
package com.melvidex.bilinovel.NovelInfo

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.util.LruCache
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.MainFragmentPager.CirclePostDetailActivity
import com.melvidex.bilinovel.utlis.BookStaffBadgeUi
import com.melvidex.bilinovel.utlis.ContentEditPolicy
import com.melvidex.bilinovel.utlis.ForumEmojiRenderer
import com.melvidex.bilinovel.utlis.ForumTextFormatter
import com.melvidex.bilinovel.utlis.ReactionUi
import com.melvidex.bilinovel.utlis.ReplyContentReferenceFormatter
import com.melvidex.bilinovel.utlis.SpoilerRevealUi
import com.melvidex.bilinovel.utlis.UserLevelUi
import com.melvidex.bilinovel.utlis.loadUserAvatar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs

/**
 * Every callback except onReplyClick defaults to a no-op. canShowReplyActions defaults to false,
 * which hides the per-reply actions button unless the host supplies a rule.
 */
class BookReviewReplyAdapter(
    private val onReplyClick: (BookReplyItem) -> Unit,
    private val onUserClick: (Long, String?, Int?, String?) -> Unit = { _, _, _, _ -> },
    private val onReferenceClick: (Long) -> Unit = {},
    private val onReviewLikeClick: () -> Unit = {},
    private val onReviewDislikeClick: () -> Unit = {},
    private val onReplyLikeClick: (BookReplyItem) -> Unit = {},
    private val onReplyDislikeClick: (BookReplyItem) -> Unit = {},
    private val canShowReplyActions: (BookReplyItem) -> Boolean = { false },
    private val onReplyActions: (BookReplyItem, View) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Rows are data classes or singletons, so areContentsTheSame in setData can compare them with
    // plain equality.
    sealed class DetailRow {
        /**
         * loadedReplyCount is replies.size when the row is built. A new reply count therefore
         * makes the header compare as changed, and it is rebound.
         */
        data class Header(val item: BookReviewItem?, val loadedReplyCount: Int) : DetailRow()
        /**
         * The divider style is chosen by appendCollapsedReplies from the reply's place in its
         * group.
         */
        data class Reply(val item: BookReplyItem, val divider: ReplyDivider) : DetailRow()
        /**
         * hiddenCount is the child count minus one, the number hidden while the group is
         * collapsed.
         */
        data class Toggle(val rootPostId: Long, val hiddenCount: Int, val expanded: Boolean) : DetailRow()
        object Empty : DetailRow()
        object LoadingMore : DetailRow()
    }

    // NONE hides the divider. TEXT insets the divider by the text column plus the reply's own
    // depth indent. PARENT_TEXT uses only the text column, so it lines up with the root's text
    // above.
    enum class ReplyDivider { NONE, TEXT, PARENT_TEXT }

    private var review: BookReviewItem? = null
    private var replies: List<BookReplyItem> = emptyList()
    // This stays false until the first setData call, so no Empty row appears before any reply list
    // has arrived.
    private var showEmptyReply = false
    private var canReply = true
    private var loadingMore = false
    // The initial value is a single Header(null, 0). buildRows runs here before the fields below
    // are initialized. That only works because, with no replies, it returns before reading
    // expandedRootPostIds.
    private var rows: List<DetailRow> = buildRows()
    // Holds the post ids of roots whose full child list is shown. setData prunes ids whose root is
    // gone.
    private val expandedRootPostIds = LinkedHashSet<Long>()
    private var floorToPostId: Map<Int, Long> = emptyMap()
    // The resolver lowercases the poster name before looking it up, so only lowercase keys here
    // can ever match.
    private var posterToPostId: Map<String, Long> = emptyMap()
    // Until setReferenceIndex is called, every floor or poster reference resolves to null.
    private var referenceResolver = ReplyContentReferenceFormatter.Resolver(
        { _ -> null },
        { _ -> null }
    )
    // Incremented on each real index change. It is part of ReplyContentCacheKey, so text formatted
    // against an older index can never be returned.
    private var referenceIndexVersion = 0
    // Capacity is counted in entries: 16 formatted review bodies and 240 formatted reply bodies.
    private val reviewContentCache = LruCache<ReviewContentCacheKey, CharSequence>(16)
    private val replyContentCache = LruCache<ReplyContentCacheKey, CharSequence>(240)
    // Topic ids of reviews whose spoiler the user has opened. The shown code only adds to this
    // set, so a revealed review stays revealed while the adapter lives.
    private val revealedReviewSpoilerIds = mutableSetOf<Long>()

    init {
        // Stable ids come from getItemId, which keeps reply ids equal to post ids and gives every
        // other row type a separate id.
        setHasStableIds(true)
    }

    // The header is always at position 0, so only that row is notified. Rows are rebuilt first so
    // the bind sees the new item.
    fun setReview(item: BookReviewItem) {
        review = item
        rows = buildRows()
        notifyItemChanged(0)
    }

    // Replaces the reply list and animates the change with a DiffUtil diff between the old and new
    // rows. Once called, an empty list shows the Empty row.
    fun setData(list: List<BookReplyItem>) {
        val oldRows = rows
        this.replies = list
        showEmptyReply = true
        // Only depth-0 posts count as roots here. Expanded state for roots that disappeared is
        // dropped, so a reused id does not come back expanded.
        val roots = list.filter { it.depth == 0 }.map { it.postid }.toSet()
        expandedRootPostIds.retainAll(roots)
        val newRows = buildRows()
        this.rows = newRows
        // The diff runs synchronously on the calling thread. rows is already set to newRows, so
        // binds triggered by the dispatch read the new list.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldRows.size
            override fun getNewListSize() = newRows.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldRow = oldRows[oldItemPosition]
                val newRow = newRows[newItemPosition]
                return when {
                    // Header, Empty and LoadingMore each appear at most once, so any two of the
                    // same kind count as the same item. Replies match by post id and toggles by
                    // root id.
                    oldRow is DetailRow.Header && newRow is DetailRow.Header -> true
                    oldRow is DetailRow.Empty && newRow is DetailRow.Empty -> true
                    oldRow is DetailRow.Reply && newRow is DetailRow.Reply ->
                        oldRow.item.postid == newRow.item.postid
                    oldRow is DetailRow.Toggle && newRow is DetailRow.Toggle ->
                        oldRow.rootPostId == newRow.rootPostId
                    oldRow is DetailRow.LoadingMore && newRow is DetailRow.LoadingMore -> true
                    else -> false
                }
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldRows[oldItemPosition] == newRows[newItemPosition]
        }).dispatchUpdatesTo(AdapterListUpdateCallback(this))
    }

    // Only the footer row is inserted or removed. With an empty reply list, buildRows returns
    // before adding the footer, so the flag is stored but neither notification fires.
    fun setLoadingMore(value: Boolean) {
        if (loadingMore == value) return
        loadingMore = value
        val oldLoading = rows.lastOrNull() is DetailRow.LoadingMore
        rows = buildRows()
        val newLoading = rows.lastOrNull() is DetailRow.LoadingMore
        when {
            newLoading && !oldLoading -> notifyItemInserted(rows.size - 1)
            // After removal, rows.size equals the footer's old index. For example, 6 rows with the
            // footer last become 5, and position 5 is removed.
            !newLoading && oldLoading -> notifyItemRemoved(rows.size)
        }
    }

    // Each reply holder reads canReply only at bind time, so every row must be rebound for the
    // change to take effect.
    fun setCanReply(enabled: Boolean) {
        if (canReply == enabled) return
        canReply = enabled
        notifyDataSetChanged()
    }

    // Equal maps return early and keep the cache. Otherwise the maps are copied with toMap, so
    // later changes to the caller's maps are not seen. Rows that are already bound keep their old
    // text until they are rebound.
    fun setReferenceIndex(floorToPostId: Map<Int, Long>, posterToPostId: Map<String, Long>) {
        if (this.floorToPostId == floorToPostId && this.posterToPostId == posterToPostId) return
        this.floorToPostId = floorToPostId.toMap()
        this.posterToPostId = posterToPostId.toMap()
        referenceIndexVersion += 1
        // The version bump already makes old keys unreachable. Evicting also frees those entries
        // at once.
        replyContentCache.evictAll()
        referenceResolver = ReplyContentReferenceFormatter.Resolver(
            { floor -> this.floorToPostId[floor] },
            { poster -> this.posterToPostId[poster.lowercase()] }
        )
    }

    // Order is always the header, then either Empty or the reply rows, then the footer. The footer
    // is only added when there is at least one reply.
    private fun buildRows(): List<DetailRow> = buildList {
        add(DetailRow.Header(review, replies.size))
        if (replies.isEmpty()) {
            if (showEmptyReply) add(DetailRow.Empty)
            return@buildList
        }
        appendCollapsedReplies(this)
        if (loadingMore) add(DetailRow.LoadingMore)
    }

    // Each root reply shows only its first child until the root is expanded.
    private fun appendCollapsedReplies(result: MutableList<DetailRow>) {
        var index = 0
        while (index < replies.size) {
            // Whatever post starts an iteration is treated as a root, including a first post whose
            // depth is above zero.
            val root = replies[index]
            result.add(DetailRow.Reply(root, if (index == 0) ReplyDivider.NONE else ReplyDivider.TEXT))
            val children = buildList {
                // Steps past the root before collecting. Children then run until the next depth-0
                // post, and all deeper levels are flattened into one list.
                index++
                while (index < replies.size && replies[index].depth > 0) {
                    add(replies[index])
                    index++
                }
            }
            // A root with no children gets no toggle row.
            if (children.isEmpty()) continue

            val expanded = root.postid in expandedRootPostIds
            (if (expanded) children else children.take(1)).forEachIndexed { position, item ->
                result.add(DetailRow.Reply(item, if (position == 0) ReplyDivider.PARENT_TEXT else ReplyDivider.TEXT))
            }
            // A single child is always visible, so the toggle only appears when something can be
            // hidden or shown.
            if (children.size > 1) result.add(DetailRow.Toggle(root.postid, children.size - 1, expanded))
        }
    }

    // add returns false when the id is already present, so one call flips the state. The whole
    // list is refreshed because a whole group of rows appears or disappears.
    private fun toggleRootReplies(rootPostId: Long) {
        if (!expandedRootPostIds.add(rootPostId)) expandedRootPostIds.remove(rootPostId)
        rows = buildRows()
        notifyDataSetChanged()
    }

    // Returns the adapter position of postId, expanding its root group first if needed. Returns
    // null when the post is not in replies, or when its root was already expanded and it still has
    // no row.
    fun revealReply(postId: Long): Int? {
        adapterPositionForReply(postId)?.let { return it }
        val rootPostId = rootPostIdForReply(postId) ?: return null
        if (expandedRootPostIds.add(rootPostId)) {
            rows = buildRows()
            notifyDataSetChanged()
        }
        return adapterPositionForReply(postId)
    }

    // indexOfFirst gives -1 for no match, which becomes null.
    private fun adapterPositionForReply(postId: Long): Int? =
        rows.indexOfFirst { it is DetailRow.Reply && it.item.postid == postId }
            .takeIf { it >= 0 }

    // Walks replies in order and remembers the most recent depth-0 post. The root of a reply is
    // therefore the nearest depth-0 post before it. A root returns its own id.
    private fun rootPostIdForReply(postId: Long): Long? {
        var currentRootPostId: Long? = null
        for (item in replies) {
            if (item.depth == 0) {
                currentRootPostId = item.postid
            }
            if (item.postid == postId) {
                return if (item.depth == 0) item.postid else currentRootPostId
            }
        }
        return null
    }

    override fun getItemCount(): Int = rows.size

    // Non-reply rows use reserved negative ids so they never collide with post ids.
    override fun getItemId(position: Int): Long = when (val row = rows.getOrNull(position)) {
        is DetailRow.Header -> Long.MIN_VALUE
        is DetailRow.Empty -> Long.MIN_VALUE + 1
        is DetailRow.Reply -> row.item.postid
        is DetailRow.Toggle -> -row.rootPostId - 10_000L
        is DetailRow.LoadingMore -> Long.MIN_VALUE + 2
        // Covers a position outside rows. For comparison, a toggle under root 5 gets the id -5 -
        // 10000 = -10005.
        null -> -1
    }

    override fun getItemViewType(position: Int): Int {
        return when (val row = rows[position]) {
            is DetailRow.Header -> VIEW_TYPE_HEADER
            is DetailRow.Empty -> VIEW_TYPE_EMPTY
            is DetailRow.Reply -> {
                // Top-level and nested replies use the same layout and holder. Separate view types
                // keep their recycled views in separate pools.
                if (row.item.depth == 0) VIEW_TYPE_TOP_REPLY else VIEW_TYPE_CHILD_REPLY
            }
            is DetailRow.Toggle -> VIEW_TYPE_TOGGLE
            is DetailRow.LoadingMore -> VIEW_TYPE_FOOTER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.item_book_review_detail_header, parent, false)
                return HeaderViewHolder(view)
            }

            VIEW_TYPE_EMPTY -> {
                val view = inflater.inflate(R.layout.item_book_review_empty_reply, parent, false)
                return EmptyViewHolder(view)
            }

            VIEW_TYPE_TOGGLE -> {
                val view = inflater.inflate(R.layout.item_reply_expand_toggle, parent, false)
                return ExpandToggleViewHolder(view)
            }

            VIEW_TYPE_FOOTER -> {
                val view = inflater.inflate(R.layout.item_reply_loading_more, parent, false)
                return LoadingMoreViewHolder(view)
            }

            else -> {
                val view = inflater.inflate(R.layout.item_book_review_reply, parent, false)
                return ReplyViewHolder(view)
            }
        }
    }

    // The casts depend on getItemViewType mapping each row kind to the holder created for that
    // type in onCreateViewHolder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is DetailRow.Header -> (holder as HeaderViewHolder).bind(row.item, row.loadedReplyCount)
            is DetailRow.Reply -> (holder as ReplyViewHolder).bind(row.item, row.divider)
            is DetailRow.Toggle -> (holder as ExpandToggleViewHolder).bind(row)
            is DetailRow.Empty, is DetailRow.LoadingMore -> Unit
        }
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadingMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ExpandToggleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val toggleText: TextView = itemView.findViewById(R.id.tvExpandReplies)
        /**
         * Padding is captured from the inflated layout once, so repeated binds add childIndent to
         * the base value instead of growing it.
         */
        private val basePaddingStart = itemView.paddingStart
        private val basePaddingTop = itemView.paddingTop
        private val basePaddingEnd = itemView.paddingEnd
        private val basePaddingBottom = itemView.paddingBottom
        /**
         * 52 dp converted to pixels. For example, at a density of 3.0 it is 156 px.
         */
        private val childIndent = (52 * itemView.resources.displayMetrics.density).toInt()

        fun bind(row: DetailRow.Toggle) {
            // The start padding is shifted by one child indent so the toggle sits under the
            // first-level children.
            itemView.setPaddingRelative(
                basePaddingStart + childIndent,
                basePaddingTop,
                basePaddingEnd,
                basePaddingBottom
            )
            toggleText.setTextColor(ContextCompat.getColor(itemView.context, R.color.review_accent))
            toggleText.text = if (row.expanded) "收起回复" else "展开 ${row.hiddenCount} 条回复"
            // The listener captures this row's root id. The resulting full refresh rebinds this
            // holder with the new expanded state.
            itemView.setOnClickListener { toggleRootReplies(row.rootPostId) }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvPoster: TextView = itemView.findViewById(R.id.tvPoster)
        private val tvPosterLevel: TextView = itemView.findViewById(R.id.tvPosterLevel)
        private val tvPostTime: TextView = itemView.findViewById(R.id.tvPostTime)
        private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
        private val layoutSpoilerReveal: View = itemView.findViewById(R.id.includeSpoilerReveal)
        private val tvSpoiler: TextView = itemView.findViewById(R.id.tvSpoiler)
        private val tvViews: TextView = itemView.findViewById(R.id.tvViews)
        private val tvReplies: TextView = itemView.findViewById(R.id.tvReplies)
        private val tvReplyCount: TextView = itemView.findViewById(R.id.tvReplyCount)
        private val containerLike: View = itemView.findViewById(R.id.containerLike)
        private val ivLike: ImageView = itemView.findViewById(R.id.ivLike)
        private val tvLikeNum: TextView = itemView.findViewById(R.id.tvLikeNum)
        private val containerDislike: View = itemView.findViewById(R.id.containerDislike)
        private val ivDislike: ImageView = itemView.findViewById(R.id.ivDislike)
        private val tvBadNum: TextView = itemView.findViewById(R.id.tvBadNum)
        private var likeAnim: ValueAnimator? = null
        private var badAnim: ValueAnimator? = null
        /**
         * boundTopicId and boundReaction remember what this holder last showed, so
         * bindReviewReaction can tell a reaction change from a fresh bind.
         */
        private var boundTopicId: Long? = null
        private var boundReaction = 0

        fun bind(review: BookReviewItem?, loadedReplyCount: Int) {
            // A null review shows a placeholder and removes every listener, so taps do nothing
            // before the review has loaded.
            if (review == null) {
                ivAvatar.setOnClickListener(null)
                tvPoster.setOnClickListener(null)
                UserLevelUi.bindNameWithLevel(tvPoster, tvPosterLevel, "加载中", null)
                BookStaffBadgeUi.bind(itemView.findViewById(R.id.tvBookRole), null)
                tvPostTime.text = ""
                tvContent.text = ""
                tvContent.setOnClickListener(null)
                tvContent.isClickable = false
                tvContent.isFocusable = false
                layoutSpoilerReveal.visibility = View.GONE
                tvSpoiler.visibility = View.GONE
                tvViews.text = ""
                tvReplies.text = ""
                tvReplyCount.text = ""
                bindReviewReaction(null)
                return
            }
            ivAvatar.loadUserAvatar(review.posterid, review.avatar, review.avatarUrl)

            UserLevelUi.bindNameWithLevel(tvPoster, tvPosterLevel, review.poster, review.posterLevel)
            BookStaffBadgeUi.bind(itemView.findViewById(R.id.tvBookRole), review.bookRole)
            val profileClick = View.OnClickListener {
                onUserClick(review.posterid, review.poster, review.avatar, review.avatarUrl)
            }
            ivAvatar.setOnClickListener(profileClick)
            tvPoster.setOnClickListener(profileClick)

            tvPostTime.text = ContentEditPolicy.timeLabel(
                formatTime(review.posttime),
                review.posttime,
                review.editTime
            )
            // This may collapse the body behind a spoiler bar instead of setting its text.
            bindGuardedReviewContent(tvContent, layoutSpoilerReveal, tvSpoiler, review)
            tvViews.text = review.views.toString()
            tvReplies.text = review.replies.toString()
            // The label is blank when no replies are loaded. Otherwise it shows the loaded count
            // rather than review.replies.
            tvReplyCount.text = if (loadedReplyCount > 0) "$loadedReplyCount 条" else ""
            bindReviewReaction(review)
        }

        /**
         * Reaction 1 colours the like control and 2 colours the dislike control. It animates only
         * when the same topic is rebound with a changed reaction. For example, bound 0 with a new
         * myReaction of 1 moves the like colour from normal to selected, and the dislike stays
         * normal on both ends.
         */
        private fun bindReviewReaction(item: BookReviewItem?) {
            val normalColor = ContextCompat.getColor(itemView.context, R.color.review_muted)
            val selectedColor = ContextCompat.getColor(itemView.context, R.color.circle_reaction_active)
            if (item == null) {
                tvLikeNum.text = ""
                tvBadNum.text = ""
                likeAnim?.cancel()
                badAnim?.cancel()
                ivLike.setColorFilter(normalColor)
                tvLikeNum.setTextColor(normalColor)
                ivDislike.setColorFilter(normalColor)
                tvBadNum.setTextColor(normalColor)
                containerLike.setOnClickListener(null)
                containerDislike.setOnClickListener(null)
                boundTopicId = null
                boundReaction = 0
                return
            }

            val myReaction = item.myReaction
            val animateReaction = boundTopicId == item.topicid
            // When the topic differs, old equals target, so shouldAnimate is false and colours are
            // applied directly.
            val oldReaction = if (animateReaction) boundReaction else myReaction
            val targetReaction = myReaction
            val shouldAnimate = animateReaction && oldReaction != targetReaction
            tvLikeNum.text = item.likeNum.toString()
            tvBadNum.text = item.badNum.toString()

            // The previous animator is passed into ReactionUi.applyColor, and whatever it returns
            // is kept for the next bind.
            likeAnim = ReactionUi.applyColor(
                ivLike,
                tvLikeNum,
                if (oldReaction == 1) selectedColor else normalColor,
                if (targetReaction == 1) selectedColor else normalColor,
                shouldAnimate,
                likeAnim
            )
            badAnim = ReactionUi.applyColor(
                ivDislike,
                tvBadNum,
                if (oldReaction == 2) selectedColor else normalColor,
                if (targetReaction == 2) selectedColor else normalColor,
                shouldAnimate,
                badAnim
            )
            boundTopicId = item.topicid
            boundReaction = targetReaction
            containerLike.setOnClickListener { onReviewLikeClick() }
            containerDislike.setOnClickListener { onReviewDislikeClick() }
        }

        /**
         * posttime is in seconds. Multiplying by 1000L widens to Long first, so a value such as
         * 1,700,000,000 does not overflow Int. Any exception gives an empty string.
         */
        private fun formatTime(timestamp: Int): String = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp * 1000L))
        } catch (_: Exception) { "" }
    }

    inner class ReplyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val divider: View = itemView.findViewById(R.id.divider)
        private val actionsButton: View = itemView.findViewById(R.id.btnReplyActions)
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvPoster: TextView = itemView.findViewById(R.id.tvPoster)
        private val tvPosterLevel: TextView = itemView.findViewById(R.id.tvPosterLevel)
        private val tvPostTime: TextView = itemView.findViewById(R.id.tvPostTime)
        private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
        private val tvReplyTo: TextView = itemView.findViewById(R.id.tvReplyTo)
        private val containerLike: View = itemView.findViewById(R.id.containerLike)
        private val ivLike: ImageView = itemView.findViewById(R.id.ivLike)
        private val tvLikeNum: TextView = itemView.findViewById(R.id.tvLikeNum)
        private val containerDislike: View = itemView.findViewById(R.id.containerDislike)
        private val ivDislike: ImageView = itemView.findViewById(R.id.ivDislike)
        private val tvBadNum: TextView = itemView.findViewById(R.id.tvBadNum)
        /**
         * Declared avatar width plus the text column's start margin, read once from the layout
         * params. The sum is a pixel offset only if that width is a fixed size.
         */
        private val textColumnInset = ivAvatar.layoutParams.run {
            width + (itemView.findViewById<View>(R.id.bookReplyTextColumn)
                .layoutParams as ViewGroup.MarginLayoutParams).marginStart
        }
        private val childIndent = (52 * itemView.resources.displayMetrics.density).toInt()
        /**
         * Depth is capped at this many indent steps. A depth-10 reply is indented like depth 8,
         * which is 8 × 156 = 1248 px at a density of 3.0.
         */
        private val maxIndentLevel = 8
        private var likeAnim: ValueAnimator? = null
        private var badAnim: ValueAnimator? = null
        /**
         * boundPostId and boundReaction play the same role as in the header, keyed by post id.
         */
        private var boundPostId: Long? = null
        private var boundReaction = 0
        /**
         * Movement beyond this system touch slop marks a gesture on the content as a drag.
         */
        private val touchSlop = ViewConfiguration.get(itemView.context).scaledTouchSlop
        private var contentDownX = 0f
        private var contentDownY = 0f
        private var contentMoved = false

        fun bind(reply: BookReplyItem, dividerStyle: ReplyDivider) {
            // For example, depth 2 at a density of 3.0 gives 2 × 156 = 312 px of avatar inset.
            val indent = reply.depth.coerceIn(0, maxIndentLevel) * childIndent
            ivAvatar.setStartInset(indent)
            divider.visibility = if (dividerStyle == ReplyDivider.NONE) View.GONE else View.VISIBLE
            // With a text column inset of 200 and an indent of 312, TEXT puts the divider at 512
            // and PARENT_TEXT at 200.
            divider.setStartInset(textColumnInset + if (dividerStyle == ReplyDivider.PARENT_TEXT) 0 else indent)
            actionsButton.visibility = if (canShowReplyActions(reply)) View.VISIBLE else View.GONE
            actionsButton.setOnClickListener { view -> onReplyActions(reply, view) }

            ivAvatar.loadUserAvatar(reply.posterid, reply.avatar, reply.avatarUrl)

            UserLevelUi.bindNameWithLevel(tvPoster, tvPosterLevel, reply.poster, reply.posterLevel)
            BookStaffBadgeUi.bind(itemView.findViewById(R.id.tvBookRole), reply.bookRole)
            val profileClick = View.OnClickListener {
                onUserClick(reply.posterid, reply.poster, reply.avatar, reply.avatarUrl)
            }
            ivAvatar.setOnClickListener(profileClick)
            tvPoster.setOnClickListener(profileClick)
            tvPostTime.text = ContentEditPolicy.timeLabel(
                formatTime(reply.posttime),
                reply.posttime,
                reply.editTime
            )
            bindReplyContent(tvContent, reply)
            tvReplyTo.visibility = View.GONE
            bindReaction(reply)

            val contentClick = View.OnClickListener {
                if (canReply) {
                    onReplyClick(reply)
                }
            }
            // When replying is disabled, the row is neither clickable nor focusable and has no
            // listener.
            itemView.isClickable = canReply
            itemView.isFocusable = canReply
            itemView.setOnClickListener(if (canReply) contentClick else null)
            // Taps on the content open a tapped link span, otherwise start a reply; drags are ignored.
            tvContent.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    // DOWN is consumed so the rest of the gesture reaches this listener; MOVE
                    // returns false. Only UP decides the action.
                    MotionEvent.ACTION_DOWN -> {
                        contentDownX = event.x
                        contentDownY = event.y
                        contentMoved = false
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (abs(event.x - contentDownX) > touchSlop ||
                            abs(event.y - contentDownY) > touchSlop
                        ) {
                            contentMoved = true
                        }
                        false
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        contentMoved = false
                        false
                    }

                    MotionEvent.ACTION_UP -> {
                        // Returning false on a drag or when replying is disabled lets the event go
                        // on without any action.
                        if (!canReply || contentMoved) return@setOnTouchListener false
                        val textView = view as TextView
                        // bindReplyContent sets movementMethod to null, so link spans get clicks
                        // only through this manual hit test.
                        val span = clickableSpanAt(textView, event)
                        if (span != null) {
                            span.onClick(textView)
                            true
                        } else {
                            onReplyClick.invoke(reply)
                            true
                        }
                    }

                    else -> false
                }
            }
        }

        /**
         * Same old-and-target colour logic as the header's bindReaction. Here the binding is
         * identified by post id, and clicks pass the reply to the host.
         */
        private fun bindReaction(item: BookReplyItem) {
            val normalColor = ContextCompat.getColor(itemView.context, R.color.review_muted)
            val selectedColor = ContextCompat.getColor(itemView.context, R.color.circle_reaction_active)
            val myReaction = item.myReaction
            val animateReaction = boundPostId == item.postid
            val oldReaction = if (animateReaction) boundReaction else myReaction
            val targetReaction = myReaction
            val shouldAnimate = animateReaction && oldReaction != targetReaction

            tvLikeNum.text = item.likeNum.toString()
            tvBadNum.text = item.badNum.toString()
            likeAnim = ReactionUi.applyColor(
                ivLike,
                tvLikeNum,
                if (oldReaction == 1) selectedColor else normalColor,
                if (targetReaction == 1) selectedColor else normalColor,
                shouldAnimate,
                likeAnim
            )

            badAnim = ReactionUi.applyColor(
                ivDislike,
                tvBadNum,
                if (oldReaction == 2) selectedColor else normalColor,
                if (targetReaction == 2) selectedColor else normalColor,
                shouldAnimate,
                badAnim
            )
            boundPostId = item.postid
            boundReaction = targetReaction
            containerLike.setOnClickListener { onReplyLikeClick(item) }
            containerDislike.setOnClickListener { onReplyDislikeClick(item) }
        }

        /**
         * Converts the touch point to layout coordinates by removing total padding and adding
         * scroll. Points above or left of the text return null. Otherwise it returns the first
         * ClickableSpan at the character offset nearest the touch.
         */
        private fun clickableSpanAt(textView: TextView, event: MotionEvent): ClickableSpan? {
            val spanned = textView.text as? Spanned ?: return null
            val layout = textView.layout ?: return null
            val x = (event.x - textView.totalPaddingLeft + textView.scrollX).toInt()
            val y = (event.y - textView.totalPaddingTop + textView.scrollY).toInt()
            if (x < 0 || y < 0) return null
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            return spanned.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
        }

        /**
         * Seconds are converted to milliseconds as in the header. Failures give an empty string.
         */
        private fun formatTime(timestamp: Int): String = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp * 1000L))
        } catch (_: Exception) {
            ""
        }

        /**
         * Reassigning layoutParams requests a new layout, so it is skipped when the margin already
         * matches. The cast requires a parent that uses margin layout params.
         */
        private fun View.setStartInset(inset: Int) {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            if (params.marginStart != inset) {
                params.marginStart = inset
                layoutParams = params
            }
        }
    }

    // Only the formatted body is cached. The reply-to prefix and the emoji rendering are rebuilt
    // on every bind.
    private fun bindReplyContent(view: TextView, item: BookReplyItem) {
        // Length and hash together detect edited text under the same post id. The version ties the
        // entry to the current reference index.
        val cacheKey = ReplyContentCacheKey(
            postId = item.postid,
            contentLength = item.posttext.length,
            contentHash = item.posttext.hashCode(),
            referenceVersion = referenceIndexVersion
        )
        val cachedContent = replyContentCache[cacheKey] ?: ReplyContentReferenceFormatter.formatReplyContent(
            item.posttext,
            ForumTextFormatter.format(item.posttext),
            referenceResolver,
            onReferenceClick,
            ContextCompat.getColor(view.context, R.color.review_accent)
        ).also { replyContentCache.put(cacheKey, it) }
        // A blank poster name counts as no reply target.
        val replyTo = item.replyToPoster?.takeIf { it.isNotBlank() }
        val content = when {
            // A deleted target takes priority over a named one and shows a struck-through marker
            // line above the body.
            item.replyTargetDeleted -> SpannableStringBuilder("回复 ").apply {
                val start = length
                append("帖子已删除")
                setSpan(StrikethroughSpan(), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("\n")
                append(cachedContent)
            }

            replyTo != null -> SpannableStringBuilder("回复 ").apply {
                val start = length
                append(replyTo)
                setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("：")
                append(cachedContent)
            }

            else -> cachedContent
        }
        view.text = ForumEmojiRenderer.renderForTextView(view, content)
        // A cheap substring check skips link binding for replies that cannot contain a forum link.
        if (mayContainForumLink(item.posttext)) {
            ForumTextFormatter.bindCirclePostLinks(view) { postId -> openCirclePost(view, postId) }
        }
        // This runs after link binding, so any movement method set there is cleared. Taps are
        // handled by the touch listener in ReplyViewHolder, and the highlight colour 0 means no
        // tap highlight is drawn.
        view.movementMethod = null
        view.highlightColor = 0
    }

    // A spoiler review stays collapsed until revealed. Revealing records the topic id and
    // refreshes the header, and the rebind then takes the expanded path. The spoiler badge is
    // shown only for a spoiler review that has been revealed.
    private fun bindGuardedReviewContent(
        textView: TextView,
        revealBar: View,
        spoilerBadge: TextView,
        item: BookReviewItem
    ) {
        if (item.ispoiler == 1 && item.topicid !in revealedReviewSpoilerIds) {
            SpoilerRevealUi.bindCollapsed(revealBar, textView, "书评") {
                if (revealedReviewSpoilerIds.add(item.topicid)) {
                    notifyItemChanged(0)
                }
            }
            spoilerBadge.visibility = View.GONE
            return
        }
        SpoilerRevealUi.bindExpanded(revealBar, textView)
        spoilerBadge.visibility = if (item.ispoiler == 1) View.VISIBLE else View.GONE
        bindReviewContent(textView, item)
    }

    // Clears any content listener left by the placeholder or spoiler state. The review text always
    // gets link binding, unlike reply text.
    private fun bindReviewContent(view: TextView, item: BookReviewItem) {
        view.setOnClickListener(null)
        view.isClickable = false
        view.isFocusable = false
        val cacheKey = ReviewContentCacheKey(item.topicid, item.content.length, item.content.hashCode())
        // Caches the formatted text before emoji rendering, keyed by topic, length and hash.
        val formattedContent = reviewContentCache[cacheKey] ?: ForumTextFormatter.format(item.content)
            .also { reviewContentCache.put(cacheKey, it) }
        view.text = ForumEmojiRenderer.renderForTextView(view, formattedContent)
        ForumTextFormatter.bindCirclePostLinks(view) { postId -> openCirclePost(view, postId) }
    }

    // Non-positive ids are ignored. Otherwise the post opens in CirclePostDetailActivity, with its
    // id passed as the "topicId" extra.
    private fun openCirclePost(anchor: View, postId: Long) {
        if (postId <= 0L) return
        val context = anchor.context
        context.startActivity(Intent(context, CirclePostDetailActivity::class.java).apply {
            putExtra("topicId", postId)
        })
    }

    // Includes the content length and hash so an edited review with the same topic id misses the
    // cache.
    data class ReviewContentCacheKey(
        val topicId: Long,
        val contentLength: Int,
        val contentHash: Int
    )

    // Adds referenceVersion, so text formatted against an older reference index is never reused.
    data class ReplyContentCacheKey(
        val postId: Long,
        val contentLength: Int,
        val contentHash: Int,
        val referenceVersion: Int
    )

    // Case-insensitive substring tests. A false positive only costs an extra link-binding call.
    private fun mayContainForumLink(content: String): Boolean =
        content.contains("showtopic", ignoreCase = true) ||
            content.contains("[url", ignoreCase = true) ||
            content.contains("bilinovel.com", ignoreCase = true)

    // Top and child replies have separate type values but share the reply layout.
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_TOP_REPLY = 1
        private const val VIEW_TYPE_CHILD_REPLY = 2
        private const val VIEW_TYPE_EMPTY = 3
        private const val VIEW_TYPE_TOGGLE = 4
        private const val VIEW_TYPE_FOOTER = 5
    }
}
