/*
 * Hosts the home screen, which has five bottom-navigation tabs. Each tab maps to a container view
 * that HomeTabMotion switches between, and enterTab creates the tab's fragment lazily and makes it
 * the primary navigation fragment. A selection passes from the bottom navigation listener through
 * login checks into tabs.select, whose callback calls enterTab. The ranking tab also remembers the
 * tab it was opened from, so back returns there. On the first resume a version check runs; its
 * callback fetches a startup announcement, shown at most once per process per signature and
 * suppressed once dismissed. The requested tab and the ranking origin survive recreation through
 * the saved state bundle.
 */
package com.melvidex.bilinovel

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.melvidex.bilinovel.MainFragmentPager.AutoRetryableTab
import com.melvidex.bilinovel.MainFragmentPager.BookStoreFragment
import com.melvidex.bilinovel.MainFragmentPager.BookshelfFragment
import com.melvidex.bilinovel.MainFragmentPager.QuanziFragment
import com.melvidex.bilinovel.NovelInfo.LiquidGlassBar
import com.melvidex.bilinovel.User.UserFragment
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AppStartupAnnouncement
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.notification.NotificationPermissionHelper
import com.melvidex.bilinovel.utlis.AnnouncementDialogUi
import com.melvidex.bilinovel.utlis.AppUpdateChecks
import com.melvidex.bilinovel.utlis.AutoSignInManager
import com.melvidex.bilinovel.utlis.NetworkFallbackNotice
import com.melvidex.bilinovel.utlis.SystemAnnouncementPresentation
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.setupVersionCheck
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import com.melvidex.bilinovel.view.HomeGlassNavigationLayout
import com.melvidex.bilinovel.view.HomeTabMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {
    /**
     * Ordered map from bottom-navigation menu id to the tab's container view id. The keys are the
     * only valid tabs, and each value is also the container id given to FragmentManager add and
     * findFragmentById.
     */
    private val tabSlots = linkedMapOf(
        R.id.menu_bookstore to R.id.homeRecommendPage,
        R.id.menu_ranking to R.id.homeRankingPage,
        R.id.menu_bookshelf to R.id.homeShelfPage,
        R.id.menu_quanzi to R.id.homeCirclePage,
        R.id.menu_user to R.id.homeUserPage
    )
    /**
     * elapsedRealtime of the last back press that showed the exit toast; a second press within
     * 2000 ms leaves the screen.
     */
    private var lastBackPressedTime = 0L
    /**
     * Set after the first onResume so the version check runs once per activity instance.
     */
    private var hasCheckedVersion = false
    /**
     * Guards checkStartupAnnouncement against a second fetch; retryAfterNetworkRecovery clears it
     * to allow another attempt.
     */
    private var hasCheckedStartupAnnouncement = false
    private lateinit var bottomNavigationView: CustomBottomNavigationView
    private lateinit var tabs: HomeTabMotion

    /**
     * Ranking board to open the next time the ranking fragment is entered. enterTab consumes it
     * once the fragment has a view, and selecting any other tab clears it.
     */
    private var pendingRankingType: Int? = null

    /**
     * Tab that was requested just before ranking was entered, which returnFromRanking goes back
     * to.
     */
    private var rankingOrigin = R.id.menu_bookstore
    /**
     * Starts disabled and is enabled only while ranking is the requested tab, so back leaves
     * ranking instead of triggering the exit toast.
     */
    private val rankingBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = returnFromRanking()
    }

    /**
     * The board is stored before selecting because the listener only defaults it to 1 when null.
     * If the selection was refused (no login, or state already saved), the requested tab is not
     * ranking, so the board is dropped rather than left for a later visit.
     */
    fun openRanking(type: Int) {
        pendingRankingType = type
        bottomNavigationView.selectedItemId = R.id.menu_ranking
        if (tabs.requested != R.id.menu_ranking) pendingRankingType = null
    }
    
    private fun initTheme() {
        // 应用已保存的主题
        ThemeUtils.applySavedTheme(this)
    }

    /**
     * Converts dp to pixels and truncates, e.g. 16 at density 2.75 gives 44.0, then 44.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun isActivityUnavailable(): Boolean {
        return isFinishing || isDestroyed
    }

    /**
     * The layout flags let content draw behind both system bars. In light mode the light-bar flags
     * are added so the bar icons are drawn dark on the transparent bars.
     */
    private fun buildSystemUiVisibility(): Int {
        var visibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        if (!ThemeUtils.isEffectiveDarkMode(this)) {
            visibility =
                visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        return visibility
    }

    /**
     * Clearing the translucent flags lets the transparent colours set below take effect. This is
     * rerun on resume and on configuration changes so a dark-mode switch updates the light-bar
     * flags.
     */
    private fun setupSystemBars() {
        @Suppress("DEPRECATION")
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.decorView.systemUiVisibility = buildSystemUiVisibility()
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
    }

    /**
     * Selecting a tab commits fragment transactions, so this waits until state is no longer saved.
     * The extras are removed so later resumes do not reselect the tab again. An id not in tabSlots
     * falls back to the bookstore.
     */
    private fun showHomeIfRequested() {
        if (supportFragmentManager.isStateSaved) {
            return
        }
        if (!intent.getBooleanExtra(EXTRA_OPEN_HOME, false)) {
            return
        }

        intent.removeExtra(EXTRA_OPEN_HOME)
        val requestedTab =
            intent.getIntExtra(EXTRA_HOME_TAB, R.id.menu_bookstore)
        intent.removeExtra(EXTRA_HOME_TAB)

        val selectedTab = requestedTab.takeIf(tabSlots::containsKey) ?: R.id.menu_bookstore
        bottomNavigationView.selectedItemId = selectedTab
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the saved theme is in place before any view is
        // inflated.
        initTheme()
        super.onCreate(savedInstanceState)
        RetrofitClient.init(applicationContext)
        NotificationPermissionHelper.requestOnFirstLaunch(this)

        // 初始化窗口功能和系统栏
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setupSystemBars()
        setContentView(R.layout.activity_main)
        val pager = findViewById<ViewGroup>(R.id.homeTabContent)
        bottomNavigationView = findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView).apply {
            // The bar must not restore its own selection; the activity restores the tab itself
            // from the "homeTab" key instead.
            isSaveEnabled = false
        }
        HomeGlassNavigationLayout(
            this,
            findViewById<LiquidGlassBar>(R.id.homeGlassNavigation),
            pager
        )
        tabs = HomeTabMotion(
            pager,
            tabSlots.mapValues { findViewById<View>(it.value) }
        ) { tab -> enterTab(tab) }
        onBackPressedDispatcher.addCallback(this, rankingBack)
        rankingOrigin = savedInstanceState?.getInt("rankingOrigin", R.id.menu_bookstore)
            ?: R.id.menu_bookstore
        // A saved tab that needs login is discarded when no token is present now, so a logged-out
        // user lands on the bookstore.
        val restoredTab = savedInstanceState?.getInt("homeTab", R.id.menu_bookstore)?.takeIf {
            it in tabSlots && (!requiresLogin(it) || TokenUtils.hasToken(this))
        } ?: R.id.menu_bookstore
        NetworkFallbackNotice.startOnHomeColdLaunch(
            this,
            restoredTab == R.id.menu_bookstore
        )
        // This is set before the listener is attached, so the restore bypasses
        // onHomeTabItemSelected and its login prompt; tabs.select then drives enterTab directly.
        bottomNavigationView.selectedItemId = restoredTab
        tabs.select(restoredTab, false)
        rankingBack.isEnabled = restoredTab == R.id.menu_ranking

        bottomNavigationView.setOnItemSelectedListener { item ->
            onHomeTabItemSelected(item)
        }

    }

    /**
     * Returning false refuses the selection and the bar keeps its previous highlight. Reselecting
     * the requested tab only retries loading. Entering ranking records the origin and defaults the
     * board to 1 unless openRanking already chose one.
     */
    private fun onHomeTabItemSelected(item: MenuItem): Boolean {
        val tab = item.itemId
        if (!tabSlots.containsKey(tab) || supportFragmentManager.isStateSaved) {
            return false
        }
        if (requiresLogin(tab) && !TokenUtils.checkTokenAndPrompt(this)) {
            return false
        }
        if (tab == tabs.requested) {
            retryIfEmpty(tab)
            return true
        }
        if (tab == R.id.menu_ranking) {
            rankingOrigin = tabs.requested
            if (pendingRankingType == null) pendingRankingType = 1
        } else {
            pendingRankingType = null
        }
        rankingBack.isEnabled = tab == R.id.menu_ranking
        tabs.select(tab)
        return true
    }

    /**
     * Goes through selectedItemId so the listener handles the switch. It falls back to the
     * bookstore if the origin is invalid, is ranking itself, or now needs a login that is missing.
     */
    fun returnFromRanking() {
        bottomNavigationView.selectedItemId = rankingOrigin.takeIf {
            it in tabSlots && it != R.id.menu_ranking &&
                (!requiresLogin(it) || TokenUtils.hasToken(this))
        } ?: R.id.menu_bookstore
    }

    private fun requiresLogin(tab: Int): Boolean {
        return tab == R.id.menu_ranking || tab == R.id.menu_quanzi
    }

    /**
     * Called back by HomeTabMotion when a tab is entered. A fragment already in the container,
     * e.g. after recreation, is reused; otherwise a new one is created, with ranking receiving the
     * pending board.
     */
    private fun enterTab(tab: Int) {
        NetworkFallbackNotice.onHomeTabChanged(this, tab == R.id.menu_bookstore)

        val fm = supportFragmentManager
        if (fm.isStateSaved || fm.isDestroyed) return
        val targetTag = tabSlots.getValue(tab)
        val selected = fm.findFragmentById(targetTag)

        val target = selected ?: when (tab) {
            R.id.menu_bookstore -> BookStoreFragment()
            R.id.menu_ranking -> RankingFragment.newInstance(pendingRankingType ?: 1)
            R.id.menu_bookshelf -> BookshelfFragment()
            R.id.menu_quanzi -> QuanziFragment()
            else -> UserFragment()
        }
        if (fm.primaryNavigationFragment !== target) {
            // 目标页设为主导航并恢复到 RESUMED，原主页面退回 STARTED
            val tx = fm.beginTransaction().setReorderingAllowed(true)
            if (selected == null) tx.add(targetTag, target)
            fm.primaryNavigationFragment?.let {
                tx.setMaxLifecycle(it, Lifecycle.State.STARTED)
            }
            tx.setMaxLifecycle(target, Lifecycle.State.RESUMED)
                .setPrimaryNavigationFragment(target)
                .commitNow()
            retryIfEmpty(tab)
        }
        val ranking = target as? RankingFragment
        // The pending board is kept until a view exists, and cleared once it has been applied.
        if (ranking != null && ranking.view != null) {
            pendingRankingType?.let(ranking::openBoard)
            pendingRankingType = null
        }
    }

    /**
     * Posted so the retry runs after the current selection settles; retryTabIfEmpty drops it if
     * the user has moved to another tab meanwhile.
     */
    private fun retryIfEmpty(tab: Int) {
        bottomNavigationView.post { retryTabIfEmpty(tab) }
    }

    private fun retryTabIfEmpty(tab: Int) {
        if (tab != tabs.requested) return
        // Only fragments implementing AutoRetryableTab are retried; others are ignored.
        val current = supportFragmentManager.primaryNavigationFragment as? AutoRetryableTab ?: return
        current.retryIfIdleAndEmpty()
    }
    
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupSystemBars()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Fragment state is no longer saved at this point, so the tab switch in
        // showHomeIfRequested can commit.
        showHomeIfRequested()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so showHomeIfRequested reads the new extras.
        setIntent(intent)
        showHomeIfRequested()
    }
    
    override fun onResume() {
        setupVersionCheck()
        super.onResume()
        // If the token has gone while away, a login-only tab is swapped back to the bookstore.
        if (requiresLogin(tabs.requested) && !TokenUtils.hasToken(this)) {
            bottomNavigationView.selectedItemId = R.id.menu_bookstore
        }
        setupSystemBars()
        AutoSignInManager.signInIfNeeded(this, lifecycleScope)

        // The flag is set after the call; checkAppVersion's callback chains into the startup
        // announcement.
        if (!hasCheckedVersion) {
            checkAppVersion()
            hasCheckedVersion = true
        }
    }
    
    override fun onPause() {
        tabs.finish()
        super.onPause()
        // 清除版本检查状态
        clearVersionCheck()
    }

    /**
     * Press pattern example: presses at 10000 and 11500 ms are 1500 apart, under 2000, so the
     * screen exits. Presses at 10000 and 12500 ms only show the toast again and reset the timer.
     */
    override fun onBackPressed() {
        if (rankingBack.isEnabled) {
            returnFromRanking()
            return
        }
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastBackPressedTime < 2000) {
            super.onBackPressed()
        } else {
            lastBackPressedTime = currentTime
            ToastUtils.showToast(this, "再按一次退出软件")
        }
    }

    /**
     * The callback casts its activity argument back to MainActivity to continue with the
     * announcement.
     */
    private fun checkAppVersion() {
        AppUpdateChecks.checkAtStartup(this) { activity ->
            (activity as MainActivity).checkStartupAnnouncement()
        }
    }

    /**
     * The flag is set before the request, so a failed fetch is not repeated until
     * retryAfterNetworkRecovery resets it. The network call runs on IO and only showing the dialog
     * switches to Main.
     */
    private fun checkStartupAnnouncement() {
        if (hasCheckedStartupAnnouncement) {
            return
        }
        hasCheckedStartupAnnouncement = true
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.instance.getStartupAnnouncement()
                if (!response.isSuccessful) return@launch
                val body = response.body()
                if (body == null || body.code != 200) return@launch
                (body.data as? AppStartupAnnouncement)?.let { announcement ->
                    withContext(Dispatchers.Main) {
                        showStartupAnnouncementIfNeeded(announcement)
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    /**
     * An empty content string means nothing is shown. Comparing signatures lets a changed
     * announcement under the same dismiss key appear again. The action button is hidden unless the
     * URL is http or https.
     */
    private fun showStartupAnnouncementIfNeeded(announcement: AppStartupAnnouncement) {
        if (isActivityUnavailable()) return
        val content = SystemAnnouncementPresentation.content(announcement)
        if (content.isEmpty()) return
        val dismissKey = SystemAnnouncementPresentation.dismissKey(announcement)
        val signature = SystemAnnouncementPresentation.signature(announcement, content)
        if (!shouldShowStartupAnnouncement(dismissKey, signature)) return

        val actionUrl = announcement.actionUrl.orEmpty().trim()
        val hasValidActionUrl = isHttpUrl(actionUrl)
        val dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val dialogView = layoutInflater.inflate(
            R.layout.dialog_startup_announcement,
            null
        )
        dialogView.findViewById<TextView>(R.id.startupAnnouncementTitle).text =
            announcement.title.orEmpty().trim().ifEmpty { "站内公告" }
        dialogView.findViewById<TextView>(R.id.startupAnnouncementBody).apply {
            text = content
            movementMethod = ScrollingMovementMethod.getInstance()
        }
        dialogView.findViewById<MaterialButton>(R.id.btnStartupAnnouncementDismiss).setOnClickListener {
            markStartupAnnouncementDismissed(dismissKey, signature)
            dialog.dismiss()
        }
        dialogView.findViewById<MaterialButton>(R.id.btnStartupAnnouncementAction).apply {
            visibility = if (hasValidActionUrl) View.VISIBLE else View.GONE
            text = announcement.actionText.orEmpty().trim()
                .ifEmpty { "查看详情" }
            setOnClickListener { openBrowser(actionUrl) }
        }
        dialogView.findViewById<MaterialButton>(R.id.btnStartupAnnouncementClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(true)
        // Showing is deferred to a post and needs at least STARTED. The signature is recorded for
        // this process only when AnnouncementDialogUi.show reports success.
        window.decorView.post {
            if (!isActivityUnavailable() && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                val bodyView = dialogView.findViewById<TextView>(R.id.startupAnnouncementBody)
                if (AnnouncementDialogUi.show(this, dialog, dialogView, bodyView)) {
                    markStartupAnnouncementShownThisProcess(signature)
                }
            }
        }
    }

    private fun isHttpUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    /**
     * The per-process set is checked first; otherwise the announcement shows unless the stored
     * dismissed signature equals this one.
     */
    private fun shouldShowStartupAnnouncement(dismissKey: String, signature: String): Boolean {
        val shownThisProcess = shownAnnouncementSignatures.contains(signature)
        if (shownThisProcess) return false
        val dismissedSignature = getSharedPreferences(STARTUP_ANNOUNCEMENT_PREFS, MODE_PRIVATE)
            .getString(startupAnnouncementSignatureKey(dismissKey), null)
        return dismissedSignature != signature
    }

    /**
     * Stores the dismissed signature under dismissKey + "_signature" and removes the other two
     * keys for that announcement.
     */
    private fun markStartupAnnouncementDismissed(dismissKey: String, signature: String) {
        getSharedPreferences(STARTUP_ANNOUNCEMENT_PREFS, MODE_PRIVATE).edit()
            .putString(startupAnnouncementSignatureKey(dismissKey), signature)
            .remove(startupAnnouncementVersionKey(dismissKey))
            .remove(dismissKey)
            .apply()
    }

    private fun startupAnnouncementSignatureKey(dismissKey: String): String {
        return dismissKey + "_signature"
    }

    private fun startupAnnouncementVersionKey(dismissKey: String): String {
        return dismissKey + "_description"
    }

    private fun markStartupAnnouncementShownThisProcess(signature: String) {
        shownAnnouncementSignatures.add(signature)
    }


    /**
     * Fetches the download address, then ends the process on every outcome, including a network
     * exception.
     */
    private fun getAppDownloadUrl() {
        // 异步请求下载地址
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.versionService.checkVersion()
                withContext(Dispatchers.Main) {
                    handleDownloadResponse(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    ToastUtils.showToast(this@MainActivity, "获取下载地址失败: ${e.message}")
                    finishAffinity()
                    exitProcess(0)
                }
            }
        }
    }

    /**
     * exitProcess never returns, so an unsuccessful response does not fall through to the body
     * handling. On success the "appUrl" entry must be a non-empty string to open the browser.
     */
    private fun handleDownloadResponse(response: Response<BaseResponse<Map<String, Any>>>) {
        if (!response.isSuccessful) {
            ToastUtils.showToast(this, "网络请求失败")
            finishAffinity()
            exitProcess(0)
        }

        val body = response.body()
        if (body?.code == 200) {
            val downloadUrl = body.data?.get("appUrl") as? String
            if (!downloadUrl.isNullOrEmpty()) {
                openBrowser(downloadUrl)
                finishAffinity()
                exitProcess(0)
            } else {
                ToastUtils.showToast(this, "获取下载地址失败")
                finishAffinity()
                exitProcess(0)
            }
        } else {
            val errorMessage = body?.message ?: "获取下载地址失败"
            ToastUtils.showToast(this, errorMessage)
            finishAffinity()
            exitProcess(0)
        }
    }

    /**
     * Failures such as no app able to handle the URL are caught and reported with a toast instead
     * of crashing.
     */
    private fun openBrowser(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showToast(this, "打开浏览器失败")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NotificationPermissionHelper.REQUEST_CODE) {
            NotificationPermissionHelper.logPermissionResult(this, requestCode, grantResults)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the requested tab so onCreate can restore it, subject to the login check.
        outState.putInt("homeTab", tabs.requested)
        outState.putInt("rankingOrigin", rankingOrigin)
        super.onSaveInstanceState(outState)
    }

    internal fun isStartupHomeVisible(): Boolean =
        ::tabs.isInitialized && tabs.requested == R.id.menu_bookstore

    /**
     * Retries the current tab when it supports it, then clears the guard so the announcement fetch
     * runs again.
     */
    internal fun retryAfterNetworkRecovery() {
        (supportFragmentManager.primaryNavigationFragment as? AutoRetryableTab)?.retryAfterNetworkRecovery()
        hasCheckedStartupAnnouncement = false
        checkStartupAnnouncement()
    }

    companion object {
        private const val EXTRA_HOME_TAB = "com.melvidex.bilinovel.HOME_TAB"
        private const val EXTRA_OPEN_HOME = "com.melvidex.bilinovel.OPEN_HOME"

        private const val STARTUP_ANNOUNCEMENT_PREFS = "startup_announcement"

        // 本进程内已显示过的公告签名
        private val shownAnnouncementSignatures = linkedSetOf<String>()

        /**
         * CLEAR_TOP with SINGLE_TOP brings an existing instance to the front through onNewIntent
         * instead of stacking a new one; showHomeIfRequested then reads the extras.
         */
        fun createHomeIntent(context: Context, tab: Int = R.id.menu_bookstore): Intent {
            return Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_OPEN_HOME, true)
                putExtra(EXTRA_HOME_TAB, tab)
            }
        }
    }

}
