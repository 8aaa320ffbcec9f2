/*
 * Shows a book's fans as an endless list that loads pages of 20 on demand. onCreate sets up the
 * toolbar, footer insets and scroll listener, then starts the first load. The load function
 * appends each page to rows, pushes a copy to the adapter, and updates the footer text. The flags
 * loading, failed and more decide when another request may start: scrolling stops after a failure,
 * and tapping the footer retries.
 */
package com.melvidex.bilinovel.NovelInfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class BookFansActivity : AppCompatActivity() {
    companion object {
        /**
         * The articleId extra must be positive, or onCreate closes the screen before any layout is
         * set.
         */
        fun intent(context: Context, articleId: Int): Intent =
            Intent(context, BookFansActivity::class.java).putExtra("articleId", articleId)
    }

    private val rows = ArrayList<BookFan>()
    private val adapter = BookFanAdapter()
    private var articleId = 0
    /**
     * This only advances after a successful response, so a retry after a failure asks for the same
     * page again.
     */
    private var page = 1
    private var loading = false
    private var failed = false
    /**
     * Once false, no further load is ever attempted, whether from scrolling or from tapping the
     * footer.
     */
    private var more = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        articleId = intent.getIntExtra("articleId", 0)
        if (articleId <= 0) {
            finish()
            return
        }
        applyOpaqueSystemBars(
            statusBarColor = ContextCompat.getColor(this, AppResources.color.app_surface),
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this)
        )
        setContentView(AppResources.layout.activity_book_fans)

        findViewById<MaterialToolbar>(AppResources.id.fansToolbar).apply {
            setNavigationOnClickListener { finish() }
            setNavigationContentDescription("返回")
            this@BookFansActivity.applyStatusBarInsetToTopBar(this)
        }

        findViewById<View>(AppResources.id.fansState).apply {
            // Keep the footer above the navigation bar.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val params = view.layoutParams
                // For example, at density 3 with a 63px navigation bar the footer is 144 + 63 =
                // 207px tall. The 63px bottom padding keeps its text above the bar.
                params.height =
                    (48 * this@BookFansActivity.resources.displayMetrics.density).toInt() + bottom
                view.layoutParams = params
                view.setPadding(0, 0, 0, bottom)
                insets
            }
        }

        findViewById<RecyclerView>(AppResources.id.fansList).apply {
            layoutManager = LinearLayoutManager(this@BookFansActivity)
            adapter = this@BookFansActivity.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy <= 0 || failed) return
                    // Fetch the next page once the list nears its end.
                    val lastVisible =
                        (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    // With 20 rows loaded, reaching item 15 starts the next page. Scrolling up or
                    // sideways never triggers a load.
                    if (lastVisible >= rows.size - 5) load()
                }
            })
        }
        findViewById<View>(AppResources.id.fansState).setOnClickListener { if (more) load() }
        load()
    }

    private fun load() {
        // This guard stops overlapping requests, since scroll events can fire many times while one
        // request is still in flight.
        if (loading || !more) return
        loading = true
        failed = false
        val progress = findViewById<View>(AppResources.id.fansLoading)
        val state = findViewById<TextView>(AppResources.id.fansState)
        progress.visibility = View.VISIBLE
        state.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val response = loadBookFans(articleId, page, 20)
                rows += response.list
                // A copy is passed because the adapter keeps the reference it is given, while rows
                // keeps growing.
                adapter.submit(rows.toList())
                page++
                more = response.hasMore && response.list.isNotEmpty()
                state.text = when {
                    rows.isEmpty() -> "暂无粉丝"
                    more -> "加载更多"
                    else -> getString(AppResources.string.book_fans_list_end, response.total)
                }
            } catch (e: CancellationException) {
                // Cancellation, for example when the activity's lifecycle ends, is rethrown so it
                // is not shown as a load failure.
                throw e
            } catch (e: Exception) {
                // Setting failed blocks scroll-triggered loads. Only a footer tap can start the
                // next attempt, and load clears the flag at its start.
                failed = true
                state.text = "加载失败，点击重试"
            } finally {
                loading = false
                progress.visibility = View.GONE
                // The footer is shown after every attempt, whether it succeeded or failed, because
                // it carries the empty, more, end or retry message.
                state.visibility = View.VISIBLE
            }
        }
    }
}
