/*
 * Shows a book's catalog in a bottom sheet that pages between a volume list (page 0) and a chapter
 * list (page 1) inside a ViewPager2 whose swiping is turned off. The arguments from newInstance
 * are read in onCreate. In reader mode (isRead == 1), when no volume or catalog was passed in, the
 * pager stays hidden and onViewCreated fetches the catalog before binding pages. A volume click
 * from VolumeFragment puts a new ChapterFragment on page 1 under a fresh item id.
 * passChapterToActivity opens NovelReadActivity and closes the sheet. selectedVolume,
 * chapterPageId and the current page are saved so they survive recreation.
 */
package com.melvidex.bilinovel.catalogFragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvidex.bilinovel.NovelReadActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import com.melvidex.bilinovel.utlis.StateSafeBottomSheetDialogFragment
import com.melvidex.bilinovel.utlis.VersionUpdateDialog
import com.melvidex.bilinovel.utlis.redirectForReadLogin

/**
 * 承载卷列表/章节列表 ViewPager2 的目录 BottomSheet 容器。
 */
class BottomSheetFragment : StateSafeBottomSheetDialogFragment(),
    VolumeFragment.OnChapterClickListener,
    VolumeFragment.OnArticleNameListener {

    companion object {
        private const val ARG_ARTICLE_ID         = "articleId"
        private const val ARG_NOVEL_NAME         = "novelName"
        private const val ARG_CHAPTER_ID         = "chapterId"
        private const val ARG_INITIAL_VOLUME     = "initialVolume"
        private const val ARG_ARTICLE_POSTER     = "articlePoster"
        private const val ARG_ARTICLE_AUTHOR     = "articleAuthor"
        private const val ARG_ARTICLE_INTRO      = "articleIntro"
        /**
         * Sheet heights in dp. The detail height is used when isRead == 0 and the reader height
         * otherwise. dp() turns them into pixels.
         */
        private const val DETAIL_SHEET_HEIGHT_DP = 586
        private const val READER_SHEET_HEIGHT_DP = 696

        /**
         * initialCatalog is not put in the Bundle. It is set on the new instance's field, so it is
         * not restored if the system recreates the fragment. Only the initial volume is stored as
         * a Parcelable.
         */
        fun newInstance(
            articleId: Int,
            novelName: String,
            chapterId: Int,
            isRead: Int,
            articlePoster: String = "",
            articleAuthor: String = "",
            articleIntro: String = "",
            initialVolume: ChapterEntity? = null,
            initialCatalog: List<ChapterEntity>? = null
        ): BottomSheetFragment {
            val fragment = BottomSheetFragment()
            fragment.arguments = Bundle().apply {
                putInt(ARG_ARTICLE_ID, articleId)
                putInt(ARG_CHAPTER_ID, chapterId)
                putInt("isRead", isRead)
                putString(ARG_NOVEL_NAME, novelName)
                putString(ARG_ARTICLE_POSTER, articlePoster)
                putString(ARG_ARTICLE_AUTHOR, articleAuthor)
                putString(ARG_ARTICLE_INTRO, articleIntro)
                putParcelable(ARG_INITIAL_VOLUME, initialVolume)
            }
            if (initialCatalog != null) {
                fragment.initialCatalog = Pair(initialCatalog, novelName)
            }
            return fragment
        }
    }

    /** 小说 ID */
    private var articleId: Int? = null

    /** 小说名 */
    private var novelName: String? = null
    /**
     * -1 means no current chapter. loadReaderCatalog matches this id against each volume's
     * chapterList.
     */
    private var chapterId = -1
    private var articlePoster = ""
    private var articleAuthor = ""
    private var articleIntro = ""
    private var isRead = 0
    /**
     * Item id of page 1 in the pager. It starts at 1 and grows by 2 (1, 3, 5…), so it stays odd
     * and never collides with page 0's fixed id of 0.
     */
    private var chapterPageId = 1L

    private lateinit var imReturn: ImageView
    private var selectedVolume: ChapterEntity? = null

    /** 预先提供或已加载的目录及小说名，取走后置空。 */
    private var initialCatalog: Pair<List<ChapterEntity>, String>? = null

    /**
     * Called with the loaded or refreshed catalog. onVolumeRefresh is called only from
     * onCatalogRefreshed.
     */
    internal var onCatalogUpdated: ((List<ChapterEntity>, String?) -> Unit)? = null
    internal var onVolumeRefresh: ((List<ChapterEntity>, String?) -> Unit)? = null
    private lateinit var viewPager: ViewPager2
    private lateinit var backRow: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 for a missing key, so the -1 and 0 fallbacks only apply when there are
        // no arguments at all.
        articleId = arguments?.getInt("articleId")
        novelName = arguments?.getString("novelName")
        chapterId = arguments?.getInt("chapterId") ?: -1
        isRead = arguments?.getInt("isRead") ?: 0
        articlePoster = arguments?.getString("articlePoster") ?: ""
        articleAuthor = arguments?.getString("articleAuthor") ?: ""
        articleIntro = arguments?.getString("articleIntro") ?: ""
        val wasRecreated = savedInstanceState != null
        // After recreation, the saved volume wins over the argument, because it reflects volumes
        // picked after the sheet first opened.
        val restoredVolume = if (wasRecreated) {
            savedInstanceState?.getParcelable<ChapterEntity>(ARG_INITIAL_VOLUME)
        } else {
            arguments?.getParcelable<ChapterEntity>(ARG_INITIAL_VOLUME)
        }
        selectedVolume = restoredVolume
        chapterPageId = savedInstanceState?.getLong("chapterPageId", 1L) ?: 1L
        // The style is set here so it is in place before onCreateDialog reads theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CatalogVolumeSheet)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is full screen only in reader mode.
        return FrostedSheetDialog(requireContext(), theme, blurBackground = true, fullScreen = isRead == 1)
    }


    /**
     * 绑定 ViewPager 适配器，并选中正确的页面。
     * - page = null  → 选中页由 [selectedVolume] 决定（null → 卷列表，有卷 → 章节列表）
     * - page = 0或1  → 直接选中（系统恢复时还原到保存的页面）
     */
    private fun bindPages(page: Int? = null) {
        // A new adapter is created on each bind, and its init builds page 1 from the current
        // selectedVolume.
        viewPager.adapter = FragmentPagerAdapter(this)
        // For example, bindPages() with a selected volume opens page 1. bindPages(0) after restore
        // opens the volume list whatever the volume is.
        val startPage = page ?: if (selectedVolume != null) 1 else 0
        viewPager.setCurrentItem(startPage, false)
        // The back row is set directly instead of waiting for the page callback, which is not
        // registered yet during the first bind in onCreateView.
        backRow.visibility = if (viewPager.currentItem == 1) View.VISIBLE else View.GONE
    }

    private fun goBackToVolumeList() {
        // This can run before the view exists, for example from onCatalogRefreshed, so it only
        // scrolls once the pager is set up.
        if (::viewPager.isInitialized) viewPager.setCurrentItem(0, true)
    }

    /** 加载目录；失败时显示可点击重试的提示。 */
    private fun loadReaderCatalog(view: View) {
        val state = view.findViewById<TextView>(R.id.catalogEntryState)
        state.text = "正在加载目录…"
        // Clearing the listener stops taps during loading from starting another request.
        state.setOnClickListener(null)
        // On success, results for an old or destroyed view are dropped. Otherwise the first volume
        // whose chapterList holds chapterId becomes selectedVolume (null if none). The list and
        // name are stored in initialCatalog for takeInitialCatalog, listeners are told, and
        // bindPages then opens page 1 if a volume matched, or page 0 if not. Finally the status
        // text is swapped for the pager.
        NetworkRequestUtil(viewLifecycleOwner.lifecycleScope, requireContext()).getChapter(
            articleId ?: -1,
            onError = { error ->
                val sameEntry = this.view == view
                if (!sameEntry) return@getChapter
                if (requireActivity().redirectForReadLogin(error)) {
                    // When the error led to a login redirect, the sheet closes instead of showing
                    // a retry message. As with success, errors for a stale view are ignored first.
                    dismiss()
                    return@getChapter
                }
                state.text = CatalogLoadFailure.message(error)
                state.setOnClickListener {
                    // Errors that need an upgrade open the version dialog with the error message.
                    // Any other error retries the load into the same view.
                    if (CatalogLoadFailure.requiresUpgrade(error)) VersionUpdateDialog.show(
                        requireActivity(),
                        error.message
                    ) else loadReaderCatalog(view)
                }
            },
            onSuccess = { volumeList, receivedNovelName ->
                if (this@BottomSheetFragment.view != view) return@getChapter
                val remoteVolume = volumeList.firstOrNull { volume -> volume.chapterList?.any { chapter -> chapter.chapterid == this@BottomSheetFragment.chapterId } == true }
                val loaded = Pair(volumeList, receivedNovelName)
                initialCatalog = loaded
                novelName = loaded.second
                selectedVolume = remoteVolume
                onCatalogUpdated?.invoke(loaded.first, loaded.second)
                bindPages()
                state.visibility = View.GONE
                viewPager.visibility = View.VISIBLE
            }
        )
    }

    /**
     * Updates the selected volume and notifies both listeners, but does not rebuild page 1. A null
     * volume sends the pager back to the volume list.
     */
    internal fun onCatalogRefreshed(chapters: List<ChapterEntity>, name: String, updated: ChapterEntity?) {
        selectedVolume = updated
        onCatalogUpdated?.invoke(chapters, name)
        onVolumeRefresh?.invoke(chapters, name)
        if (updated == null) {
            goBackToVolumeList()
        }
    }

    /**
     * A one-time handoff: the first call returns the catalog and clears it, and later calls return
     * null until another load stores one.
     */
    internal fun takeInitialCatalog(): Pair<List<ChapterEntity>, String>? {
        val catalog = initialCatalog
        initialCatalog = null
        return catalog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(ARG_INITIAL_VOLUME, selectedVolume)
        outState.putLong("chapterPageId", chapterPageId)
        // The page index is saved only once the view exists. On restore, onCreateView passes it to
        // bindPages.
        if (::viewPager.isInitialized) {
            outState.putInt("catalogPage", viewPager.currentItem)
        }
        // super runs after the fragment's own keys are written into outState.
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_bottom_sheet, container, false)
        imReturn = view.findViewById(R.id.im_return)
        imReturn.setOnClickListener { goBackToVolumeList() }
        backRow = view.findViewById(R.id.catalogBackRow)
        backRow.setOnClickListener { goBackToVolumeList() }
        viewPager = view.findViewById(R.id.vp_chapter)
        // 不使用 ViewPager2 的左右翻页；仅通过代码切换卷列表/章节列表页。
        viewPager.isUserInputEnabled = false
        // Loading happens only in reader mode with neither a volume nor a preloaded catalog. Every
        // other case binds pages at once.
        val loadOnOpen = isRead == 1 && selectedVolume == null && initialCatalog == null
        if (!loadOnOpen) {
            // With no saved state this passes null, so selectedVolume picks the page. A saved
            // Bundle without the key gives page 0.
            bindPages(savedInstanceState?.getInt("catalogPage"))
        }
        viewPager.visibility = if (loadOnOpen) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.catalogEntryState).visibility = if (loadOnOpen) View.VISIBLE else View.GONE
        // Keeps the back row visible only while the chapter list is shown.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                backRow.visibility = if (position == 1) View.VISIBLE else View.GONE
            }
        })
        backRow.visibility = if (viewPager.currentItem == 1) View.VISIBLE else View.GONE
        return view
    }

    override fun onStart() {
        val dialog = dialog as? BottomSheetDialog
        if (dialog != null) {
            val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (sheet != null) {
                // The sheet's own background is cleared so the dialog's background shows through.
                sheet.background = ColorDrawable(Color.TRANSPARENT)
                if (isRead == 1) {
                    // In reader mode, the sheet fills its parent but behavior.maxHeight caps it.
                    // At density 2.0 that is 696 × 2 = 1392 px. The detail sheet gets a fixed 586
                    // dp height instead.
                    dialog.behavior.maxHeight = sheetHeightPx()
                }
                sheet.layoutParams = sheet.layoutParams.apply {
                    height = if (isRead == 1) ViewGroup.LayoutParams.MATCH_PARENT else sheetHeightPx()
                }
            }
        }
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is still null only when onCreateView chose to load on open.
        if (viewPager.adapter == null) loadReaderCatalog(view)
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                // Back first returns from the chapter list to the volume list, and only closes the
                // sheet from page 0.
                override fun handleOnBackPressed() {
                    if (viewPager.currentItem == 1) {
                        goBackToVolumeList()
                    } else {
                        dismiss()
                    }
                }
            }
        )
    }

    override fun onArticleNameReceived(articleName: String) {
        // This name is later sent as articleName by passChapterToActivity.
        novelName = articleName
    }

    override fun onChapterClick(position: ChapterEntity) {
        selectedVolume = position
        // The id is bumped before replaceFragment so that getItemId and containsItem already
        // report the new id.
        chapterPageId += 2
        // 替换第二页并更换其 itemId，使 ViewPager2 重新创建章节列表页。
        (viewPager.adapter as FragmentPagerAdapter).replaceFragment(1, ChapterFragment.newInstance(position, chapterId, isRead, articlePoster))
        viewPager.setCurrentItem(1, true)
    }

    /**
     * CLEAR_TOP plus SINGLE_TOP lets an existing NovelReadActivity on the back stack be reused
     * instead of stacking a new copy. The sheet closes after the launch.
     */
    fun passChapterToActivity(articleId: Int, chapterId: Int) {
        val intent = Intent(requireContext(), NovelReadActivity::class.java).apply {
            putExtra("articleId", articleId)
            putExtra("chapterId", chapterId)
            putExtra("articleName", novelName.orEmpty())
            putExtra("articlePoster", articlePoster)
            putExtra("articleAuthor", articleAuthor)
            putExtra("articleIntro", articleIntro)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        dismiss()
    }

    /**
     * Holds exactly two fragments. Page 0 keeps item id 0 and page 1 uses the current
     * chapterPageId.
     */
    inner class FragmentPagerAdapter(fragment: Fragment) :
        FragmentStateAdapter(fragment.childFragmentManager, fragment.lifecycle) {

        private val fragments = mutableListOf<Fragment>()

        init {
            fragments.add(VolumeFragment.newInstance(articleId ?: -1, chapterId, articlePoster))
            // With no volume selected, page 1 holds an empty ChapterFragment until a volume is
            // clicked.
            fragments += selectedVolume?.let { ChapterFragment.newInstance(it, chapterId, isRead, articlePoster) }
                ?: ChapterFragment()
        }

        override fun getItemCount(): Int = fragments.size

        override fun getItemId(position: Int): Long =
            if (position == 0) 0L else chapterPageId

        /**
         * Once chapterPageId changes, the old chapter page's id no longer passes this check, so
         * FragmentStateAdapter removes that fragment.
         */
        override fun containsItem(itemId: Long): Boolean = itemId == 0L || itemId == chapterPageId

        override fun createFragment(position: Int): Fragment = fragments[position]

        /**
         * Stores the new instance and notifies the adapter. Page 1 only gets a new fragment when
         * the caller has already changed chapterPageId.
         */
        fun replaceFragment(position: Int, fragment: Fragment) {
            fragments[position] = fragment
            notifyItemChanged(position)
        }
    }

    private fun sheetHeightPx(): Int = dp(if (isRead == 0) DETAIL_SHEET_HEIGHT_DP else READER_SHEET_HEIGHT_DP)

    /**
     * Multiplies by display density and truncates. For example, 586 dp at density 2.75 gives
     * 1611.5, stored as 1611 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
