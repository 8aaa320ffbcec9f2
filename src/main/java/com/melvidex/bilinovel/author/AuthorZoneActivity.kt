/*
 * Lists the signed-in author's own novels with total, under-review and hidden counts, and offers
 * per-novel actions: managing chapters, editing info, viewing reward and vote records, and hiding
 * the work. onCreate checks access, wires the views and runs the first load. Later, a resume, a
 * pull-down, the refresh button, a successful edit or a hide all call loadNovels again. A flag in
 * loadNovels lets only one list request run at a time. Reward records come from two record types
 * that are fetched, merged and shown in their own dialog.
 */
package com.melvidex.bilinovel.author

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AuthorApiService
import com.melvidex.bilinovel.http.Service.InteractionRecord
import com.melvidex.bilinovel.http.Service.NovelVotesRequest
import com.melvidex.bilinovel.http.Service.VoteApiService
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.applyAuthorSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthorZoneActivity : AppCompatActivity() {

    private val api: AuthorApiService by lazy { RetrofitClient.getService(AuthorApiService::class.java) }
    /**
     * Built lazily, so the vote client is only created the first time a reward-records dialog is
     * opened.
     */
    private val voteApiService: VoteApiService by lazy { RetrofitClient.getInstance().create(VoteApiService::class.java) }
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvNovelCount: TextView
    private lateinit var tvReviewCount: TextView
    private lateinit var tvHiddenCount: TextView
    private lateinit var adapter: AuthorNovelListAdapter
    /**
     * Set and cleared on the main thread by loadNovels; a trigger that arrives while a request is
     * running is dropped, not queued.
     */
    private var isLoadingNovels = false
    // onCreate already loads the list, so the first onResume skips reloading
    private var skipInitialResumeLoad = true
    /**
     * Registered as a field initializer, which is before the activity starts, as the result API
     * requires; only RESULT_OK reloads, so a cancelled edit leaves the list as it is.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) loadNovels()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here returns before any lateinit view is assigned, so no code that touches
        // those fields may run in this case.
        if (!AuthorAccess.checkAuthorZoneAccess(this)) {
            finish()
            return
        }
        applyAuthorSystemBars()
        setContentView(R.layout.activity_author_zone)
        applyStatusBarInsetToTopBar(findViewById<View>(R.id.toolbar))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        swipeRefresh = findViewById(R.id.swipeRefresh)
        progress = findViewById(R.id.progress)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvNovelCount = findViewById(R.id.tvNovelCount)
        tvReviewCount = findViewById(R.id.tvReviewCount)
        tvHiddenCount = findViewById(R.id.tvHiddenCount)
        findViewById<TextView>(R.id.btnRefreshAuthorZone).setOnClickListener { loadNovels() }

        val rv = findViewById<RecyclerView>(R.id.rvNovels)
        adapter = AuthorNovelListAdapter(
            { item -> startActivity(AuthorWorkManageActivity.createIntent(this, item.articleId, item.articleName)) },
            { item -> showNovelActions(item) },
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        // A pull-down only starts a refresh when the list is at its top; while
        // canScrollVertically(-1) is true the gesture scrolls the list instead.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> rv.canScrollVertically(-1) }
        swipeRefresh.setOnRefreshListener { loadNovels() }
        loadNovels()
    }

    override fun onResume() {
        super.onResume()
        if (skipInitialResumeLoad) {
            skipInitialResumeLoad = false
            return
        }
        // Unlike onCreate, losing access here does not close the screen; the list is simply not
        // reloaded.
        if (AuthorAccess.canAccessAuthorZone(this)) {
            loadNovels()
        }
    }

    private fun color(resId: Int): Int = ContextCompat.getColor(this, resId)

    /**
     * Converts dp to pixels and truncates, not rounds: dp(8) at density 2.75 is 22.0, giving 22,
     * and at density 1.3 it is 10.4, giving 10.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun loadNovels() {
        if (isLoadingNovels) return
        isLoadingNovels = true
        lifecycleScope.launch {
            // A pull-down already shows its own spinner, so the centre progress bar is only shown
            // for loads started another way.
            if (!swipeRefresh.isRefreshing) progress.visibility = View.VISIBLE
            try {
                // Fetches only page 1 with 50 items, so the list and the counts in updateStats
                // cover at most those 50. A failed call, or a failure raised by unwrap, ends up in
                // the catch below.
                val data = withContext(Dispatchers.IO) { AuthorApiCaller.unwrap(api.listMyNovels(1, 50)) }
                adapter.submit(data.list)
                updateStats(data.list)
                tvEmpty.visibility = if (data.list.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                ToastUtils.showToast(this@AuthorZoneActivity, e.message ?: "加载失败")
            } finally {
                isLoadingNovels = false
                progress.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * display 1 counts as under review and 2 as hidden; any other value counts only toward the
     * total. For example, [0, 1, 2, 2] shows 4, 1 and 2.
     */
    private fun updateStats(items: List<NovelResponseEntity>) {
        tvNovelCount.text = items.size.toString()
        tvReviewCount.text = items.count { it.display == 1 }.toString()
        tvHiddenCount.text = items.count { it.display == 2 }.toString()
    }

    private fun showNovelActions(item: NovelResponseEntity) {
        val view = layoutInflater.inflate(R.layout.dialog_author_novel_actions, null)
        val dialog = LanguageMaterialDialogBuilder(this).setView(view).create()
        view.findViewById<TextView>(R.id.tvAuthorActionTitle).text = item.articleName
        view.findViewById<View>(R.id.rowManageChapters).setOnClickListener {
            dialog.dismiss()
            startActivity(AuthorWorkManageActivity.createIntent(this, item.articleId, item.articleName))
        }
        view.findViewById<View>(R.id.rowEditInfo).setOnClickListener {
            dialog.dismiss()
            editLauncher.launch(AuthorNovelEditActivity.createIntent(this, item.articleId))
        }
        view.findViewById<View>(R.id.rowRewardRecords).setOnClickListener {
            dialog.dismiss()
            showRewardRecordsDialog(item)
        }
        view.findViewById<View>(R.id.rowHideWork).setOnClickListener {
            dialog.dismiss()
            confirmHideNovel(item)
        }
        view.findViewById<View>(R.id.btnAuthorActionsCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
        // The background and size are applied after show() so the dialog's window uses them. The
        // width is 88% of the screen, so 1080 px becomes 950.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.88f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun showRewardRecordsDialog(item: NovelResponseEntity) {
        val dialog = Dialog(this)
        // This has to come before setContentView; requesting a window feature after the content is
        // set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_author_reward_records, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<TextView>(R.id.tvAuthorRewardRecordSubtitle).text = item.articleName
        view.findViewById<TextView>(R.id.btnAuthorRewardRecordClose).setOnClickListener { dialog.dismiss() }
        val container = view.findViewById<LinearLayout>(R.id.rewardRecordContainer)
        val empty = view.findViewById<TextView>(R.id.tvAuthorRewardRecordEmpty)
        // Loading starts before the dialog is shown and fills its views when it finishes. The
        // coroutine belongs to the activity's scope, so it keeps running even if the dialog is
        // closed first.
        loadRewardRecords(item.articleId, container, empty)
        dialog.show()
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun loadRewardRecords(articleId: Int, container: LinearLayout, empty: TextView) {
        container.removeAllViews()
        empty.visibility = View.VISIBLE
        empty.text = "加载中..."
        lifecycleScope.launch {
            try {
                val records = withContext(Dispatchers.IO) { fetchRewardRecords(articleId) }
                // Cleared again after the fetch so rows never pile up on top of the loading
                // placeholder.
                container.removeAllViews()
                if (records.isEmpty()) {
                    empty.visibility = View.VISIBLE
                    empty.text = "暂无打赏催更记录"
                    return@launch
                }
                empty.visibility = View.GONE
                records.forEach { record -> container.addView(createRewardRecordRow(container, record)) }
            } catch (e: Exception) {
                container.removeAllViews()
                empty.visibility = View.VISIBLE
                empty.text = e.message ?: "记录加载失败"
            }
        }
    }

    /**
     * Sends two requests one after the other, each for page 1 with 20 items. A response that fails
     * or whose code is not 200 just adds nothing, so only errors that are thrown reach the
     * caller's catch.
     */
    private suspend fun fetchRewardRecords(articleId: Int): List<InteractionRecord> {
        val result = ArrayList<InteractionRecord>()
        val payload = NovelVotesRequest(articleId)
        val pollResponse = voteApiService.getInteractionRecords(payload, "poll", 1, 20)
        if (pollResponse.isSuccessful) pollResponse.body()?.takeIf { it.code == 200 }?.data?.let { result.addAll(it) }
        val flowerResponse = voteApiService.getInteractionRecords(payload, "flower", 1, 20)
        if (flowerResponse.isSuccessful) flowerResponse.body()?.takeIf { it.code == 200 }?.data?.let { result.addAll(it) }
        // For example, 20 poll records and 15 flower records make 35; they are sorted newest first
        // and the oldest 5 are dropped to keep 30.
        return result.sortedByDescending { it.time }.take(30)
    }

    private fun createRewardRecordRow(parent: ViewGroup, record: InteractionRecord): View {
        val row = layoutInflater.inflate(R.layout.item_author_reward_record, parent, false)
        val tvTypeLabel = row.findViewById<TextView>(R.id.tvRewardRecordType)
        val tvName = row.findViewById<TextView>(R.id.tvRewardRecordName)
        val tvAction = row.findViewById<TextView>(R.id.tvRewardRecordAction)
        val tvTime = row.findViewById<TextView>(R.id.tvRewardRecordTime)

        tvName.text = record.uname.ifBlank { "匿名用户" }
        tvTime.text = record.timeText
        // Every type other than "flower" is shown as a poll record.
        if (record.type == "flower") {
            tvTypeLabel.text = "打赏"
            tvTypeLabel.setTextColor(color(R.color.author_accent))
            tvTypeLabel.setBackgroundResource(R.drawable.bg_author_reward_record_chip_flower)
            tvAction.text = "送出 ${record.value} 朵鲜花"
        } else {
            tvTypeLabel.text = "催更"
            tvTypeLabel.setTextColor(color(R.color.author_activity))
            tvTypeLabel.setBackgroundResource(R.drawable.bg_author_reward_record_chip_poll)
            tvAction.text = "投出 ${record.value} 张推荐票"
        }

        (row.layoutParams as? LinearLayout.LayoutParams)?.bottomMargin = dp(8)
        return row
    }

    private fun confirmHideNovel(item: NovelResponseEntity) {
        LanguageMaterialDialogBuilder(this)
            .setTitle("下架作品")
            .setMessage("确定下架「${item.articleName}」？")
            .setPositiveButton("下架") { _, _ ->
                lifecycleScope.launch {
                    try {
                        // Hiding is done through deleteNovel. On success the list is reloaded, but
                        // that reload is skipped if a list request is already running.
                        withContext(Dispatchers.IO) { AuthorApiCaller.unwrap(api.deleteNovel(item.articleId)) }
                        ToastUtils.showToast(this@AuthorZoneActivity, "已下架")
                        loadNovels()
                    } catch (e: Exception) {
                        ToastUtils.showToast(this@AuthorZoneActivity, e.message ?: "失败")
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        /**
         * Carries no extras; which novels are shown comes from the account, not from the intent.
         */
        fun createIntent(context: Context): Intent = Intent(context, AuthorZoneActivity::class.java)
    }
}
