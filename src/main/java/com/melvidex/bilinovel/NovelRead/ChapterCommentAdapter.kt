/*
 * Shows chapter comments as a list in which each row holds one root comment and its reply floors,
 * with a ChapterCommentViewHolder binding each comment inside a ThreadViewHolder. Per-comment UI
 * state lives in adapter-level id sets that survive rebinding: collapsed threads, threads loading
 * replies, and revealed spoilers or disputed content. Any change to that state goes through
 * notifyThread, which finds the row containing a comment and rebinds it. Reaction changes arrive
 * through applyReaction as a ChapterCommentItem payload, so only content and reaction views
 * refresh. A single reply editor is inflated by openReplyEditor and placed into the matching
 * comment's slot by bindEditor during the next bind.
 */
package com.melvidex.bilinovel.NovelRead

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.BookStaffBadgeUi
import com.melvidex.bilinovel.utlis.ContentDeletePolicy
import com.melvidex.bilinovel.utlis.ReactionUi
import com.melvidex.bilinovel.utlis.SpoilerRevealUi
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.UserLevelUi
import com.melvidex.bilinovel.utlis.loadUserAvatar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 章评列表适配器：每一项是一条根评论及其回复楼层，支持展开/折叠回复与内联回复编辑器。
 */
class ChapterCommentAdapter(
    private val onLikeClick: (ChapterCommentItem, Int) -> Unit,
    private val onDislikeClick: (ChapterCommentItem, Int) -> Unit,
    private val onUserClick: (ChapterCommentItem) -> Unit = {},
    private val onEditClick: (ChapterCommentItem, View) -> Unit = { _, _ -> },
    private val onReplyClick: (ChapterCommentItem) -> Unit = {},
    private val onMoreReplies: (ChapterCommentItem) -> Unit = {},
    private val onSubmitReply: (ChapterCommentItem, String, Int) -> Unit = { _, _, _ -> },
    private val bookPage: Boolean = false,
    private val onReplyEditorVisible: (Boolean) -> Unit = {},
) : RecyclerView.Adapter<ChapterCommentAdapter.ThreadViewHolder>() {

    // The one open inline reply editor: target is the comment being answered and view is its
    // inflated layout, which moves between editor slots. sending is set by setReplySending and
    // blocks both submitting and opening another editor.
    data class ReplyDraft(
        val target: ChapterCommentItem,
        val view: View,
        var sending: Boolean = false,
    )

    private companion object {
        /** 严格匹配 `yyyy-MM-dd HH:mm:ss` 的时间字符串，匹配时原样显示（见 [ChapterCommentViewHolder]）。 */
        private val STRICT_TIME_REGEX = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}""")
        /**
         * Pattern for absolute times, used when a time is in the future or at least a day old.
         */
        private const val DISPLAY_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
    }

    // Root comments in display order; their ids are also the stable item ids, so a list must not
    // repeat a root id.
    private val commentList = mutableListOf<ChapterCommentItem>()
    // Root ids whose replies are cut to the first three. Threads start expanded; only the collapse
    // button adds ids here, and setData drops ids of roots that are gone.
    private val collapsed = mutableSetOf<Long>()
    // Root ids currently fetching more replies, maintained by setReplyLoading; the more-replies
    // button is disabled and relabelled while an id is here.
    private val loadingReplies = mutableSetOf<Long>()
    // Ids of roots or replies whose spoiler content the user has opened; setData keeps an id only
    // while it is still in the data.
    private val revealedSpoilerIds = mutableSetOf<Long>()
    // Ids of unchecked (ischeck 0) comments the user has unfolded; applyReaction removes an id
    // when its comment changes to unchecked, so it folds again.
    private val revealedControversialIds = mutableSetOf<Long>()
    // At most one reply draft exists at a time; null means no editor is open.
    private var replyDraft: ReplyDraft? = null
    // One-shot flag set by openReplyEditor so that the next bindEditor placing the draft focuses
    // its input; it is cleared there or by closeReplyEditor.
    private var focusReplyOnBind = false
    // Held between attach and detach; openReplyEditor and revealComment do nothing without it.
    private var recycler: RecyclerView? = null
    // Only HOT changes binding, by adding the section header; setting this does not rebind, so
    // rows refresh only on a later notify.
    var sort: ChapterCommentSort = ChapterCommentSort.HOT

    init {
        // Stable ids from comment ids let the RecyclerView keep each thread's holder, and the
        // child views cached in it, across notifyDataSetChanged.
        setHasStableIds(true)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recycler = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recycler = null
    }

    override fun getItemCount(): Int = commentList.size

    override fun getItemId(position: Int): Long = commentList[position].id

    inner class ThreadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView = view.findViewById<View>(R.id.chapterRootComment)
        private val rootHolder = ChapterCommentViewHolder(rootView)
        private val replies = view.findViewById<LinearLayout>(R.id.chapterReplies)
        /**
         * Reply view holders keyed by reply id, so a rebind reuses the same view and its reaction
         * state for each reply. Entries are pruned against all loaded replies, not just the
         * visible ones.
         */
        private val childHolders = mutableMapOf<Long, ChapterCommentViewHolder>()

        init {
            if (bookPage) {
                // mutate() keeps the tint on this row's background from reaching other rows that
                // share the same drawable state.
                replies.background.mutate()
                    .setTint(ContextCompat.getColor(view.context, R.color.novel_detail_background))
                view.findViewById<View>(R.id.chapterThreadDivider)
                    .setBackgroundColor(ContextCompat.getColor(view.context, R.color.novel_detail_line))
            }
            rootView.setPadding(0, rootView.paddingTop, 0, rootView.paddingBottom)
        }

        fun bind(root: ChapterCommentItem, section: String?) {
            // The header is hidden only for null; an empty section string would still be visible.
            itemView.findViewById<TextView>(R.id.chapterCommentSection).apply {
                text = section.orEmpty()
                visibility = if (section == null) View.GONE else View.VISIBLE
            }
            // The id tag lets revealComment find this comment's view with findViewWithTag.
            rootView.tag = root.id
            rootHolder.bind(root, false)
            // Each slot clears itself unless the open draft targets this comment.
            rootView.findViewById<ViewGroup>(R.id.chapterReplyEditorSlot).bindEditor(root.id)

            val children = root.replies.orEmpty()
            // Collapsing only limits what is shown: with 10 replies loaded, a collapsed thread
            // shows the first 3 and keeps the rest in root.replies.
            val visibleChildren = if (collapsed.contains(root.id)) {
                children.take(3)
            } else {
                children
            }
            // More exists if the server count exceeds three or more than three are loaded. For
            // example, replyCount 5 with 2 loaded gives true, so the control row appears under two
            // replies.
            val hasMore = root.replyCount > 3 || children.size > 3
            replies.visibility = if (visibleChildren.isEmpty() && !hasMore) View.GONE else View.VISIBLE

            // The wanted child order is dividers between replies, reply views, then the optional
            // control. It is reconciled against the container below instead of clearing it, so
            // reused reply views, and any editor inside them, stay attached when already in place.
            val expectedViews = mutableListOf<View>()
            val inflater = LayoutInflater.from(itemView.context)
            for ((index, child) in visibleChildren.withIndex()) {
                if (index > 0) {
                    // Dividers are new views on every bind, so the reconcile step always removes
                    // the old ones and inserts these.
                    expectedViews += View(itemView.context).apply {
                        setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                if (bookPage) R.color.novel_detail_line else R.color.chapter_replies_divider,
                            )
                        )
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(1),
                        ).apply {
                            marginStart = dp(12)
                            marginEnd = dp(12)
                        }
                    }
                }
                val childHolder = childHolders.getOrPut(child.id) {
                    ChapterCommentViewHolder(
                        inflater.inflate(R.layout.item_chapter_comment_content, this.replies, false)
                    )
                }
                childHolder.itemView.tag = child.id
                childHolder.bind(child, true)
                childHolder.itemView.findViewById<ViewGroup>(R.id.chapterReplyEditorSlot)
                    .bindEditor(child.id)
                expectedViews += childHolder.itemView
            }
            // Pruning uses every loaded reply, so replies hidden by collapsing keep their holders
            // for when the thread expands.
            childHolders.keys.retainAll(children.map { it.id }.toSet())

            if (hasMore) {
                val isCollapsed = collapsed.contains(root.id)
                // Replies still on the server, clamped at zero: replyCount 12 with replyOffset 5
                // gives 7. Collapsed, the label shows the total (12); expanded, it shows the 7
                // remaining.
                val remaining = (root.replyCount - root.replyOffset).coerceAtLeast(0)
                val text = if (isCollapsed) {
                    "展开回复（${root.replyCount}）"
                } else {
                    "查看更多回复（$remaining）"
                }
                expectedViews += inflater.inflate(
                    R.layout.item_chapter_replies_control,
                    this.replies,
                    false,
                ).also { control ->
                    control.findViewById<TextView>(R.id.btnChapterMoreReplies).apply {
                        // Expanded with nothing remaining hides the button, while the collapse
                        // button beside it may still show.
                        visibility = if (remaining > 0 || isCollapsed) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                        this.text = if (loadingReplies.contains(root.id)) {
                            "正在加载…"
                        } else {
                            text
                        }
                        isEnabled = !loadingReplies.contains(root.id)
                        setOnClickListener {
                            // isCollapsed is captured at bind time. Expanding is local and needs
                            // no fetch, while loading more is handed to onMoreReplies.
                            if (isCollapsed) {
                                collapsed.remove(root.id)
                                notifyThread(root.id)
                            } else {
                                onMoreReplies(root)
                            }
                        }
                    }
                    control.findViewById<View>(R.id.btnChapterCollapseReplies).apply {
                        // Collapse is offered only when expanded and more than three replies are
                        // loaded, since collapsing three or fewer would change nothing.
                        visibility = if (isCollapsed || children.size <= 3) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                        setOnClickListener {
                            collapsed.add(root.id)
                            notifyThread(root.id)
                        }
                    }
                }
            }
            // Walks backwards so removing a child does not shift indices still to be checked.
            for (index in (this.replies.childCount - 1) downTo 0) {
                if (this.replies.getChildAt(index) !in expectedViews) {
                    this.replies.removeViewAt(index)
                }
            }
            expectedViews.forEachIndexed { index, target ->
                if (this.replies.indexOfChild(target) != index) {
                    (target.parent as? ViewGroup)?.removeView(target)
                    // A view must be detached from its current parent before addView, or addView
                    // throws; views already at the right index are left untouched.
                    this.replies.addView(target, index)
                }
            }
        }

        /**
         * Routes a reaction payload to the root holder when the ids match, else to the reply
         * holder; replies without a cached holder are skipped.
         */
        fun bindReactionChange(comment: ChapterCommentItem) {
            (if (rootView.tag == comment.id) rootHolder else childHolders[comment.id])
                ?.bindReactionChange(comment)
        }

        /**
         * Truncates to whole pixels: at density 2.75, 12 dp gives 33 px.
         */
        private fun dp(value: Int): Int =
            (value * itemView.resources.displayMetrics.density).toInt()
    }

    // A plain binder for one comment's views, not a RecyclerView holder; it serves both root and
    // reply views and reads the adapter's id sets directly.
    inner class ChapterCommentViewHolder(val itemView: View) {
        private val editActions = itemView.findViewById<View>(R.id.btnChapterCommentActions)
        private val ivAvatar = itemView.findViewById<ImageView>(R.id.ivAvatar)
        private val tvUserName = itemView.findViewById<TextView>(R.id.tvUserName)
        private val tvUserLevel = itemView.findViewById<TextView>(R.id.tvUserLevel)
        private val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        private val tvHot = itemView.findViewById<TextView>(R.id.tvHot)
        private val tvContent = itemView.findViewById<TextView>(R.id.tvContent)
        private val layoutSpoilerReveal = itemView.findViewById<View>(R.id.includeSpoilerReveal)
        private val tvSpoiler = itemView.findViewById<TextView>(R.id.tvSpoiler)
        private val layoutLike = itemView.findViewById<LinearLayout>(R.id.layoutLike)
        private val ivLike = itemView.findViewById<ImageView>(R.id.ivLike)
        private val tvLikeCount = itemView.findViewById<TextView>(R.id.tvLikeCount)
        private val layoutDislike = itemView.findViewById<LinearLayout>(R.id.layoutDislike)
        private val ivDislike = itemView.findViewById<ImageView>(R.id.ivDislike)
        private val tvDislikeCount = itemView.findViewById<TextView>(R.id.tvDislikeCount)
        private var likeAnim: ValueAnimator? = null
        private var badAnim: ValueAnimator? = null
        /**
         * Last comment id and reaction drawn, so the next bind can animate from the old colour to
         * the new one only when it shows the same comment.
         */
        private var boundCommentId: Long? = null
        private var boundReaction = 0

        init {
            // 为正文的无障碍点击动作设置“回复”标签
            ViewCompat.replaceAccessibilityAction(
                tvContent,
                AccessibilityActionCompat.ACTION_CLICK,
                itemView.context.getString(R.string.chapter_comment_reply_action),
                null,
            )
        }

        fun bind(comment: ChapterCommentItem, isReply: Boolean = false) {
            // Only root comments show their source chapter; for replies the text is null, so the
            // view is hidden.
            itemView.findViewById<TextView>(R.id.commentSourceChapter).apply {
                text = if (isReply) null else comment.chapterName
                visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
                if (bookPage) setTextColor(ContextCompat.getColor(context, R.color.novel_detail_muted))
            }
            val context = itemView.context
            ivAvatar.loadUserAvatar(comment.userid, comment.avatar, comment.avatarUrl)
            UserLevelUi.bindNameWithLevel(tvUserName, tvUserLevel, comment.cmtname, comment.cmtLevel)
            val tvBookRole = itemView.findViewById<TextView>(R.id.tvBookRole)
            BookStaffBadgeUi.bind(tvBookRole, comment.bookRole)
            ivAvatar.setOnClickListener { onUserClick(comment) }
            tvUserName.setOnClickListener { onUserClick(comment) }
            tvTime.text = formatAddTime(comment.addtime)
            // Reply colour takes priority over the book-page colour.
            tvContent.setTextColor(
                ContextCompat.getColor(
                    context,
                    when {
                        isReply -> R.color.review_body
                        bookPage -> R.color.novel_detail_text
                        else -> R.color.chapter_comment_body_text
                    },
                ),
            )
            // A full bind ends with the same steps as a payload bind, so both paths draw the
            // delete menu, content and reactions alike.
            bindReactionChange(comment)
        }

        fun bindReactionChange(comment: ChapterCommentItem) {
            val context = itemView.context
            val loginUid = if (TokenUtils.isLogin(context)) TokenUtils.getLoggedInUid(context) else null
            // The login state is read again on each bind. When logged out, a null uid is passed to
            // the delete policy.
            editActions.visibility = if (ContentDeletePolicy.canDelete(loginUid, comment.userid)) {
                View.VISIBLE
            } else {
                View.GONE
            }
            editActions.setOnClickListener { onEditClick(comment, it) }

            bindCommentContent(comment)
            tvHot.visibility = if (comment.ishot == 1) View.VISIBLE else View.GONE
            bindReaction(comment)
        }

        private fun bindCommentContent(comment: ChapterCommentItem) {
            // Spoilers are checked first; a spoiler comment never reaches the disputed-content
            // check below because of its ispoiler != 1 condition.
            if (comment.ispoiler == 1 && comment.id !in revealedSpoilerIds) {
                SpoilerRevealUi.bindCollapsed(layoutSpoilerReveal, tvContent, "章评") {
                    revealSpoiler(comment.id)
                }
                tvSpoiler.visibility = View.GONE
                return
            }
            if (comment.ispoiler != 1 && comment.ischeck == 0 && comment.id !in revealedControversialIds) {
                SpoilerRevealUi.bindCollapsed(layoutSpoilerReveal, tvContent, "章评") {
                    // Unfolding rebinds the whole thread through notifyThread, which takes the
                    // expanded branch because the id is now in the set.
                    revealedControversialIds.add(comment.id)
                    notifyThread(comment.id)
                }
                // The shared reveal layout's title and hint are overwritten with the
                // disputed-content wording only in this branch.
                layoutSpoilerReveal.findViewById<TextView>(R.id.tvSpoilerRevealTitle).text = "该评论存在争议"
                layoutSpoilerReveal.findViewById<TextView>(R.id.tvSpoilerRevealHint).text = "已折叠，点击展开查看"
                tvSpoiler.visibility = View.GONE
            } else {
                SpoilerRevealUi.bindExpanded(layoutSpoilerReveal, tvContent)
                tvSpoiler.visibility = if (comment.ispoiler == 1) View.VISIBLE else View.GONE
                // With a reply target, the text is built as 回复： + name + space + content, with
                // only the name in bold. SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended later
                // from inheriting the bold.
                tvContent.text = if (comment.replyToName.isNullOrBlank()) {
                    comment.cmtcontent
                } else {
                    SpannableStringBuilder().apply {
                        append("回复：")
                        val start = length
                        append(comment.replyToName)
                        setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        append(" ").append(comment.cmtcontent)
                    }
                }
                // Tapping the content starts a reply; the init block labels this click as the
                // reply action for accessibility.
                tvContent.setOnClickListener { onReplyClick(comment) }
                tvContent.isFocusable = true
            }
        }

        /**
         * myReaction 1 means like and 2 means dislike, matching the codes passed to the click
         * callbacks. For example, bound id 7 with reaction 0, then a payload for 7 with myReaction
         * 1, gives current 0 and target 1, so the like colour animates to active. A holder reused
         * for a different comment draws the target directly.
         */
        private fun bindReaction(comment: ChapterCommentItem) {
            val normal = ContextCompat.getColor(itemView.context, R.color.gray_400)
            val active = ContextCompat.getColor(itemView.context, R.color.circle_reaction_active)
            val target = comment.myReaction
            val current = if (boundCommentId == comment.id) boundReaction else target
            val animate = boundCommentId == comment.id && current != target
            tvLikeCount.text = comment.likeNum.toString()
            tvDislikeCount.text = comment.badNum.toString()
            // The previous animator is handed back to ReactionUi, and its result is stored for the
            // next change.
            likeAnim = ReactionUi.applyColor(ivLike, tvLikeCount, if (current == 1) active else normal, if (target == 1) active else normal, animate, likeAnim)
            badAnim = ReactionUi.applyColor(ivDislike, tvDislikeCount, if (current == 2) active else normal, if (target == 2) active else normal, animate, badAnim)
            boundCommentId = comment.id
            boundReaction = target
            layoutLike.setOnClickListener { onLikeClick(comment, 1) }
            layoutDislike.setOnClickListener { onDislikeClick(comment, 2) }
        }

        /**
         * Blank input gives an empty string and numbers are epoch times; other text is parsed
         * against known patterns, and the raw text is shown if none fits.
         */
        private fun formatAddTime(addtime: String): String {
            val raw = addtime.trim()
            if (raw.isEmpty()) return ""

            val numericTime = raw.toLongOrNull()
            if (numericTime != null) {
                // Values below 10^12 are taken as seconds, so 1700000000 becomes 1700000000000 ms;
                // larger values are used as milliseconds.
                val timestamp = if (numericTime < 1_000_000_000_000L) {
                    numericTime * 1000
                } else {
                    numericTime
                }
                return formatDisplayTime(timestamp)
            }

            return parseAndFormat(raw) ?: raw
        }

        private fun parseAndFormat(raw: String): String? {
            // A strict full timestamp is returned as is, so it never becomes a relative time like
            // 分钟前.
            if (raw.matches(STRICT_TIME_REGEX)) return raw

            // 依次尝试常见的时间格式，包括 ISO 8601
            val formats = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"
            )

            for (format in formats) {
                try {
                    val sdf = SimpleDateFormat(format, Locale.getDefault())
                    // parse reads from the start of the string and throws ParseException when
                    // nothing fits; the catch moves on to the next pattern.
                    val date = sdf.parse(raw)
                    if (date != null) {
                        return formatDisplayTime(date.time)
                    }
                } catch (_: Throwable) {}
            }
            // Null makes formatAddTime fall back to the raw text.
            return null
        }

        private fun formatDisplayTime(timestamp: Long): String {
            // Relative for the past day: a diff of 150000 ms gives 2分钟前, and 5400000 ms gives
            // 1小时前. A future time (negative diff) or one a day or more old is printed in full.
            val diff = System.currentTimeMillis() - timestamp
            if (diff < 0) return formatDateTime(timestamp)

            return when {
                diff < 60_000 -> "刚刚"
                diff < 60 * 60_000 -> "${diff / 60_000}分钟前"
                diff < 24 * 60 * 60_000 -> "${diff / (60 * 60_000)}小时前"
                else -> formatDateTime(timestamp)
            }
        }

        private fun formatDateTime(timestamp: Long): String {
            // Uses the device's default locale and time zone.
            return SimpleDateFormat(DISPLAY_TIME_PATTERN, Locale.getDefault()).format(Date(timestamp))
        }
    }

    // Only the slot of the draft's target keeps the editor; every other slot is emptied, which is
    // how an old editor leaves its previous comment.
    private fun ViewGroup.bindEditor(commentId: Long) {
        val draft = replyDraft
        if (draft == null || draft.target.id != commentId) {
            removeAllViews()
            return
        }
        // The identity check skips the detach and re-add when the editor already sits in this
        // slot.
        if (draft.view.parent !== this) {
            (draft.view.parent as? ViewGroup)?.removeView(draft.view)
            removeAllViews()
            addView(draft.view)
        }
        if (focusReplyOnBind) {
            focusReplyOnBind = false
            // Focusing is posted to run after the current layout. The check that the same draft is
            // still open and attached skips it if the editor was closed or replaced in the
            // meantime.
            draft.view.post {
                if (replyDraft === draft && draft.view.isAttachedToWindow) {
                    val input = draft.view.findViewById<EditText>(R.id.chapterReplyInput)
                    input.requestFocus()
                    (input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
                    draft.view.postDelayed({
                        // Scrolls the editor into view again 300 ms after the keyboard request.
                        revealReplyEditor()
                    }, 300)
                }
            }
        }
    }

    // A full rebind of the row containing the comment, without a payload; an unknown id does
    // nothing.
    private fun notifyThread(commentId: Long) {
        val index = rootIndex(commentId)
        if (index >= 0) notifyItemChanged(index)
    }

    /** 返回包含该评论（根评论本身或其回复）的楼层位置，找不到时为 -1。 */
    private fun rootIndex(commentId: Long): Int =
        commentList.indexOfFirst { root ->
            root.id == commentId || root.replies.orEmpty().any { it.id == commentId }
        }

    private fun revealSpoiler(commentId: Long) {
        // add returns false for an id already revealed, so repeated taps do not rebind.
        if (!revealedSpoilerIds.add(commentId)) return
        notifyThread(commentId)
    }

    // index is the root row, root is the updated root item holding the changed comment, and
    // updated is passed as the payload, so onBindViewHolder takes the partial path for that row.
    fun applyReaction(index: Int, root: ChapterCommentItem, previous: ChapterCommentItem, updated: ChapterCommentItem) {
        if (previous.ischeck != 0 && updated.ischeck == 0) revealedControversialIds.remove(updated.id)
        commentList[index] = root
        notifyItemChanged(index, updated)
    }

    fun openReplyEditor(target: ChapterCommentItem) {
        // While a reply is sending, the current editor is locked to its target; choosing the same
        // target again only scrolls to the editor.
        if (replyDraft?.sending == true) return
        if (replyDraft?.target?.id == target.id) {
            revealReplyEditor()
            return
        }
        val previousRootId = replyDraft?.target?.id
        // Without an attached RecyclerView, nothing changes and any current draft stays open.
        val recycler = this.recycler ?: return
        val draftView = LayoutInflater.from(recycler.context)
            .inflate(R.layout.item_chapter_reply_editor, recycler, false)
        if (bookPage) {
            // mutate() confines the tint to this editor's background.
            draftView.background.mutate().setTint(
                ContextCompat.getColor(draftView.context, R.color.novel_detail_background)
            )
            listOf(
                R.id.chapterReplyInput,
                R.id.chapterReplyTarget,
            ).forEach {
                draftView.findViewById<TextView>(it).setTextColor(
                    ContextCompat.getColor(draftView.context, R.color.novel_detail_text)
                )
            }
        }
        val draft = ReplyDraft(target, draftView)
        replyDraft = draft
        // 此前没有打开的编辑器时才通知编辑器出现。
        if (previousRootId == null) onReplyEditorVisible(true)
        draftView.findViewById<TextView>(R.id.chapterReplyTarget).text = "@ ${target.cmtname}："
        draftView.findViewById<View>(R.id.chapterReplyCancel).setOnClickListener {
            closeReplyEditor()
        }
        // The trimmed text and the spoiler flag (1 or 0) go to onSubmitReply, which receives an
        // empty string too if nothing was typed. Clicks are ignored while the draft is sending.
        draftView.findViewById<View>(R.id.chapterReplySubmit).setOnClickListener {
            if (!draft.sending) {
                onSubmitReply(
                    target,
                    draftView.findViewById<EditText>(R.id.chapterReplyInput).text.toString().trim(),
                    if (draftView.findViewById<MaterialButton>(R.id.chapterReplySpoiler).isChecked) 1 else 0,
                )
            }
        }
        // Set before the notifies so that the bind placing the new draft also focuses it.
        focusReplyOnBind = true
        // Rebinding the previous target's row empties its slot and drops the old editor view.
        previousRootId?.let(::notifyThread)
        rootIndex(target.id).takeIf { it >= 0 }?.let {
            // Expands the target's thread so a reply hidden by collapsing gets bound, along with
            // its editor slot.
            collapsed.remove(commentList[it].id)
        }
        notifyThread(target.id)
    }

    fun closeReplyEditor() {
        val draft = replyDraft ?: return
        // Focus is cleared and the keyboard hidden before removing the view, while it still has a
        // window token.
        draft.view.findViewById<View>(R.id.chapterReplyInput).clearFocus()
        val inputMethod = draft.view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        inputMethod.hideSoftInputFromWindow(draft.view.windowToken, 0)
        (draft.view.parent as? ViewGroup)?.removeView(draft.view)
        replyDraft = null
        focusReplyOnBind = false
        onReplyEditorVisible(false)
        // Rebinds the target's row so its slot is emptied and layout settles without the editor.
        notifyThread(draft.target.id)
    }

    fun setReplyLoading(rootId: Long, loading: Boolean) {
        // Caller pairs a true call before fetching with a false one after; the row rebinds each
        // time to relabel the button.
        if (loading) loadingReplies += rootId else loadingReplies -= rootId
        notifyThread(rootId)
    }

    /** 发送期间禁用编辑器的输入框与按钮，并切换发送按钮文字。 */
    fun setReplySending(sending: Boolean) {
        val draft = replyDraft ?: return
        draft.sending = sending
        // Cancel is disabled too, so the draft cannot be closed mid-send through its own button.
        listOf(
            R.id.chapterReplyInput,
            R.id.chapterReplyCancel,
            R.id.chapterReplySpoiler,
            R.id.chapterReplySubmit,
        ).forEach { draft.view.findViewById<View>(it).isEnabled = !sending }
        draft.view.findViewById<TextView>(R.id.chapterReplySubmit).setText(
            if (sending) R.string.chapter_comment_sending else R.string.chapter_comment_send
        )
    }

    // Does not rebind; the change shows only on the next bind of that row.
    fun expandReplies(rootId: Long) {
        collapsed.remove(rootId)
    }

    /**
     * 滚动到指定评论或回复，并展开其所在楼层。
     *
     * @return true 表示找到目标且开始滚动；否则返回 false。
     */
    fun revealComment(commentId: Long): Boolean {
        // Finds the row holding the comment and expands it. It scrolls that row near the top, then
        // after the next layout adjusts so the comment itself, possibly a reply inside the row,
        // sits offset pixels below the list's top padding. For example, at density 3 the offset is
        // 48 px; a target whose top is at 400 px with no padding scrolls by 352.
        val position = rootIndex(commentId)
        if (position < 0) return false
        val recycler = this.recycler ?: return false
        val layout = recycler.layoutManager as? LinearLayoutManager ?: return false
        collapsed.remove(commentList[position].id)
        notifyItemChanged(position)
        val offset = (16 * recycler.resources.displayMetrics.density).toInt()
        recycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            // 下一次布局完成后再把目标评论滚到固定偏移处。
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                // Removed first so the adjustment runs only once, even if it returns early below.
                view.removeOnLayoutChangeListener(this)
                val holder = recycler.findViewHolderForAdapterPosition(position) ?: return
                // Uses the id tag set during bind to find either the root view or the matching
                // reply view.
                val target = holder.itemView.findViewWithTag<View>(commentId) ?: return
                val rect = Rect(0, 0, target.width, target.height)
                // Converts the target's bounds into RecyclerView coordinates so the scroll
                // distance is measured from the list's own top.
                recycler.offsetDescendantRectToMyCoords(target, rect)
                recycler.scrollBy(0, rect.top - recycler.paddingTop - offset)
            }
        })
        // The coarse scroll brings the row on screen and triggers the layout that the listener
        // above waits for.
        layout.scrollToPositionWithOffset(position, offset)
        return true
    }

    /** 让已挂载的回复编辑器进入可视区。 */
    fun revealReplyEditor() {
        val editor = replyDraft?.view ?: return
        if (!editor.isAttachedToWindow) return
        // Asks the parents to scroll just enough to show the whole editor; nothing happens if it
        // is not attached.
        editor.requestRectangleOnScreen(Rect(0, 0, editor.width, editor.height), false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter_comment, parent, false)
        return ThreadViewHolder(view)
    }

    override fun onBindViewHolder(holder: ThreadViewHolder, position: Int) {
        val item = commentList[position]
        // With HOT sort, the first non-hot thread right after a hot one gets the section header.
        // For thread flags hot, hot, normal, only position 2 shows it.
        val threadHot = item.threadHot
        holder.bind(
            item,
            // 热门排序下，热门楼层结束后的第一条显示“全部评论”分段标题
            if (sort == ChapterCommentSort.HOT && position > 0 && !threadHot &&
                commentList[position - 1].threadHot
            ) {
                holder.itemView.context.getString(R.string.chapter_all_comments)
            } else {
                null
            },
        )
    }

    override fun onBindViewHolder(holder: ThreadViewHolder, position: Int, payloads: MutableList<Any>) {
        // No payload, or any payload that is not a comment, falls back to one full bind. Otherwise
        // each comment payload refreshes only its reaction and content views.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        payloads.forEach { payload ->
            if (payload !is ChapterCommentItem) {
                onBindViewHolder(holder, position)
                return
            }
            holder.bindReactionChange(payload)
        }
    }

    /**
     * 全量替换适配器数据，并清理已不在本批数据中的剧透/争议展开状态与折叠状态。
     */
    fun setData(list: List<ChapterCommentItem>, userId: Long = 0L) {
        // The open reply draft is kept, so its editor comes back if its target is still in the new
        // data.
        commentList.clear()
        commentList.addAll(list)
        // Includes reply ids because the spoiler and disputed sets hold ids of replies too, while
        // collapsed is pruned against root ids only.
        val validIds = commentList.flatMap { comment -> listOf(comment.id) + comment.replies.orEmpty().map { it.id } }.toSet()
        revealedSpoilerIds.retainAll(validIds)
        revealedControversialIds.retainAll(validIds)
        collapsed.retainAll(commentList.map { it.id }.toSet())
        // A full refresh; the stable ids let unchanged threads keep their holders.
        notifyDataSetChanged()
    }
}
