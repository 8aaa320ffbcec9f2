/*
 * Shows one volume's cover, title and chapter list, scrolls to the current chapter, and forwards
 * chapter taps to the parent BottomSheetFragment. newInstance packs arguments, which onCreate
 * unpacks into fields; onCreateView then uses those fields to build the adapter. Pull-to-refresh
 * refetches the whole catalog, finds this volume again, writes it back into both the field and the
 * arguments, and rebuilds the adapter while keeping the scroll state. On failure the list is
 * cleared and the parent is told. Scroll and global-layout callbacks both recompute each visible
 * chapter name's right padding so text stops before the cover.
 */
package com.melvidex.bilinovel.catalogFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity
import com.melvidex.bilinovel.catalogFragment.chapterAdapter.ChapterAdapter
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.VersionUpdateDialog
import com.melvidex.bilinovel.utlis.loadWithReferer

/**
 * 卷内章节列表页。
 * 使用 RecyclerView + OnScrollListener 监听封面与章节文字重叠区域，
 * 对重叠的 chapterName 设置 paddingEnd，留出封面占用的空间避免被遮挡。
 */
class ChapterFragment : Fragment(), ChapterAdapter.OnChapterSelectedListener {

    /**
     * Volume being shown. When it is null the list is empty and no refresh listener is set.
     */
    private var chapterEntity: ChapterEntity? = null
    /**
     * Set to -1 when the argument is missing; the initial scroll only happens if some chapter has
     * this id.
     */
    private var chapterId: Int = -1
    /**
     * Passed unchanged to every ChapterAdapter built here.
     */
    private var isRead: Int = 0
    /**
     * Fallback cover URL; it is empty when not supplied.
     */
    private var articlePoster: String = ""

    /**
     * Forwards only when hosted inside a BottomSheetFragment; otherwise the tap is dropped.
     */
    override fun onChapterSelected(articleId: Int, chapterId: Int) {
        (parentFragment as? BottomSheetFragment)?.passChapterToActivity(articleId, chapterId)
    }

    companion object {
        private const val ARG_CHAPTER_ENTITY = "chapterEntity"
        private const val ARG_CHAPTER_ID = "chapterId"
        private const val ARG_ARTICLE_POSTER = "articlePoster"

        /**
         * Minimum right padding for chapter names, in dp, converted to px in setupCoverTextWrap.
         */
        private const val DEFAULT_TEXT_END_DP = 6f
        /**
         * Gap in dp kept between the end of the text area and the cover's left edge.
         */
        private const val EXTRA_GAP_DP = 12f

        fun newInstance(
            chapterEntity: ChapterEntity,
            chapterId: Int,
            isRead: Int,
            articlePoster: String = ""
        ): ChapterFragment {
            val fragment = ChapterFragment()
            val args = Bundle().apply {
                putParcelable(ARG_CHAPTER_ENTITY, chapterEntity)
                putInt(ARG_CHAPTER_ID, chapterId)
                // Uses a literal key that onCreate reads back, so both places must change
                // together.
                putInt("isRead", isRead)
                putString(ARG_ARTICLE_POSTER, articlePoster)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chapterEntity = arguments?.getParcelable(ARG_CHAPTER_ENTITY)
        // The elvis fallback covers a null arguments bundle.
        chapterId = arguments?.getInt(ARG_CHAPTER_ID, -1) ?: -1
        isRead = arguments?.getInt("isRead", 0) ?: 0
        articlePoster = arguments?.getString(ARG_ARTICLE_POSTER).orEmpty()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.fragment_chapter,
            container,
            false
        )
        val cover = view.findViewById<ImageView>(R.id.cover)
        val volumeName = view.findViewById<TextView>(R.id.volumeName)
        val chapterList = view.findViewById<RecyclerView>(R.id.chapterList)

        chapterEntity?.let { entity ->
            volumeName.text = entity.title
            // 加载卷封面
            cover.loadWithReferer(entity.cover, fallbackUrl = articlePoster)
        }

        // RecyclerView 基础配置
        chapterList.layoutManager = LinearLayoutManager(requireContext())
        // The same list is searched below for the scroll target, so the adapter and the index
        // agree.
        val chapters = getChapters()
        chapterList.adapter = ChapterAdapter(
            chapters = chapters,
            chapterId = chapterId,
            isRead = isRead,
            listener = this
        )

        // 设置与封面重叠的章节标题 paddingEnd，避免被封面遮挡
        setupCoverTextWrap(chapterList, cover, volumeName)

        // 滚动到当前阅读章节
        val currentPos = chapters.indexOfFirst { it.chapterid == chapterId }
        // indexOfFirst returns -1 when the current chapter is not in this volume, and the list
        // then stays at the top.
        if (currentPos >= 0) {
            chapterList.layoutManager?.let { lm ->
                (lm as? LinearLayoutManager)?.scrollToPositionWithOffset(currentPos, 0)
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a volume there is no articleId, so the refresh listener is never set.
        val baseEntity = chapterEntity ?: return
        val articleId = baseEntity.articleId
        val refreshLayout = view.findViewById<CatalogRefreshLayout>(R.id.catalogRefresh)
        val chapterList = view.findViewById<RecyclerView>(R.id.chapterList)
        // Created once per view and shared by every refresh of that view.
        val networkRequestUtil = NetworkRequestUtil(viewLifecycleOwner.lifecycleScope, requireContext())

        // 列表未滚动到顶部时不触发下拉刷新
        refreshLayout.setOnChildScrollUpCallback { _, _ -> chapterList.canScrollVertically(-1) }

        // finishPull is passed as onStateChange and is also called on success and failure. Each
        // call posts a reset only while refreshing is still true.
        refreshLayout.setOnRefreshListener {
            networkRequestUtil.getChapter(
                articleId = articleId,
                forceRefresh = true,
                onStateChange = refreshLayout::finishPull,
                onSuccess = { entities, name ->
                    refreshLayout.finishPull()
                    val currentEntity = entities.firstOrNull { item ->
                        if (baseEntity.volumeId > 0) baseEntity.volumeId == item.volumeId else baseEntity.title == item.title
                    }
                    chapterEntity = currentEntity
                    arguments?.putParcelable(ARG_CHAPTER_ENTITY, currentEntity)
                    (parentFragment as? BottomSheetFragment)?.onCatalogRefreshed(entities, name, currentEntity)
                    val entity = currentEntity ?: return@getChapter
                    val offset = chapterList.layoutManager?.onSaveInstanceState()
                    view.findViewById<TextView>(R.id.volumeName).text = entity.title
                    val cover = view.findViewById<android.widget.ImageView>(R.id.cover)
                    cover.loadWithReferer(entity.cover, fallbackUrl = articlePoster)
                    chapterList.adapter = ChapterAdapter(entity.chapterList, chapterId, isRead, this)
                    offset?.let { chapterList.layoutManager?.onRestoreInstanceState(it) }
                },
                onError = { e ->
                    onChapterLoadFailed(refreshLayout, chapterList, this, e)
                }
            )
        }

    }

    /**
     * Failure path: stops the pull, empties the list on screen, tells the parent there is no
     * catalog, then shows an upgrade dialog for upgrade-required errors or a toast with the error
     * message otherwise.
     */
    private fun onChapterLoadFailed(
        refreshLayout: CatalogRefreshLayout,
        chapterList: RecyclerView,
        fragment: ChapterFragment,
        error: Throwable
    ) {
        refreshLayout.finishPull()
        chapterList.adapter = null
        (fragment.parentFragment as? BottomSheetFragment)?.onCatalogRefreshed(emptyList(), "", null)
        if (CatalogLoadFailure.requiresUpgrade(error)) {
            VersionUpdateDialog.show(fragment.requireActivity(), error.message)
        } else {
            ToastUtils.showToast(fragment.requireContext(), error.message)
        }
    }

    private fun getChapters(): List<ChapterRequestEntity> {
        return chapterEntity?.chapterList.orEmpty()
    }

    /**
     * 监听 RecyclerView 滚动，动态为与封面重叠的 chapterName 设置 paddingEnd，
     * 避免文字被封面遮挡。不重叠的则清除额外 padding，保持原始间距。
     */
    private fun setupCoverTextWrap(
        rv: RecyclerView,
        cover: ImageView,
        volumeName: TextView
    ) {
        // At density 3, defaultEnd is 18 px and extraGap is 36 px.
        val density = resources.displayMetrics.density
        val defaultEnd = (DEFAULT_TEXT_END_DP * density).toInt()        // 6dp 基础间距
        val extraGap = (EXTRA_GAP_DP * density).toInt()       // 12dp 间距
        // Re-wraps as rows move under the cover while scrolling.
        val ro = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    applyWrap(cover, volumeName, rv, extraGap, defaultEnd)
                }
            }
        rv.addOnScrollListener(ro)
        // Covers layout passes with no scroll, such as the first layout, a cover size change or an
        // adapter swap.
        val gl = ViewTreeObserver.OnGlobalLayoutListener {
            applyWrap(cover, volumeName, rv, extraGap, defaultEnd)
        }
        // Held by the window's observer only while the list is attached: a view detached for good
        // (onDestroyView comes after that) leaves nothing behind, and a reattached one gets it back.
        rv.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnGlobalLayoutListener(gl)
            override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnGlobalLayoutListener(gl)
        })
    }

    /**
     * All positions are taken in window coordinates, so rows and the cover compare directly. The
     * volume title is always wrapped, and each row only when it vertically overlaps the cover.
     */
    private fun applyWrap(
        cover: ImageView,
        volumeName: TextView,
        rv: RecyclerView,
        extraGap: Int,
        defaultEnd: Int
    ) {
        // A zero size means the cover is not laid out yet, so its position cannot be used.
        if (cover.width == 0 || cover.height == 0) return
        val coverLoc = IntArray(2)
        cover.getLocationInWindow(coverLoc)
        val coverLeft = coverLoc[0]
        val coverTop = coverLoc[1]
        val coverBottom = cover.height + coverTop

        clearBeforeCover(extraGap, defaultEnd, volumeName, coverLeft)

        // Only attached children are visited, which are the rows currently laid out.
        for (idx in 0 until rv.childCount) {
            val child = rv.getChildAt(idx)
            // Children without a chapterName view are skipped.
            val tv = child.findViewById<TextView>(R.id.chapterName) ?: continue

            val loc = IntArray(2)
            child.getLocationInWindow(loc)
            val top = loc[1]
            val bottom = top + child.height

            // With the cover at top 100 and height 300, the cover bottom is 400. A row at 380..440
            // overlaps; a row at 400..460 does not, because 400 < 400 is false.
            val overlap = top < coverBottom && bottom > coverTop

            if (overlap) {
                clearBeforeCover(extraGap, defaultEnd, tv, coverLeft)
            } else {
                // Resets rows that moved off the cover, including recycled rows that still carry
                // padding from an earlier position.
                resetEnd(defaultEnd, tv)
            }
        }
    }

    /**
     * 设置 TextView 的 paddingEnd，把文字可用区域限制在封面左边缘之前。
     * @param gap 封面左边缘到文字可用结束位置的间距（dp 转 px）
     */
    private fun clearBeforeCover(gap: Int, defaultEnd: Int, tv: TextView, coverLeft: Int) {
        val loc = IntArray(2)
        tv.getLocationInWindow(loc)
        val tvRight = loc[0] + tv.width
        // If the text's right edge is at 1000, coverLeft is 800 and gap is 36, the padding is 1000
        // − 764 = 236.
        val wrapPadding = tvRight - (coverLeft - gap)
        // When the text already ends before the cover minus the gap, the result is small or
        // negative, and defaultEnd is used instead.
        val needed = if (wrapPadding >= defaultEnd) wrapPadding else defaultEnd
        // Writing only on change avoids setting padding again on every scroll and layout callback.
        if (tv.paddingRight != needed) {
            tv.setPadding(tv.paddingLeft, tv.paddingTop, needed, tv.paddingBottom)
        }
    }

    /**
     * 重置 TextView 的 paddingEnd 到默认间距。
     */
    private fun resetEnd(defaultEnd: Int, tv: TextView) {
        // Same write-only-on-change check as in clearBeforeCover.
        if (tv.paddingRight != defaultEnd) {
            tv.setPadding(tv.paddingLeft, tv.paddingTop, defaultEnd, tv.paddingBottom)
        }
    }
}
