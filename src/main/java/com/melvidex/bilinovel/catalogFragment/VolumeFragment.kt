/*
 * Shows a book's volumes as a three-column grid inside a parent BottomSheetFragment, which must
 * implement both listener interfaces declared here. Volume data arrives in one of three ways: a
 * catalog the parent already holds (taken once when the view is created), a list the parent pushes
 * through onVolumeRefresh, or a fetch through NetworkRequestUtil.getChapter on first load,
 * pull-to-refresh or retry. Each path ends in the local render function. That function reports the
 * list to the parent and the name listener, then rebuilds VolumeAdapter. Arguments set by
 * newInstance are read in onCreate, before onViewCreated uses them.
 */
package com.melvidex.bilinovel.catalogFragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.catalogFragment.chapterAdapter.VolumeAdapter
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.FindChapterIdUtils
import com.melvidex.bilinovel.utlis.VersionUpdateDialog

class VolumeFragment : Fragment() {

    /**
     * Both listeners are taken from the parent fragment, not the host activity, even though the
     * error text names the context.
     */
    private var chapterClickListener: OnChapterClickListener? = null
    private var articleNameListener: OnArticleNameListener? = null

    private var articleName: String = ""
    private var articleId: Int = -1
    /**
     * -1 means no chapter was supplied; render uses this id to find and highlight the volume that
     * holds it.
     */
    private var chapterId: Int = -1
    private var articlePoster: String = ""

    /** 目录监听接口 */
    interface OnChapterClickListener {
        fun onChapterClick(position: ChapterEntity)
    }

    /** 文章名监听接口 */
    interface OnArticleNameListener {
        fun onArticleNameReceived(articleName: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With no parent fragment, or one that lacks the interface, the cast yields null and
        // attaching fails at once.
        chapterClickListener = parentFragment as? OnChapterClickListener
            ?: throw RuntimeException("$context must implement OnChapterClickListener")
        articleNameListener = parentFragment as? OnArticleNameListener
            ?: throw RuntimeException("$context must implement OnArticleNameListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing Bundle or key falls back to -1, the same value as an absent id.
        articleId = arguments?.getInt(ARG_ARTICLE_ID, -1) ?: -1
        chapterId = arguments?.getInt(ARG_CHAPTER_ID, -1) ?: -1
        articlePoster = arguments?.getString(ARG_ARTICLE_POSTER) ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_volume, container, false)
    }

    override fun onDestroyView() {
        (parentFragment as? BottomSheetFragment)?.onVolumeRefresh = null
        // The callback is cleared first so the parent cannot push a list into views that are being
        // torn down.
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.volume)
        val layoutManager = GridLayoutManager(context, 3)
        recyclerView.layoutManager = layoutManager
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        val loadState = view.findViewById<View>(R.id.catalogLoadState)
        val progress = view.findViewById<View>(R.id.catalogLoadProgress)
        val message = view.findViewById<TextView>(R.id.catalogLoadMessage)
        val networkRequestUtil = NetworkRequestUtil(viewLifecycleOwner.lifecycleScope, requireContext())
        val refreshLayout = view.findViewById<CatalogRefreshLayout>(R.id.catalogRefresh)
        // Reports whether the list can still scroll up, so a pull gesture starts only when the
        // grid sits at its top.
        refreshLayout.setOnChildScrollUpCallback { _, _ -> recyclerView.canScrollVertically(-1) }

        // One flag per view, shared by the closures below, so overlapping fetches are refused.
        var isLoadingVolumes = false

        fun render(
            chapterEntities: List<ChapterEntity>,
            articleName: String,
            isPullRefresh: Boolean
        ) {
            val retainedParentFragment = parentFragment as? BottomSheetFragment
            retainedParentFragment?.onCatalogUpdated?.invoke(chapterEntities, articleName)
            progress.visibility = View.GONE
            loadState.visibility =
                if (chapterEntities.isEmpty()) View.VISIBLE else View.GONE
            // This text is visible only when the list is empty, since the load-state overlay is
            // hidden otherwise.
            message.text = "暂无分卷目录"
            articleNameListener?.onArticleNameReceived(articleName)
            // Index of the volume holding chapterId, or -1 when none does; the adapter gets this
            // index to mark it.
            val initialVolumePosition = FindChapterIdUtils.findParentChapterIndex(chapterEntities, chapterId) ?: -1
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            // A first render scrolls to the current volume; later renders keep the scroll position
            val savedState = if (isPullRefresh) null else layoutManager.onSaveInstanceState()
            recyclerView.adapter = VolumeAdapter(
                chapterEntities,
                initialVolumePosition,
                articlePoster,
                { position -> chapterClickListener?.onChapterClick(chapterEntities[position]) }
            )
            if (savedState != null) {
                layoutManager.onRestoreInstanceState(savedState)
            }
            // The range check skips the scroll when the index is -1.
            if (isPullRefresh && initialVolumePosition in chapterEntities.indices) {
                layoutManager.scrollToPositionWithOffset(initialVolumePosition, 0)
            }
        }

        fun loadVolumes(isPullRefresh: Boolean = false) {
            // A pull made while a fetch is still running only ends the pull gesture.
            if (isLoadingVolumes) {
                refreshLayout.finishPull()
                return
            }
            isLoadingVolumes = true
            // A pull refresh keeps the current grid on screen, with no loading overlay.
            if (isPullRefresh.not()) {
                loadState.visibility = View.VISIBLE
                progress.visibility = View.VISIBLE
                message.text = "正在加载目录…"
                message.setOnClickListener(null)
            }
            networkRequestUtil.getChapter(
                articleId,
                isPullRefresh,
                {
                    isLoadingVolumes = false
                    // This callback also releases the flag and ends the pull gesture.
                    refreshLayout.finishPull()
                },
                onDataLoadedFunc@{ chapterEntityList, articleNameResponse ->
                    if (this.view != view) return@onDataLoadedFunc
                    isLoadingVolumes = false
                    refreshLayout.finishPull()
                    render(
                        chapterEntities = chapterEntityList,
                        articleName = articleNameResponse,
                        isPullRefresh = isPullRefresh.not()
                    )
                },
                onErrorFunc@{ error: Throwable ->
                    if (this.view != view) return@onErrorFunc
                    isLoadingVolumes = false
                    refreshLayout.finishPull()
                    // On failure the grid is emptied and the parent receives an empty list with an
                    // empty name, so it holds no stale catalog.
                    recyclerView.adapter = null
                    (parentFragment as? BottomSheetFragment)?.onCatalogUpdated?.invoke(emptyList(), "")
                    loadState.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                    message.text = CatalogLoadFailure.message(error)
                    message.setOnClickListener {
                        // A failure that requires an upgrade opens the update dialog when tapped;
                        // any other failure retries as a full load with the overlay.
                        if (CatalogLoadFailure.requiresUpgrade(error)) {
                            VersionUpdateDialog.show(requireActivity(), error.message)
                            return@setOnClickListener
                        }
                        loadVolumes()
                    }
                }
            )
        }

        (parentFragment as? BottomSheetFragment)?.onVolumeRefresh = volumeRefresh@{ volumeList, articleNameResponse ->
            if (this.view != view) return@volumeRefresh
            // Lists pushed by the parent keep the current scroll position, and a null name is
            // rendered as empty.
            render(
                chapterEntities = volumeList,
                articleName = articleNameResponse.orEmpty(),
                isPullRefresh = false
            )
        }

        refreshLayout.setOnRefreshListener {
            loadVolumes(isPullRefresh = true)
        }

        val initialCatalogResult = (parentFragment as? BottomSheetFragment)?.takeInitialCatalog()
        // A catalog held by the parent is rendered at once, scrolled to the current volume, and no
        // request is sent.
        if (initialCatalogResult != null) {
            render(
                chapterEntities = initialCatalogResult.first,
                articleName = initialCatalogResult.second,
                isPullRefresh = true
            )
            return
        }

        loadVolumes()
    }

    companion object {
        private const val ARG_ARTICLE_ID = "articleId"
        private const val ARG_CHAPTER_ID = "chapterId"
        private const val ARG_ARTICLE_POSTER = "articlePoster"

        /**
         * 创建Fragment实例的方法
         */
        fun newInstance(
            articleId: Int,
            chapterId: Int,
            articlePoster: String = ""
        ): VolumeFragment {
            // The values are stored in the arguments Bundle, which the framework restores when it
            // recreates the fragment.
            return VolumeFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ARTICLE_ID, articleId)
                    putInt(ARG_CHAPTER_ID, chapterId)
                    putString(ARG_ARTICLE_POSTER, articlePoster)
                }
            }
        }
    }
}
