/*
 * Shows a short preview of a book's fans with a link to the full fan list. The constructor
 * connects the adapter to the RecyclerView. Each call to load cancels the previous fetch, resets
 * the status views and starts a coroutine on the activity's lifecycle scope. That coroutine fills
 * the adapter and sets the count link and the empty-state label. On failure the label becomes a
 * tap-to-retry that calls load again.
 */
package com.melvidex.bilinovel.NovelInfo

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import com.melvidex.bilinovel.AppResources
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BookFansPanel(private val activity: AppCompatActivity, private val root: View) {
    private val adapter = BookFanAdapter()
    /**
     * Tracks the in-flight fetch so the next load call can cancel it first.
     */
    private var job: Job? = null

    init {
        root.findViewById<RecyclerView>(AppResources.id.bookFansPreview).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@BookFansPanel.adapter
        }
    }

    fun load(articleId: Int) {
        // Cancelling first stops an older response from overwriting views after a newer request
        // has begun.
        job?.cancel(null)
        val state = root.findViewById<TextView>(AppResources.id.bookFansState)
        val more = root.findViewById<TextView>(AppResources.id.bookFansMore)
        val loading = root.findViewById<View>(AppResources.id.bookFansLoading)
        state.visibility = View.GONE
        // The spinner appears only while the list is empty, so a reload keeps earlier rows
        // visible.
        loading.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        more.setOnClickListener { activity.startActivity(BookFansActivity.intent(activity, articleId)) }
        job = activity.lifecycleScope.launch {
            try {
                val page = loadBookFans(articleId, 1, 4)
                adapter.submit(page.list)
                more.text = activity.getString(AppResources.string.book_fans_more_count, page.total)
                // The link is hidden when the total is zero.
                more.visibility = if (page.total > 0L) View.VISIBLE else View.GONE
                state.visibility = if (page.list.isEmpty()) View.VISIBLE else View.GONE
                state.text = "暂无粉丝"
                // Clears any retry listener left from an earlier failure.
                state.setOnClickListener(null)
            } catch (e: CancellationException) {
                // Rethrowing stops cancellation from being shown as a load failure by the general
                // catch below.
                throw e
            } catch (e: Exception) {
                state.text = "粉丝列表加载失败，点击重试"
                state.visibility = View.VISIBLE
                state.setOnClickListener { load(articleId) }
            } finally {
                // Runs on success, failure and cancellation alike.
                loading.visibility = View.GONE
            }
        }
    }
}
