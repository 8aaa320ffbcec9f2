/*
 * Shows a profile page for one contributor role (author, translator, proofreader or illustrator),
 * with a header, a signature line and a three-column grid of that person's novels. The role, id
 * and name all come from intent extras. onCreate checks the token, reads those extras, binds views
 * and fills the header, then starts two independent requests: loadProfileSignature, which is
 * skipped for illustrators, and loadAuthorNovels. The novel list passes through filterProfileBooks
 * before updateStats and the adapter see it. showLoading, showEmpty and showContent each leave
 * exactly one of the three panels visible.
 */
package com.melvidex.bilinovel

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyAuthorSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.loadUserAvatar
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class AuthorProfileActivity : AppCompatActivity() {

    private lateinit var avatar: ImageView
    private lateinit var titleName: TextView
    private lateinit var heroName: TextView
    private lateinit var authorBadge: TextView
    private lateinit var worksTitle: TextView
    private lateinit var worksCount: TextView
    private lateinit var wordsCount: TextView
    private lateinit var finishedCount: TextView
    private lateinit var loadingLayout: View
    private lateinit var emptyLayout: View
    private lateinit var emptyText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AuthorNovelAdapter

    /**
     * Holds the id of whichever role is shown, not only authors; 0 means no id, and illustrators
     * always get 0.
     */
    private var authorId: Int = 0
    private var authorName: String = ""
    /**
     * Set once in onCreate; every request parameter, filter rule and label below branches on it.
     */
    private var profileRole: ProfileRole = ProfileRole.AUTHOR

    enum class ProfileRole {
        AUTHOR,
        TRANSLATOR,
        PROOFREADER,
        ILLUSTRATOR
    }

    /**
     * Built on first use, which only happens after the token check in onCreate has passed; it is
     * handed the activity's lifecycleScope.
     */
    private val networkRequestUtil: NetworkRequestUtil by lazy {
        NetworkRequestUtil(lifecycleScope, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before setContentView, so no lateinit view is touched when the activity closes
        // early.
        if (!TokenUtils.checkTokenAndPrompt(this)) {
            finish()
            return
        }

        applyAuthorSystemBars()
        setContentView(R.layout.activity_author_profile)
        val toolbar = findViewById<View>(R.id.authorProfileToolbar)
        applyStatusBarInsetToTopBar(toolbar)

        // A missing or unrecognised role string falls back to AUTHOR, so an intent without
        // "profileRole" opens an author page.
        profileRole = when (intent.getStringExtra("profileRole")) {
            "translator" -> ProfileRole.TRANSLATOR
            "proofreader" -> ProfileRole.PROOFREADER
            "illustrator" -> ProfileRole.ILLUSTRATOR
            else -> ProfileRole.AUTHOR
        }
        // Each role reads its own extra key. Illustrators have no id extra, so everything later
        // matches them by name only.
        authorId = when (profileRole) {
            ProfileRole.TRANSLATOR -> intent.getIntExtra("translatorId", 0)
            ProfileRole.PROOFREADER -> intent.getIntExtra("proofreaderId", 0)
            ProfileRole.ILLUSTRATOR -> 0
            ProfileRole.AUTHOR -> intent.getIntExtra("authorId", 0)
        }
        authorName = intent.getStringExtra(
            when (profileRole) {
                ProfileRole.TRANSLATOR -> "translatorName"
                ProfileRole.PROOFREADER -> "proofreaderName"
                ProfileRole.ILLUSTRATOR -> "illustratorName"
                ProfileRole.AUTHOR -> "authorName"
            }
        ) ?: ""

        avatar = findViewById(R.id.authorProfileAvatar)
        titleName = findViewById(R.id.authorProfileTitle)
        heroName = findViewById(R.id.authorProfileName)
        authorBadge = findViewById(R.id.authorProfileBadge)
        worksTitle = findViewById(R.id.authorWorksTitle)
        worksCount = findViewById(R.id.authorWorksCount)
        wordsCount = findViewById(R.id.authorWordsCount)
        finishedCount = findViewById(R.id.authorFinishedCount)
        loadingLayout = findViewById(R.id.authorLoadingLayout)
        emptyLayout = findViewById(R.id.authorEmptyLayout)
        emptyText = findViewById(R.id.authorEmptyText)
        recyclerView = findViewById(R.id.authorNovelRecyclerView)
        bindViews()

        val roleLabel = when (profileRole) {
            ProfileRole.TRANSLATOR -> "译者"
            ProfileRole.PROOFREADER -> "校对"
            ProfileRole.ILLUSTRATOR -> "插画"
            ProfileRole.AUTHOR -> "作者"
        }
        // A blank name shows the role label plus a suffix rather than an empty title.
        val displayName = authorName.ifBlank { roleLabel + "主页" }

        titleName.text = displayName
        heroName.text = displayName
        // Only a positive id gets the prefixed badge text; otherwise the bare role label is shown.
        authorBadge.text = if (authorId > 0) "认证$roleLabel" else roleLabel
        findViewById<View>(R.id.illustratorProfileCaption).visibility =
            if (profileRole == ProfileRole.ILLUSTRATOR) View.VISIBLE else View.GONE
        worksTitle.text = roleLabel + "作品"
        // A non-positive id is passed as null, so the default drawable is used.
        avatar.loadUserAvatar(authorId.takeIf { it > 0 }?.toLong(), 1, defaultAvatarRes = R.drawable.noauthor_author)
        adapter = AuthorNovelAdapter(emptyList())
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = adapter
        // Illustrators never have an id, so no user lookup is attempted for them.
        if (profileRole != ProfileRole.ILLUSTRATOR) loadProfileSignature()
        loadAuthorNovels()
    }

    private fun bindViews() {
        findViewById<ImageView>(R.id.btnBack)?.setOnClickListener { finish() }
    }

    private fun loadAuthorNovels() {
        // The proofreader filter rule requires a positive id, so nothing could ever match here;
        // the request is skipped and the empty panel shown directly.
        if (profileRole == ProfileRole.PROOFREADER && authorId <= 0) {
            showEmpty("暂时还没有找到该校对的作品")
            return
        }
        showLoading()
        // Only the parameters for the current role carry values; the rest are 0 or empty. A name
        // search is sent only for an author without an id, while translators send both id and
        // name. Page 1 with limit 200 caps how many books reach the grid and the stats.
        networkRequestUtil.getNovelList(
            searchKey = if (profileRole == ProfileRole.AUTHOR && authorId <= 0) authorName else "",
            page = 1,
            limit = 200,
            authorId = if (profileRole == ProfileRole.AUTHOR) authorId else 0,
            translatorId = if (profileRole == ProfileRole.TRANSLATOR) authorId else 0,
            proofreaderId = if (profileRole == ProfileRole.PROOFREADER) authorId else 0,
            translatorName = if (profileRole == ProfileRole.TRANSLATOR) authorName else "",
            illustratorName = if (profileRole == ProfileRole.ILLUSTRATOR) authorName else "",
            onSuccess = {
                val books = filterProfileBooks(it)
                if (books.isEmpty()) {
                    // Reached both when the server list is empty and when filtering drops every
                    // book.
                    showEmpty("暂时还没有找到该${roleLabel()}的作品")
                } else {
                    updateStats(books)
                    adapter.updateData(books)
                    showContent()
                }
            },
            onError = {
                showEmpty("作品列表加载失败，稍后再来看看吧")
                ToastUtils.showToast(
                    this,
                    "获取${roleLabel()}作品失败"
                )
            }
        )
    }

    private fun loadProfileSignature() {
        val signature = findViewById<TextView>(R.id.authorProfileSignature)
        // Clears any retry listener left by showRetry, so the signature is not tappable while a
        // new request is running.
        signature.setOnClickListener(null)
        signature.isClickable = false
        // Without an id, placeholder text is shown and no request is made.
        if (authorId <= 0) {
            signature.text = "作者信息未填写"
            signature.visibility = View.VISIBLE
            return
        }
        // Hidden while the request is in flight; every callback branch makes it visible again.
        signature.visibility = View.GONE
        networkRequestUtil.getUserDetail(
            uid = authorId.toLong(),
            onSuccess = { user ->
                if (user.uid?.toLong() == authorId.toLong()) {
                    val text = user.sign?.trim().orEmpty()
                    signature.text = text.ifEmpty { "作者信息未填写" }
                    signature.visibility = View.VISIBLE
                    // Only proofreader pages take the display name from the user record, replacing
                    // the intent name in both header views.
                    if (profileRole == ProfileRole.PROOFREADER && !user.name.isNullOrBlank()) {
                        heroName.text = user.name
                        titleName.text = user.name
                    }
                } else {
                    showRetry(signature)
                }
            },
            onError = { error ->
                if (error.message == "用户不存在") {
                    // Only this exact error message is shown as the placeholder; any other error
                    // offers a retry.
                    signature.text = "作者信息未填写"
                    signature.visibility = View.VISIBLE
                } else {
                    showRetry(signature)
                }
            }
        )
    }

    private fun showRetry(signature: TextView) {
        signature.text = "签名加载失败，点此重试"
        signature.visibility = View.VISIBLE
        // Tapping re-runs the whole load, which first removes this listener again.
        signature.setOnClickListener { loadProfileSignature() }
    }

    // Falls back to the unfiltered list when an id was given but nothing matched locally,
    // except for proofreaders.
    private fun filterProfileBooks(books: List<BookItem>): List<BookItem> {
        // Each role keeps books whose id matches the stored id or whose name field equals the
        // stored name. The proofreader rule uses id alone and the illustrator rule name alone.
        val filtered = books.filter {
            when (profileRole) {
                ProfileRole.TRANSLATOR -> (authorId > 0 && it.translatorId == authorId) ||
                    (authorName.isNotBlank() && it.translator == authorName)
                ProfileRole.PROOFREADER -> authorId > 0 && it.proofreaderId == authorId
                ProfileRole.ILLUSTRATOR -> authorName.isNotBlank() && it.illustrator == authorName
                ProfileRole.AUTHOR -> (authorId > 0 && it.authorId == authorId) ||
                    (authorName.isNotBlank() && it.author == authorName)
            }
        }
        return when {
            filtered.isNotEmpty() -> filtered
            // For example, an author with id 0 and a name that no returned book has yields an
            // empty list. An author with id 5 and no local matches gets the full server list.
            authorId <= 0 || profileRole == ProfileRole.PROOFREADER -> emptyList()
            else -> books
        }
    }

    /**
     * Same mapping as the local roleLabel in onCreate; it is used by the message strings in
     * loadAuthorNovels.
     */
    private fun roleLabel(): String = when (profileRole) {
        ProfileRole.TRANSLATOR -> "译者"
        ProfileRole.PROOFREADER -> "校对"
        ProfileRole.ILLUSTRATOR -> "插画"
        ProfileRole.AUTHOR -> "作者"
    }

    private fun updateStats(books: List<BookItem>) {
        worksCount.text = books.size.toString()
        val totalWords = books.sumOf { it.words }
        wordsCount.text = formatWords(totalWords)
        // Counts only books whose fullFlag is exactly 1.
        finishedCount.text = books.count { it.fullFlag == 1 }.toString()
    }

    private fun formatWords(words: Int): String {
        // For example, 123456 words gives 12.3456, printed as "12.3" plus the suffix, while 9999
        // is printed unchanged. Locale.US keeps the decimal separator a dot.
        return if (words >= 10000) {
            String.format(Locale.US, "%.1f万", words / 10000.0)
        } else {
            words.toString()
        }
    }

    /**
     * Hides the grid and the empty message so stale results are not shown during a reload.
     */
    private fun showLoading() {
        loadingLayout.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        emptyLayout.visibility = View.GONE
    }

    private fun showEmpty(message: String) {
        loadingLayout.visibility = View.GONE
        recyclerView.visibility = View.GONE
        emptyLayout.visibility = View.VISIBLE
        emptyText.text = message
    }

    private fun showContent() {
        loadingLayout.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        emptyLayout.visibility = View.GONE
    }
}
