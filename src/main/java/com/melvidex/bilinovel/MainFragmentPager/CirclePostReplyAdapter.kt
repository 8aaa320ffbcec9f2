/*
 * Feeds a RecyclerView that shows one circle topic followed by its replies: the topic header
 * always sits at position 0, then reply rows grouped under each top-level reply, expand and
 * collapse toggle rows, and either an empty placeholder or a loading footer at the end. Callers
 * push state through setTopic, setReplies, setLoadingMore, setCanReply and setReferenceIndex. Each
 * of these rebuilds the flat rows list with buildRows and then notifies the adapter, and every
 * binding reads from rows. Topic and reply text is formatted once and kept in two LRU caches; the
 * reply cache key carries a reference-index version, so a new index makes old renders unreachable.
 * User actions are not handled here but passed out through the constructor callbacks.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.LruCache
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.NovelRead.ImageActionBottomSheetDialog
import com.melvidex.bilinovel.NovelRead.ImagePreviewDialog
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.ContentEditPolicy
import com.melvidex.bilinovel.utlis.ForumEmojiRenderer
import com.melvidex.bilinovel.utlis.ForumTextFormatter
import com.melvidex.bilinovel.utlis.ReactionUi
import com.melvidex.bilinovel.utlis.ReplyContentReferenceFormatter
import com.melvidex.bilinovel.utlis.UserLevelUi
import com.melvidex.bilinovel.utlis.loadUserAvatar
import com.melvidex.bilinovel.utlis.loadWithReferer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * All callbacks except onReplyClick default to no-ops. canShowReplyActions defaults to false, so
 * the reply actions button stays hidden unless a predicate is supplied.
 */
class CirclePostReplyAdapter(
    private val onReplyClick: (CircleReplyItem) -> Unit,
    private val onUserClick: (Long, String?, Int?, String?) -> Unit = { _, _, _, _ -> },
    private val onReferenceClick: (Long) -> Unit = { _ -> },
    private val onLikeClick: () -> Unit = {},
    private val onDislikeClick: () -> Unit = {},
    private val onReplyLikeClick: (CircleReplyItem) -> Unit = { _ -> },
    private val onReplyDislikeClick: (CircleReplyItem) -> Unit = { _ -> },
    private val onContentLongClick: (CharSequence) -> Unit = { _ -> },
    private val canShowReplyActions: (CircleReplyItem) -> Boolean = { _ -> false },
    private val onReplyActions: (CircleReplyItem, View) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // One entry of the flat display list. rows holds exactly one Header, always first, and at its
    // end either one Empty row or at most one LoadingMore row, never both.
    sealed class Row {
        /**
         * loadedReplyCount is the size of the whole replies list, including descendants that are
         * currently hidden.
         */
        data class Header(val item: CircleFeedItem?, val loadedReplyCount: Int) : Row()
        data class Reply(val item: CircleReplyItem) : Row()
        /**
         * hiddenCount is the number of descendants beyond the first one, counted the same way
         * whether or not the group is expanded.
         */
        data class Toggle(val rootPostId: Long, val hiddenCount: Int, val expanded: Boolean) : Row()
        object Empty : Row()
        object LoadingMore : Row()
    }

    // Identifies a formatted topic body. Length and hash are part of the key, so edited content
    // under the same topic id produces a new key.
    data class TopicContentCacheKey(
        val topicId: Long,
        val contentLength: Int,
        val contentHash: Int
    )

    // referenceVersion ties a cached reply render to the reference index it was resolved against,
    // so entries built before a setReferenceIndex call no longer match.
    data class ReplyContentCacheKey(
        val postId: Long,
        val contentLength: Int,
        val contentHash: Int,
        val referenceVersion: Int
    )

    private var topic: CircleFeedItem? = null
    private var replies: List<CircleReplyItem> = emptyList()
    // Stays false until the first setReplies call. Until then an empty list shows only the header,
    // not the empty placeholder.
    private var showEmptyReply = false
    // Read by every ReplyViewHolder.bind and by its listeners, so changing it requires rebinding
    // every reply row.
    private var canReply = true
    private var loadingMore = false
    // buildRows runs here during construction, before expandedRootPostIds below is initialized.
    // This works only while replies is still empty, because appendCollapsedReplies, which reads
    // that set, is then not called.
    private var rows: List<Row> = buildRows()
    // Post ids of top-level replies whose descendants are fully shown. A linked set keeps
    // insertion order, and its add reports whether the id was new.
    private val expandedRootPostIds = linkedSetOf<Long>()
    // Read by the resolver lambdas while reply text is formatted. Poster keys are looked up after
    // lowercasing with Locale.ROOT and quote keys after normalizeReferenceText, so callers must
    // supply keys in those forms.
    private var floorToPostId: Map<Int, Long> = emptyMap()
    private var posterToPostId: Map<String, Long> = emptyMap()
    private var quoteContentToPostId: Map<String, Long> = emptyMap()
    // Bumped on every setReferenceIndex call that changes the maps, and copied into each
    // ReplyContentCacheKey.
    private var referenceIndexVersion = 0
    // The lambdas read the fields at lookup time, so they always see whichever maps are currently
    // assigned.
    private var referenceResolver = ReplyContentReferenceFormatter.Resolver(
        floorToPostId = { floor -> floorToPostId[floor] },
        posterToPostId = { poster ->
            posterToPostId[poster.lowercase(Locale.ROOT)]
        },
        quoteContentToPostId = { quoteContent ->
            quoteContentToPostId[ReplyContentReferenceFormatter.normalizeReferenceText(quoteContent)]
        }
    )
    // Both caches hold text before emoji rendering, which runs again on every bind because it
    // needs the target TextView. Capacities are entry counts: 16 topics and 240 replies.
    private val topicContentCache = LruCache<TopicContentCacheKey, CharSequence>(16)
    private val replyContentCache = LruCache<ReplyContentCacheKey, CharSequence>(240)

    init {
        // Stable ids come from getItemId, so every row kind needs an id that cannot equal that of
        // another row kind.
        setHasStableIds(true)
    }

    // Only the header depends on topic, and the header is always at position 0, so a single item
    // change is enough.
    fun setTopic(item: CircleFeedItem) {
        topic = item
        rows = buildRows()
        notifyItemChanged(0)
    }

    // Diffs the old rows against the new ones so RecyclerView can animate moves, inserts and
    // removals instead of doing a full reset.
    fun setReplies(list: List<CircleReplyItem>) {
        val oldRows = rows
        replies = list
        // From now on an empty list produces the Empty row.
        showEmptyReply = true
        // Keeps expansion state only for roots still present in the new list, so the set does not
        // accumulate ids that have left it.
        expandedRootPostIds.retainAll(list.filter { it.depth == 0 }.map { it.postid }.toSet())
        val newRows = buildRows()
        // Assigned before the updates are dispatched, so any callbacks those notifications trigger
        // already read the new list.
        rows = newRows
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldRows.size
            override fun getNewListSize(): Int = newRows.size

            // Rows match by identity: singletons by kind, replies by post id, toggles by root id.
            // Example: a reply with post id 7 at old position 3 and new position 5 is reported as
            // a move, not a remove plus an insert.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return when (val oldRow = oldRows[oldItemPosition]) {
                    is Row.Header -> newRows[newItemPosition] is Row.Header
                    Row.Empty -> newRows[newItemPosition] is Row.Empty
                    is Row.Reply -> newRows[newItemPosition].let { newRow ->
                        newRow is Row.Reply && oldRow.item.postid == newRow.item.postid
                    }
                    is Row.Toggle -> newRows[newItemPosition].let { newRow ->
                        newRow is Row.Toggle && oldRow.rootPostId == newRow.rootPostId
                    }
                    Row.LoadingMore -> newRows[newItemPosition] is Row.LoadingMore
                }
            }

            // Relies on equals. Data class rows compare their properties, so a changed reply item
            // or a new hidden count triggers a rebind; the object rows always equal themselves.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldRows[oldItemPosition] == newRows[newItemPosition]
            }
        }).dispatchUpdatesTo(this)
    }

    fun setCanReply(enabled: Boolean) {
        // Returns early when nothing changes, avoiding a full rebind.
        if (canReply == enabled) return
        canReply = enabled
        // Every reply row reads canReply when bound, so all rows are rebound.
        notifyDataSetChanged()
    }

    fun setLoadingMore(value: Boolean) {
        if (loadingMore == value) return
        loadingMore = value
        // Checks whether the last row is the footer before and after the rebuild. When replies is
        // empty, buildRows adds no footer, so toggling loadingMore then notifies nothing.
        val before = rows.lastOrNull() is Row.LoadingMore
        rows = buildRows()
        val after = rows.lastOrNull() is Row.LoadingMore
        when {
            after && !before -> notifyItemInserted(rows.size - 1)
            // The removed footer sat at the old last index, which equals the new size. Example:
            // with 6 old rows the footer was at index 5, and after removal rows.size is 5.
            !after && before -> notifyItemRemoved(rows.size)
        }
    }

    fun setReferenceIndex(
        floorToPostId: Map<Int, Long>,
        posterToPostId: Map<String, Long>,
        quoteContentToPostId: Map<String, Long> = emptyMap()
    ) {
        // Map equality means an identical index leaves the version and the cache untouched.
        if (
            this.floorToPostId == floorToPostId &&
            this.posterToPostId == posterToPostId &&
            this.quoteContentToPostId == quoteContentToPostId
        ) return
        // Copies are stored so that later changes to the caller's maps cannot alter lookups
        // without a version bump.
        this.floorToPostId = floorToPostId.toMap()
        this.posterToPostId = posterToPostId.toMap()
        this.quoteContentToPostId = quoteContentToPostId.toMap()
        // The new version changes every ReplyContentCacheKey, and evictAll frees the entries that
        // can no longer be hit.
        referenceIndexVersion += 1
        replyContentCache.evictAll()
        referenceResolver = ReplyContentReferenceFormatter.Resolver(
            floorToPostId = { floor -> this.floorToPostId[floor] },
            posterToPostId = { poster ->
                this.posterToPostId[poster.lowercase(Locale.ROOT)]
            },
            quoteContentToPostId = { quoteContent ->
                this.quoteContentToPostId[ReplyContentReferenceFormatter.normalizeReferenceText(quoteContent)]
            }
        )
    }

    // Returns the adapter position of a reply, expanding its root's group first if needed, or null
    // when the post is not in replies. Example: with A as root and b, c as descendants, c is
    // hidden while A is collapsed, so A is added to expandedRootPostIds, rows are rebuilt and c's
    // new position is returned.
    fun revealReply(postId: Long): Int? {
        adapterPositionForReply(postId)?.let { return it }
        val rootPostId = rootPostIdForReply(postId) ?: return null
        // add returns false when the root is already expanded; then nothing is rebuilt and the
        // second lookup gives the same result as the first.
        if (expandedRootPostIds.add(rootPostId)) {
            rows = buildRows()
            notifyDataSetChanged()
        }
        return adapterPositionForReply(postId)
    }

    // Ids must not collide across row kinds. The header and singleton rows use values at
    // Long.MIN_VALUE and just above it, replies use their post id, and toggles shift their root id
    // into the negatives, for example root 55 gives -10055.
    override fun getItemId(position: Int): Long {
        return when (val row = rows.getOrNull(position)) {
            is Row.Header -> Long.MIN_VALUE
            is Row.Reply -> row.item.postid
            is Row.Toggle -> -10000L - row.rootPostId
            Row.Empty -> Long.MIN_VALUE + 1
            Row.LoadingMore -> Long.MIN_VALUE + 2
            // A position outside rows reports NO_ID instead of throwing.
            null -> RecyclerView.NO_ID
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            is Row.Header -> VIEW_TYPE_HEADER
            Row.Empty -> VIEW_TYPE_EMPTY
            is Row.Reply -> VIEW_TYPE_REPLY
            is Row.Toggle -> VIEW_TYPE_TOGGLE
            Row.LoadingMore -> VIEW_TYPE_FOOTER
        }
    }

    // Any view type not matched above falls through to the reply layout, which is how
    // VIEW_TYPE_REPLY is handled.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(
                inflater.inflate(R.layout.item_circle_post_detail_header, parent, false)
            )
            VIEW_TYPE_EMPTY -> EmptyViewHolder(
                inflater.inflate(R.layout.item_circle_empty_reply, parent, false)
            )
            VIEW_TYPE_TOGGLE -> ExpandToggleViewHolder(
                inflater.inflate(R.layout.item_reply_expand_toggle, parent, false)
            )
            VIEW_TYPE_FOOTER -> LoadingMoreViewHolder(
                inflater.inflate(R.layout.item_reply_loading_more, parent, false)
            )
            else -> ReplyViewHolder(
                inflater.inflate(R.layout.item_circle_reply, parent, false)
            )
        }
    }

    // The casts rely on getItemViewType having returned the type that created this holder for the
    // same row kind.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderViewHolder).bind(row.item, row.loadedReplyCount)
            is Row.Reply -> (holder as ReplyViewHolder).bind(row.item, position == rows.lastIndex)
            is Row.Toggle -> (holder as ExpandToggleViewHolder).bind(row)
            // The empty and footer layouts are static and need no binding.
            Row.Empty -> Unit
            Row.LoadingMore -> Unit
        }
    }

    // Binds the topic row. boundTopicId and boundReaction remember the last bound reaction, so
    // only a change on the same topic is animated.
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar = view.findViewById<ImageView>(R.id.ivAvatar)
        private val poster = view.findViewById<TextView>(R.id.tvPoster)
        private val posterLevel = view.findViewById<TextView>(R.id.tvPosterLevel)
        private val postTime = view.findViewById<TextView>(R.id.tvPostTime)
        private val title = view.findViewById<TextView>(R.id.tvTitle)
        private val content = view.findViewById<TextView>(R.id.tvContent)
        private val attachment = view.findViewById<ImageView>(R.id.ivAttachment)
        private val attachmentGrid = view.findViewById<RecyclerView>(R.id.rvAttachments)
        /**
         * Each holder owns its own image adapter, attached to its grid once in init.
         */
        private val imageAdapter = CirclePostImageAdapter()
        private val views = view.findViewById<TextView>(R.id.tvViews)
        private val replyCount = view.findViewById<TextView>(R.id.tvReplies)
        private val loadedReplyCount = view.findViewById<TextView>(R.id.tvReplyCount)
        private val containerLike = view.findViewById<View>(R.id.containerLike)
        private val ivLike = view.findViewById<ImageView>(R.id.ivLike)
        private val tvLikeNum = view.findViewById<TextView>(R.id.tvLikeNum)
        private val containerDislike = view.findViewById<View>(R.id.containerDislike)
        private val ivDislike = view.findViewById<ImageView>(R.id.ivDislike)
        private val tvBadNum = view.findViewById<TextView>(R.id.tvBadNum)
        private var boundTopicId: Long? = null
        private var boundReaction = 0
        private var likeAnim: ValueAnimator? = null
        private var badAnim: ValueAnimator? = null

        init {
            setupAttachmentGrid(attachmentGrid, imageAdapter)
        }

        /**
         * A null item shows a loading placeholder and clears text, images and reaction listeners;
         * this is what is shown while no topic has been set.
         */
        fun bind(item: CircleFeedItem?, loadedCount: Int) {
            if (item == null) {
                UserLevelUi.bindNameWithLevel(poster, posterLevel, "加载中", null)
                postTime.text = ""
                title.text = ""
                content.text = ""
                attachment.visibility = View.GONE
                attachmentGrid.visibility = View.GONE
                imageAdapter.submitList(emptyList())
                views.text = ""
                replyCount.text = ""
                loadedReplyCount.text = ""
                bindReactionState(null)
                return
            }
            avatar.loadUserAvatar(item.authorId, item.avatar, item.avatarUrl)
            UserLevelUi.bindNameWithLevel(poster, posterLevel, item.author, item.authorLevel)
            // Avatar and name taps both report the author; a missing author id is passed as 0.
            avatar.setOnClickListener {
                onUserClick(item.authorId ?: 0L, item.author, item.avatar, item.avatarUrl)
            }
            poster.setOnClickListener {
                onUserClick(item.authorId ?: 0L, item.author, item.avatar, item.avatarUrl)
            }
            // The label is built from the formatted post time together with the raw post and edit
            // times.
            postTime.text = ContentEditPolicy.timeLabel(
                formatTime(item.postTime), item.postTime, item.editTime
            )
            // A blank or missing title falls back to a fixed label.
            title.text = item.title?.takeIf { it.isNotBlank() } ?: "圈子帖子"
            bindTopicContent(content, item)
            content.isLongClickable = true
            // Long press hands the plain text, without spans, to onContentLongClick. Blank text
            // returns false so the press is not consumed.
            content.setOnLongClickListener { view ->
                val text = (view as? TextView)?.text?.toString().orEmpty()
                if (text.isBlank()) return@setOnLongClickListener false
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                onContentLongClick(text)
                true
            }
            // 1080 caps the decode size of a lone image.
            bindPostImages(item.attachmentUrls, item.attachmentUrl, attachment, attachmentGrid, imageAdapter, 1080)
            views.text = item.views.toString()
            replyCount.text = item.replies.toString()
            // Stays empty until at least one reply is loaded.
            loadedReplyCount.text = if (loadedCount > 0) "$loadedCount 条" else ""
            bindReactionState(item)
        }

        /**
         * Colors each reaction icon and count: reaction 1 marks a like, 2 a dislike, and any other
         * value neither. Example: bound reaction 0 and new reaction 1 on the same topic animates
         * the like pair from muted to active, while the dislike pair goes from muted to muted.
         */
        private fun bindReactionState(item: CircleFeedItem?) {
            val normalColor = ContextCompat.getColor(itemView.context, R.color.circle_muted)
            val activeColor = ContextCompat.getColor(itemView.context, R.color.circle_reaction_active)
            // Cancels running animations so they cannot recolor the placeholder, and forgets the
            // bound topic so the next real bind does not animate.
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

            val reaction = item.myReaction
            val sameTopic = boundTopicId == item.id
            // For a different topic the previous reaction is taken to be the current one, so
            // colors are set directly without animation.
            val previousReaction = if (sameTopic) boundReaction else reaction
            val shouldAnimate = sameTopic && previousReaction != reaction
            tvLikeNum.text = item.likeNum.toString()
            tvBadNum.text = item.badNum.toString()
            // The returned animator is stored and passed back as running on the next call.
            likeAnim = ReactionUi.applyColor(
                ivLike,
                tvLikeNum,
                fromColor = if (previousReaction == 1) activeColor else normalColor,
                toColor = if (reaction == 1) activeColor else normalColor,
                animate = shouldAnimate,
                running = likeAnim
            )
            badAnim = ReactionUi.applyColor(
                ivDislike,
                tvBadNum,
                fromColor = if (previousReaction == 2) activeColor else normalColor,
                toColor = if (reaction == 2) activeColor else normalColor,
                animate = shouldAnimate,
                running = badAnim
            )
            boundTopicId = item.id
            boundReaction = reaction
            // Listeners are set on every real bind because the null branch removes them.
            containerLike.setOnClickListener { onLikeClick() }
            containerDislike.setOnClickListener { onDislikeClick() }
        }
    }

    // Binds one reply row and handles taps on its text itself: a touch listener tells scrolling,
    // long presses, taps on clickable spans and plain taps apart.
    inner class ReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar = view.findViewById<ImageView>(R.id.ivAvatar)
        private val poster = view.findViewById<TextView>(R.id.tvPoster)
        private val posterLevel = view.findViewById<TextView>(R.id.tvPosterLevel)
        private val postTime = view.findViewById<TextView>(R.id.tvPostTime)
        private val replyTo = view.findViewById<TextView>(R.id.tvReplyTo)
        private val content = view.findViewById<TextView>(R.id.tvContent)
        private val attachment = view.findViewById<ImageView>(R.id.ivAttachment)
        private val attachmentGrid = view.findViewById<RecyclerView>(R.id.rvAttachments)
        private val imageAdapter = CirclePostImageAdapter()
        private val actionsButton = view.findViewById<View>(R.id.btnReplyActions)
        private val containerLike = view.findViewById<View>(R.id.containerLike)
        private val ivLike = view.findViewById<ImageView>(R.id.ivLike)
        private val tvLikeNum = view.findViewById<TextView>(R.id.tvLikeNum)
        private val containerDislike = view.findViewById<View>(R.id.containerDislike)
        private val ivDislike = view.findViewById<ImageView>(R.id.ivDislike)
        private val tvBadNum = view.findViewById<TextView>(R.id.tvBadNum)
        private val divider = view.findViewById<View>(R.id.divider)
        /**
         * Padding is captured once at construction, so each bind adds the indent to the original
         * value instead of stacking it.
         */
        private val basePaddingStart = view.paddingStart
        private val basePaddingTop = view.paddingTop
        private val basePaddingEnd = view.paddingEnd
        private val basePaddingBottom = view.paddingBottom
        /**
         * 42 dp in pixels; at density 2.75, for example, this is 115 px after truncation.
         */
        private val childIndent = (42 * view.resources.displayMetrics.density).toInt()
        /**
         * Quote styling sizes in pixels, passed on to the reply formatter.
         */
        private val quoteLeadingMargin = (8 * view.resources.displayMetrics.density).toInt()
        private val quoteCornerRadius = 6 * view.resources.displayMetrics.density
        private val quoteVerticalPadding = 8 * view.resources.displayMetrics.density
        private var boundPostId: Long? = null
        private var boundReaction = 0
        private var likeAnim: ValueAnimator? = null
        private var badAnim: ValueAnimator? = null
        /**
         * Moving farther than this from the down point counts as a scroll and cancels the pending
         * long press.
         */
        private val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
        private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
        /**
         * Per-gesture state, reset on every ACTION_DOWN.
         */
        private var contentDownX = 0f
        private var contentDownY = 0f
        private var contentMoved = false
        private var contentLongPressed = false
        /**
         * Fires after the long-press timeout unless the finger moved or a long press already
         * fired. It reads the text at that moment and sets contentLongPressed, so the matching
         * ACTION_UP is swallowed.
         */
        private val contentLongPressRunnable = Runnable {
            if (contentMoved || contentLongPressed) return@Runnable
            val text = content.text?.toString().orEmpty()
            if (text.isBlank()) return@Runnable
            contentLongPressed = true
            content.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onContentLongClick(text)
        }

        init {
            setupAttachmentGrid(attachmentGrid, imageAdapter)
        }

        fun bind(item: CircleReplyItem, isLastItem: Boolean) {
            // The predicate is evaluated per item on every bind.
            actionsButton.visibility = if (canShowReplyActions(item)) View.VISIBLE else View.GONE
            actionsButton.setOnClickListener { onReplyActions(item, it) }
            avatar.loadUserAvatar(item.posterid, item.avatar, item.avatarUrl)
            UserLevelUi.bindNameWithLevel(poster, posterLevel, item.poster, item.posterLevel)
            val userClick = { onUserClick(item.posterid, item.poster, item.avatar, item.avatarUrl) }
            avatar.setOnClickListener { userClick() }
            poster.setOnClickListener { userClick() }
            postTime.text = ContentEditPolicy.timeLabel(
                formatTime(item.posttime), item.posttime, item.editTime
            )
            bindReplyContent(content, item, quoteLeadingMargin, quoteCornerRadius, quoteVerticalPadding)
            bindPostImages(item.attachmentUrls, item.attachmentUrl, attachment, attachmentGrid, imageAdapter, 1080)
            // A transparent highlight hides the tint shown while a span is pressed.
            content.highlightColor = Color.TRANSPARENT
            // 点击回复项本身触发回复，仅在允许回复时可点
            itemView.isClickable = canReply
            itemView.isFocusable = canReply
            // The text view stays clickable even when replying is off, so it keeps receiving the
            // whole touch sequence and span taps still work.
            content.isClickable = true
            // Checks canReply again at click time, not only at bind time.
            val replyClick = View.OnClickListener { if (canReply) onReplyClick(item) }
            itemView.setOnClickListener(if (canReply) replyClick else null)
            // DOWN and MOVE return false so the TextView's own touch handling continues; the
            // actual decision is made on UP.
            content.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        contentDownX = event.x
                        contentDownY = event.y
                        contentMoved = false
                        contentLongPressed = false
                        // Removes a runnable still pending from an earlier gesture before posting
                        // a new one.
                        view.removeCallbacks(contentLongPressRunnable)
                        view.postDelayed(contentLongPressRunnable, longPressTimeout)
                        false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (
                            abs(event.x - contentDownX) > touchSlop ||
                            abs(event.y - contentDownY) > touchSlop
                        ) {
                            contentMoved = true
                            view.removeCallbacks(contentLongPressRunnable)
                        }
                        false
                    }

                    // Order matters: a long press that already fired wins, then a scroll, then a
                    // span under the finger, then a reply tap if allowed.
                    MotionEvent.ACTION_UP -> {
                        view.removeCallbacks(contentLongPressRunnable)
                        when {
                            contentLongPressed -> true
                            contentMoved -> false
                            else -> {
                                val tv = view as TextView
                                // Spans are dispatched here because bindReplyContent sets
                                // movementMethod to null, so the TextView does not click them
                                // itself.
                                val clickable = clickableSpanAt(tv, event)
                                if (clickable != null) {
                                    clickable.onClick(tv)
                                    true
                                } else if (canReply) {
                                    onReplyClick(item)
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                    }

                    // Cancel clears the moved flag only; contentLongPressed is reset on the next
                    // ACTION_DOWN.
                    MotionEvent.ACTION_CANCEL -> {
                        view.removeCallbacks(contentLongPressRunnable)
                        contentMoved = false
                        false
                    }

                    else -> false
                }
            }
            // Only two indent levels exist: depth 0 is flush and any deeper reply is indented
            // once, so depth 3 looks the same as depth 1.
            val level = item.depth.coerceIn(0, 1)
            itemView.setPaddingRelative(
                basePaddingStart + childIndent * level,
                basePaddingTop,
                basePaddingEnd,
                basePaddingBottom
            )
            if (level > 0) {
                replyTo.visibility = View.VISIBLE
                // Nested replies name the replied-to poster when it is known and fall back to a
                // generic label otherwise.
                replyTo.text = item.replyToPoster?.takeIf { it.isNotBlank() }
                    ?.let { "回复: $it" }
                    ?: "回复"
            } else {
                replyTo.visibility = View.GONE
            }
            bindReaction(item)
            // The divider is hidden on every reply row.
            divider.visibility = View.GONE
        }

        /**
         * Same coloring rules as the header, keyed by post id instead of topic id, so a recycled
         * holder that now shows a different reply never animates.
         */
        private fun bindReaction(item: CircleReplyItem) {
            val normalColor = ContextCompat.getColor(itemView.context, R.color.circle_muted)
            val activeColor = ContextCompat.getColor(itemView.context, R.color.circle_reaction_active)
            val reaction = item.myReaction
            val sameReply = boundPostId == item.postid
            val previousReaction = if (sameReply) boundReaction else reaction
            val shouldAnimate = sameReply && previousReaction != reaction

            tvLikeNum.text = item.likeNum.toString()
            tvBadNum.text = item.badNum.toString()
            likeAnim = ReactionUi.applyColor(
                ivLike,
                tvLikeNum,
                fromColor = if (previousReaction == 1) activeColor else normalColor,
                toColor = if (reaction == 1) activeColor else normalColor,
                animate = shouldAnimate,
                running = likeAnim
            )
            badAnim = ReactionUi.applyColor(
                ivDislike,
                tvBadNum,
                fromColor = if (previousReaction == 2) activeColor else normalColor,
                toColor = if (reaction == 2) activeColor else normalColor,
                animate = shouldAnimate,
                running = badAnim
            )
            boundPostId = item.postid
            boundReaction = reaction
            containerLike.setOnClickListener { onReplyLikeClick(item) }
            containerDislike.setOnClickListener { onReplyDislikeClick(item) }
        }

        /**
         * Maps the touch to a character offset: subtract the total padding and add the scroll to
         * get layout coordinates, find the line for y, then the offset for x on that line, and
         * return the first ClickableSpan covering it. Returns null for text that is not Spanned,
         * before layout exists, or for touches above or left of the text area.
         */
        private fun clickableSpanAt(tv: TextView, event: MotionEvent): ClickableSpan? {
            val spanned = tv.text as? Spanned ?: return null
            val layout = tv.layout ?: return null
            val x = (event.x - tv.totalPaddingLeft + tv.scrollX).toInt()
            val y = (event.y - tv.totalPaddingTop + tv.scrollY).toInt()
            if (x < 0 || y < 0) return null
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            val spans = spanned.getSpans(offset, offset, ClickableSpan::class.java)
            return spans.firstOrNull()
        }
    }

    // Draws the expand or collapse row, always indented one level so it lines up with child
    // replies.
    inner class ExpandToggleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val toggleText = view.findViewById<TextView>(R.id.tvExpandReplies)
        private val basePaddingStart = view.paddingStart
        private val basePaddingTop = view.paddingTop
        private val basePaddingEnd = view.paddingEnd
        private val basePaddingBottom = view.paddingBottom
        private val childIndent = (42 * view.resources.displayMetrics.density).toInt()

        fun bind(row: Row.Toggle) {
            itemView.setPaddingRelative(
                basePaddingStart + childIndent,
                basePaddingTop,
                basePaddingEnd,
                basePaddingBottom
            )
            toggleText.setTextColor(ContextCompat.getColor(itemView.context, R.color.circle_accent))
            // The collapsed state shows how many descendants are hidden; the expanded state offers
            // to collapse.
            toggleText.text = if (row.expanded) {
                "收起回复"
            } else {
                "展开 ${row.hiddenCount} 条回复"
            }
            // The root id is captured at bind time, so a click toggles that row's group.
            itemView.setOnClickListener { toggleRootReplies(row.rootPostId) }
        }
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class LoadingMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // Always starts with the header. The Empty row is added only after setReplies has been called
    // with an empty list, and the footer only when replies exist and loadingMore is set.
    private fun buildRows(): List<Row> {
        val rows = mutableListOf<Row>(Row.Header(topic, replies.size))
        if (replies.isEmpty()) {
            if (showEmptyReply) {
                rows.add(Row.Empty)
            }
        } else {
            appendCollapsedReplies(rows)
            if (loadingMore) {
                rows.add(Row.LoadingMore)
            }
        }
        return rows
    }

    // Groups the flat replies list: the item that starts a group is its root, and the following
    // items with depth above 0 are its descendants. The first item is always treated as a root,
    // whatever its depth. Example: A(0), b(1), c(1), d(1), E(0) collapsed gives A, b, Toggle(A, 2,
    // false), E; expanded gives A, b, c, d, Toggle(A, 2, true), E.
    private fun appendCollapsedReplies(rows: MutableList<Row>) {
        var index = 0
        while (index < replies.size) {
            val root = replies[index]
            rows.add(Row.Reply(root))
            val descendants = mutableListOf<CircleReplyItem>()
            index += 1
            while (index < replies.size && replies[index].depth > 0) {
                descendants.add(replies[index])
                index += 1
            }
            // A root without descendants gets neither children nor a toggle.
            if (descendants.isEmpty()) continue

            val expanded = expandedRootPostIds.contains(root.postid)
            val visibleDescendants = if (expanded) descendants else descendants.take(1)
            rows.addAll(visibleDescendants.map { Row.Reply(it) })
            // A lone descendant is always visible, so it needs no toggle.
            if (descendants.size > 1) {
                rows.add(
                    Row.Toggle(
                        rootPostId = root.postid,
                        hiddenCount = descendants.size - 1,
                        expanded = expanded
                    )
                )
            }
        }
    }

    // add fails when the id is already present, meaning the group is expanded, so the id is
    // removed to collapse it.
    private fun toggleRootReplies(rootPostId: Long) {
        if (!expandedRootPostIds.add(rootPostId)) {
            expandedRootPostIds.remove(rootPostId)
        }
        rows = buildRows()
        // A full refresh rather than a diff, so these changes are not animated.
        notifyDataSetChanged()
    }

    private fun adapterPositionForReply(postId: Long): Int? {
        val index = rows.indexOfFirst { it is Row.Reply && it.item.postid == postId }
        return index.takeIf { it >= 0 }
    }

    // Scans replies in order, remembering the most recent depth-0 post. Returns the post's own id
    // when it is a root, the remembered root when it is a descendant, and null when the id is
    // absent or no root came before it.
    private fun rootPostIdForReply(postId: Long): Long? {
        var currentRootPostId: Long? = null
        replies.forEach { item ->
            if (item.depth == 0) {
                currentRootPostId = item.postid
            }
            if (item.postid == postId) {
                return if (item.depth == 0) item.postid else currentRootPostId
            }
        }
        return null
    }

    // Three columns by default, which bindPostImages may change. Nested scrolling is off so the
    // grid moves with the outer list.
    private fun setupAttachmentGrid(grid: RecyclerView, adapter: CirclePostImageAdapter) {
        grid.layoutManager = GridLayoutManager(grid.context, 3)
        grid.adapter = adapter
        grid.isNestedScrollingEnabled = false
        grid.setHasFixedSize(false)
        // No item animator, so resubmitted image lists update without animation.
        grid.itemAnimator = null
    }

    private fun bindPostImages(
        urls: List<String>?,
        fallbackUrl: String?,
        single: ImageView,
        grid: RecyclerView,
        adapter: CirclePostImageAdapter,
        maxSingleDecodePx: Int
    ) {
        // Prefers the non-blank entries of urls; if none remain, uses a non-blank fallbackUrl,
        // else nothing. Example: urls of an empty and a space-only string filter to nothing, so
        // the fallback is used.
        val displayUrls = urls
            ?.filter { it.isNotBlank() }
            ?.takeIf { it.isNotEmpty() }
            ?: fallbackUrl?.takeIf { it.isNotBlank() }?.let { listOf(it) }
            ?: emptyList()

        when {
            // Clears listeners and the grid list so a recycled view keeps nothing from its
            // previous item.
            displayUrls.isEmpty() -> {
                single.visibility = View.GONE
                single.setOnClickListener(null)
                single.setOnLongClickListener(null)
                grid.visibility = View.GONE
                adapter.submitList(emptyList())
            }

            // A single image uses the plain ImageView with a decode cap, while the grid is emptied
            // and hidden.
            displayUrls.size == 1 -> {
                grid.visibility = View.GONE
                adapter.submitList(emptyList())
                single.visibility = View.VISIBLE
                single.loadWithReferer(displayUrls[0], maxDecodeSizePx = maxSingleDecodePx)
                single.setOnClickListener { openImagePreview(displayUrls, it) }
                single.setOnLongClickListener { showImageActionSheet(displayUrls, it) }
            }

            else -> {
                single.visibility = View.GONE
                single.setOnClickListener(null)
                single.setOnLongClickListener(null)
                // Two or four images use two columns so every row is full; any other count uses
                // three, so five images lay out as three, then two.
                val span = when (displayUrls.size) {
                    2, 4 -> 2
                    else -> 3
                }
                (grid.layoutManager as? GridLayoutManager)?.spanCount = span
                grid.visibility = View.VISIBLE
                adapter.submitList(displayUrls)
            }
        }
    }

    // Formats the topic body, reusing the cache when id, length and hash all match, then renders
    // emoji and attaches topic-link and mention clicks.
    private fun bindTopicContent(view: TextView, item: CircleFeedItem) {
        val content = item.content.orEmpty()
        val cacheKey = TopicContentCacheKey(
            topicId = item.id,
            contentLength = content.length,
            contentHash = content.hashCode()
        )
        // On a miss the formatted text is stored under the key before emoji rendering.
        val formatted = topicContentCache[cacheKey] ?: ForumTextFormatter.format(content).also {
            topicContentCache.put(cacheKey, it)
        }
        view.text = ForumEmojiRenderer.renderForTextView(view, formatted)
        ForumTextFormatter.bindCirclePostLinks(view) { postId -> openCirclePost(view.context, postId) }
        ForumTextFormatter.bindMentionClicks(view) { userId ->
            onUserClick(userId, null, null, null)
        }
    }

    // Builds the reply text from the raw post text and its formatted version, letting
    // referenceResolver turn floor, poster and quote references into clickable links, and caches
    // the result per post and reference version.
    private fun bindReplyContent(
        view: TextView,
        item: CircleReplyItem,
        quoteLeadingMargin: Int,
        quoteCornerRadius: Float,
        quoteVerticalPadding: Float
    ) {
        val cacheKey = ReplyContentCacheKey(
            postId = item.postid,
            contentLength = item.posttext.length,
            contentHash = item.posttext.hashCode(),
            referenceVersion = referenceIndexVersion
        )
        // On a miss the result is stored after formatting; the quote border width is fixed at
        // zero.
        val formatted = replyContentCache[cacheKey] ?: ReplyContentReferenceFormatter.formatReplyContent(
            rawContent = item.posttext,
            renderedContent = ForumTextFormatter.format(item.posttext),
            resolver = referenceResolver,
            onReferenceClick = onReferenceClick,
            linkColor = ContextCompat.getColor(view.context, R.color.circle_accent),
            quoteBackgroundColor = ContextCompat.getColor(view.context, R.color.circle_activity_soft),
            quoteBorderWidthPx = 0f,
            quoteTextColor = ContextCompat.getColor(view.context, R.color.circle_body),
            quoteLeadingMarginPx = quoteLeadingMargin,
            quoteCornerRadiusPx = quoteCornerRadius,
            quoteVerticalPaddingPx = quoteVerticalPadding
        ).also { replyContentCache.put(cacheKey, it) }
        view.text = ForumEmojiRenderer.renderForTextView(view, formatted)
        // Topic-link binding is skipped unless a cheap text check finds a possible forum link.
        if (item.posttext.mayContainForumLink()) {
            ForumTextFormatter.bindCirclePostLinks(view) { postId -> openCirclePost(view.context, postId) }
        }
        ForumTextFormatter.bindMentionClicks(view, false) { userId ->
            onUserClick(userId, null, null, null)
        }
        // With no movement method, span clicks are left to the touch listener in
        // ReplyViewHolder.bind.
        view.movementMethod = null
        view.setHighlightColor(Color.TRANSPARENT)
    }

    // Case-insensitive substring test for a topic-link keyword, a url tag or the site's host name;
    // a false positive only costs one extra binding call.
    private fun String.mayContainForumLink(): Boolean {
        return contains("showtopic", ignoreCase = true) ||
            contains("[url", ignoreCase = true) ||
            contains("bilinovel.com", ignoreCase = true)
    }

    // An index outside urls is ignored.
    private fun openPreview(anchor: View, urls: List<String>, index: Int) {
        val url = urls.getOrNull(index) ?: return
        ImagePreviewDialog(anchor.context, url, null, null, urls, index).show()
    }

    // Always opens the preview at the first image.
    private fun openImagePreview(urls: List<String>, anchor: View) {
        openPreview(anchor, urls, 0)
    }

    // Non-positive ids are ignored; the id is sent under the topicId extra.
    private fun openCirclePost(context: Context, postId: Long) {
        if (postId <= 0L) return
        context.startActivity(
            Intent(context, CirclePostDetailActivity::class.java)
                .putExtra("topicId", postId)
        )
    }

    // Acts on the first url only, and returns true to consume the long press when one exists.
    private fun showImageActionSheet(urls: List<String>, anchor: View): Boolean {
        val url = urls.getOrNull(0) ?: return false
        ImageActionBottomSheetDialog(anchor.context, url, null, title = "图片操作").show()
        return true
    }

    // View type values shared by getItemViewType and onCreateViewHolder.
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_REPLY = 1
        private const val VIEW_TYPE_EMPTY = 2
        private const val VIEW_TYPE_TOGGLE = 3
        private const val VIEW_TYPE_FOOTER = 4

        /**
         * Takes seconds and converts them to milliseconds with a Long factor, because as Int any
         * value above 2,147,483 seconds would overflow when multiplied by 1000. Formats in the
         * default locale and returns an empty string if formatting throws.
         */
        private fun formatTime(timestamp: Int): String {
            return try {
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(Date(timestamp * 1000L))
            } catch (_: Exception) {
                ""
            }
        }
    }
}
