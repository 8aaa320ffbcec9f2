/*
 * Shows the user tab, with a header for name, level, counters and avatar and a menu of account
 * pages. It switches between a loading layout, a content layout and a guest layout, depending on
 * the stored token and on how the profile request ends. Fetches go through refreshUserInfo, which
 * allows one request at a time and one per five minutes unless forced. setupUserInfo writes the
 * result into the views and into flags that onResume, retryIfIdleAndEmpty and onDestroyView also
 * reset. Changing the avatar chains permission, gallery, image preparation on IO, a square crop
 * activity configured with uCrop extras and a multipart upload, with temp files deleted whenever
 * the chain stops.
 */
package com.melvidex.bilinovel.User

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.melvidex.bilinovel.LoginActivity
import com.melvidex.bilinovel.MainFragmentPager.AutoRetryableTab
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.author.AuthorAccess
import com.melvidex.bilinovel.author.AuthorZoneActivity
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.message.MessageUnreadCenter
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.evictUserAvatarCache
import com.melvidex.bilinovel.utlis.loadUserAvatar
import com.melvidex.bilinovel.view.HomeNavigationAvatar
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.util.concurrent.CancellationException

/**
 * The layout is inflated through the Fragment constructor argument, so onViewCreated only wires
 * views. AutoRetryableTab lets the host pager call retryIfIdleAndEmpty.
 */
class UserFragment : Fragment(R.layout.fragment_user), AutoRetryableTab {

    /**
     * Uid of the profile currently rendered, set from a successful response and cleared on logout.
     * The avatar flow compares it with the token's uid, so only the profile on screen can have its
     * avatar changed.
     */
    var currentUserId: Long? = null
    /**
     * True once a profile response has been rendered into the current view. It decides whether
     * refreshUserInfo must fetch and whether an error replaces the header or leaves it alone.
     */
    private var hasUserInfoData = false
    /**
     * Set before each request and cleared in every callback branch, so a second call made while a
     * request is pending returns early.
     */
    private var isUserInfoRequestInFlight = false

    /**
     * 5 × 60 × 1000 = 300,000 ms, the minimum age of the last fetch before a non-forced refresh
     * goes to the network again.
     */
    private val userInfoRefreshIntervalMs = 5 * 60 * 1000L
    private lateinit var network: NetworkRequestUtil
    /**
     * Allows one automatic retry per streak of failures. A successful load or logout clears it, so
     * a persistent error cannot loop through onError forever.
     */
    private var hasIdleEmptyRetry = false
    /**
     * Temp file produced by AvatarImagePreparation. It is set inside the IO block so cleanup can
     * find it even when later steps stop the flow.
     */
    private var preparedAvatar: File? = null
    /**
     * Output file handed to the crop activity; clearAvatarFiles deletes it along with the prepared
     * source.
     */
    private var croppedAvatar: File? = null
    /**
     * True while the preparation coroutine runs; a second image picked during that time is
     * ignored.
     */
    private var avatarPreparing = false
    /**
     * Uid captured when the avatar flow starts. canContinueAvatarFlow requires it to still match
     * both the token uid and currentUserId at every later step.
     */
    private var avatarFlowOwnerId: Long? = null
    /**
     * tryBegin is checked before an upload starts and end is called in its finally block, so a
     * second crop result arriving meanwhile only shows a wait message.
     */
    private val avatarSubmitGuard = SubmitThrottle.Guard()
    /**
     * Badge of the "messages" row from the latest setupMenu. It is null before the menu is built
     * and after onDestroyView, and updateMessageBadge does nothing while it is null.
     */
    private var messageBadgeView: TextView? = null
    /**
     * Last count shown; setupMenu re-applies it because rebuilt rows start without a badge value.
     */
    private var lastMessageBadgeCount = 0
    /** 社区内容编辑版本号；变化时进入页面会强制刷新用户信息 */
    private var seenContentRevision: Long = CommunityFeedCacheStore.contentEditRevision
    /**
     * Zero makes the next non-forced refresh pass the interval test, since now − 0 always exceeds
     * five minutes.
     */
    private var lastUserInfoRefreshTimeMs = 0L
    /**
     * Read only by applyScrollGuard. It is true between showLoadingState and the next content or
     * guest state.
     */
    private var isUserLoading = false
    /**
     * Group id from the local cache or the last profile; visibleMenuItems uses it to decide
     * whether the author row appears.
     */
    private var cachedGroupId: Int? = null
    /**
     * Registered in onResume and removed in onPause. While logged out it shows zero whatever the
     * unread center reports, and it stores the value so a later menu rebuild keeps the badge.
     */
    private val unreadObserver = MessageUnreadCenter.Observer { unreadCount ->
        if (!isAdded) return@Observer
        val visibleCount = if (TokenUtils.isLogin(requireContext())) unreadCount else 0
        lastMessageBadgeCount = visibleCount
        updateMessageBadge(visibleCount)
    }
    /**
     * Retrofit service created on first use, which happens only for avatar uploads.
     */
    private val avatarApiService: BookApiService by lazy {
        RetrofitClient.getInstance().create(BookApiService::class.java)
    }
    /**
     * Receives the picked image Uri in the result Intent's data from AvatarGalleryActivity. A
     * cancel or a missing Uri simply ends the flow, since no temp file exists yet.
     */
    private val avatarGalleryLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val sourceUri = result.data?.data
            if (sourceUri != null) startAvatarCrop(sourceUri)
        }
    }

    /**
     * The system content picker; its Uri enters the same crop path, and a null Uri means the
     * picker was dismissed.
     */
    private val playAvatarPickerLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) startAvatarCrop(uri)
    }

    /**
     * The returned grant map is ignored: access is re-read from AvatarGalleryAccess after the
     * dialog. The flow is dropped if the account or profile changed while the dialog was open.
     */
    private val avatarGalleryPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) {
        val context = context ?: return@registerForActivityResult
        if (!canContinueAvatarFlow(context)) return@registerForActivityResult
        if (AvatarGalleryAccess.hasAccess(context)) {
            openAvatarGallery()
        } else {
            com.melvidex.bilinovel.utlis.ToastUtils.showToast(context, "需要相册访问权限才能选择头像")
        }
    }
    /**
     * Handles the crop activity's result: an output Uri is uploaded, and every other outcome ends
     * the flow with its temp files deleted.
     */
    private val cropAvatarLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Reads the same uCrop output-Uri extra key that launchAvatarCrop set on the request.
            val resultUri = result.data?.getParcelableExtra<Uri>("com.yalantis.ucrop.OutputUri")
            if (resultUri != null) {
                uploadCroppedAvatar(resultUri)
            } else {
                // A success without an output Uri leaves nothing to upload, so cleanup happens
                // here. On the upload path, uploadCroppedAvatar's finally block deletes the files.
                clearAvatarFiles()
                context?.let {
                    com.melvidex.bilinovel.utlis.ToastUtils.showToast(it, "裁剪失败，请重新选择图片")
                }
            }
        } else if (result.resultCode == 96) {
            // uCrop 的裁剪失败结果码
            context?.let {
                com.melvidex.bilinovel.utlis.ToastUtils.showToast(it, "裁剪失败，请重新选择 JPG、PNG 或 WebP 图片")
            }
        }
        // Any non-OK result, including a user cancel, also deletes the prepared and cropped files.
        if (result.resultCode != Activity.RESULT_OK) {
            clearAvatarFiles()
        }
    }

    /**
     * Rows whose pageType is listed here open LoginActivity for guests; every other row opens even
     * without login.
     */
    private val loginRequiredPages = setOf(
        "profile",
        "messages",
        "reviews",
        "posts",
        "chapter_comments"
    )

    /**
     * List order is display order. onMenuItemClick dispatches first on the title text, so a title
     * changed here must also change in that method's branch. Rows with a pageType not matched by
     * title open UserMenuPageActivity, and the "author" row is filtered out by visibleMenuItems
     * unless the group allows it.
     */
    private val menuItems = listOf(
        UserMenuItem(R.drawable.geren, "个人中心", "资料、等级与账户概览", "profile"),
        UserMenuItem(R.drawable.ic_ad_free, "免广告", "观看广告，查看剩余免广告时间"),
        UserMenuItem(R.drawable.xiaoxi, "消息中心", "私聊和通知消息", "messages"),
        UserMenuItem(R.drawable.shuping, "我的书评", "管理发布过的评价", "reviews"),
        UserMenuItem(R.drawable.quanzi, "我的帖子", "查看发布过的帖子", "posts"),
        UserMenuItem(R.drawable.shuping, "我的章评", "管理章评及回复", "chapter_comments"),
        UserMenuItem(R.drawable.bangzhu, "帮助中心", "常见问题和阅读指南", "help"),
        UserMenuItem(R.drawable.ic_user_submission_guide, "投稿指南", "原创、同人与翻译作品投稿说明"),
        UserMenuItem(R.drawable.fankui, "问题反馈", "提交建议与异常反馈", "feedback"),
        UserMenuItem(R.drawable.zuozhe, "作者专区", "修改作品与章节管理", "author"),
        UserMenuItem(R.drawable.ic_user_settings, "系统设置", "阅读偏好和账号退出")
    )

    /**
     * Starts in the loading state, then either shows the guest layout at once when no token is
     * stored, or builds the logged-in menu and defers the first fetch.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the lifecycleScope and recreated with each view; setupUserInfo needs it, so it
        // must be set before any refresh.
        network = NetworkRequestUtil(lifecycleScope, requireContext())
        // Inset handling runs before the state methods, so both setting buttons are placed
        // correctly in whichever layout becomes visible.
        adjustSettingButtonInset(view)
        setupSystemSettingEntry(view)
        setupLoadingScrollGuard(view)
        showLoadingState(view)

        val sp = requireContext().getSharedPreferences("user", Context.MODE_PRIVATE)
        val token = sp.getString("token", null)
        if (token.isNullOrEmpty()) {
            showNotLoginState(view)
            return
        }

        // The cached group id lets the author row appear before the profile request returns.
        cachedGroupId = AuthorAccess.getCachedGroupId(requireContext())
        showLoggedInState(view)
        // Runs after the current message. If onResume has already started or finished a fetch, the
        // flag check skips it, and the view comparison skips it if this view was destroyed
        // meanwhile.
        view.post {
            if (!isAdded || view != getView()) return@post
            if (hasUserInfoData || isUserInfoRequestInFlight) return@post
            refreshUserInfo(false)
        }
    }

    /**
     * Header values stay in their layout defaults here; setupUserInfo fills them when the response
     * arrives.
     */
    private fun showLoggedInState(view: View) {
        setupSystemSettingEntry(view)
        setupMenu(view)
        showLoadingState(view)
    }

    /** 拉取用户资料；已有数据且未超过刷新间隔时跳过 */
    fun refreshUserInfo(forceRefresh: Boolean = false) {
        val sp = requireContext().getSharedPreferences("user", Context.MODE_PRIVATE)
        val token = sp.getString("token", null)
        // Results are written into the view, so without one nothing is fetched.
        val view = view ?: return

        // A missing token shows the guest layout, which also clears the stored login state and
        // tells the user why.
        if (token.isNullOrEmpty()) {
            showNotLoginState(view, "登录状态已失效，请重新登录")
            return
        }

        if (isUserInfoRequestInFlight) return

        val now = System.currentTimeMillis()
        // Example: with data loaded two minutes ago and forceRefresh false, now − last is 120,000
        // < 300,000, so nothing happens; after six minutes it is 360,000 and a fetch starts.
        val shouldFetch = forceRefresh
            || !hasUserInfoData
            || now - lastUserInfoRefreshTimeMs >= userInfoRefreshIntervalMs
        if (!shouldFetch) return
        // A refresh over a profile already shown keeps the current header visible, and on error
        // keeps its values. Only a first load switches to the loading layout and rebuilds the
        // menu.
        val hadDataBeforeRefresh = hasUserInfoData

        isUserInfoRequestInFlight = true
        // Recorded at the start; a success overwrites it with the completion time, and a failed
        // first load resets it to zero.
        lastUserInfoRefreshTimeMs = now
        if (!hadDataBeforeRefresh) {
            showLoadingState(view)
            setupMenu(view)
            setupSystemSettingEntry(view)
        }
        val userPrefs = view.context.getSharedPreferences("user", Context.MODE_PRIVATE)
        setupUserInfo(view, userPrefs, hadDataBeforeRefresh, forceRefresh)
    }

    /**
     * Called by the host pager and by onError. Trace: a first load fails, onError clears the
     * in-flight flag, hasUserInfoData and hasIdleEmptyRetry are both false, so one retry runs. If
     * it also fails, hasIdleEmptyRetry is true and this returns.
     */
    override fun retryIfIdleAndEmpty() {
        if (!isAdded || hasUserInfoData || isUserInfoRequestInFlight || hasIdleEmptyRetry) return
        if (!TokenUtils.isLogin(requireContext())) return
        hasIdleEmptyRetry = true
        // Clearing the timestamp makes the interval test pass even though forceRefresh stays
        // false.
        lastUserInfoRefreshTimeMs = 0L
        refreshUserInfo(forceRefresh = false)
    }

    /**
     * Rebuilds every row from scratch, so the author row follows cachedGroupId as it is at call
     * time. The old badge reference is dropped because its row view is discarded.
     */
    private fun setupMenu(view: View) {
        val menuContainer = view.findViewById<LinearLayout>(R.id.menuContainer)
        menuContainer.removeAllViews()
        messageBadgeView = null

        val visibleItems = visibleMenuItems()
        visibleItems.forEachIndexed { index, item ->
            val menuView = layoutInflater.inflate(R.layout.item_user_menu, menuContainer, false)
            menuView.findViewById<ImageView>(R.id.menuIcon).setImageResource(item.iconRes)
            menuView.findViewById<TextView>(R.id.menuTitle).text = item.title
            val badge = menuView.findViewById<TextView>(R.id.menuBadge)
            // Only the messages row keeps its badge; all other badges are hidden permanently.
            if (item.pageType == "messages") {
                messageBadgeView = badge
            } else {
                badge.visibility = View.GONE
            }
            menuView.setOnClickListener {
                onMenuItemClick(item)
            }
            menuContainer.addView(menuView)

            // Dividers go between rows only: ten visible rows get nine dividers.
            if (index != visibleItems.lastIndex) {
                // Each divider is 1 dp tall with a 50 dp left inset; at density 3.0 that is 3 px
                // tall with a 150 px margin.
                val density = resources.displayMetrics.density
                val dividerView = View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (1 * density).toInt()
                    ).apply {
                        leftMargin = (50 * density).toInt()
                    }
                    setBackgroundColor(resources.getColor(R.color.app_divider, requireContext().theme))
                }
                menuContainer.addView(dividerView)
            }
        }
        // Re-applies the last unread count to the new badge view.
        updateMessageBadge(lastMessageBadgeCount)
    }

    /**
     * Doubles as logout handling. It clears the persisted login through TokenUtils and resets all
     * in-memory profile, avatar and retry state, then shows the guest header and menu. It runs
     * both when no token was found and on unauthorized responses.
     */
    private fun showNotLoginState(view: View, hintMessage: String? = null) {
        val contentLayout = view.findViewById<View>(R.id.contentLayout)
        val loadingLayout = view.findViewById<View>(R.id.userLoadingLayout)
        val staticMenuContainer = view.findViewById<View>(R.id.menuStaticContainer)

        TokenUtils.clearLoginState(requireContext())
        currentUserId = null
        avatarFlowOwnerId = null
        clearAvatarFiles()
        cachedGroupId = null
        hasUserInfoData = false
        isUserInfoRequestInFlight = false
        hasIdleEmptyRetry = false
        lastUserInfoRefreshTimeMs = 0L
        lastMessageBadgeCount = 0
        // The toast appears only when a caller passes a reason; the initial no-token path shows
        // none.
        if (hintMessage != null) {
            com.melvidex.bilinovel.utlis.ToastUtils.showToast(requireContext(), hintMessage)
        }
        isUserLoading = false
        loadingLayout.visibility = View.GONE
        contentLayout.visibility = View.VISIBLE
        staticMenuContainer.visibility = View.VISIBLE

        bindGuestHeader(view)
        setupMenu(view)
        setupSystemSettingEntry(view)
        setupProfileHeaderClick(view, isGuest = true)
        updateMessageBadge(0)
        applyScrollGuard(view)
    }

    /**
     * The static menu stays visible while loading; applyScrollGuard then blocks scrolling because
     * isUserLoading is true.
     */
    private fun showLoadingState(view: View) {
        isUserLoading = true
        val contentLayout = view.findViewById<View>(R.id.contentLayout)
        val loadingLayout = view.findViewById<View>(R.id.userLoadingLayout)
        val staticMenuContainer = view.findViewById<View>(R.id.menuStaticContainer)
        loadingLayout.visibility = View.VISIBLE
        contentLayout.visibility = View.GONE
        staticMenuContainer.visibility = View.VISIBLE
        applyScrollGuard(view)
    }

    /**
     * Also restores the level label and hides the hint that bindGuestHeader changed. It rebinds
     * the header click to open the profile page instead of login.
     */
    private fun showContentState(view: View) {
        isUserLoading = false
        val contentLayout = view.findViewById<View>(R.id.contentLayout)
        val loadingLayout = view.findViewById<View>(R.id.userLoadingLayout)
        val staticMenuContainer = view.findViewById<View>(R.id.menuStaticContainer)
        loadingLayout.visibility = View.GONE
        contentLayout.visibility = View.VISIBLE
        staticMenuContainer.visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.level)?.visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.tvProfileHint)?.visibility = View.GONE
        setupSystemSettingEntry(view)
        setupProfileHeaderClick(view, isGuest = false)
        applyScrollGuard(view)
    }

    /**
     * Fills guest placeholders. The avatar tap goes to TokenUtils' login prompt until a successful
     * load replaces this listener with the avatar flow, and the three counters are reset to "0".
     */
    private fun bindGuestHeader(view: View) {
        view.findViewById<TextView>(R.id.userName)?.text = "立即登录"
        view.findViewById<TextView>(R.id.level)?.visibility = View.GONE
        view.findViewById<TextView>(R.id.tvProfileHint)?.apply {
            text = "登录后查看积分、书评与消息"
            visibility = View.VISIBLE
        }
        view.findViewById<ImageView>(R.id.userImage)?.apply {
            setImageResource(R.drawable.noauthor)
            isEnabled = true
            setOnClickListener {
                TokenUtils.checkTokenAndPrompt(context)
            }
        }
        listOf(R.id.tvScore, R.id.egold, R.id.votes).forEach { id ->
            view.findViewById<TextView>(id)?.text = "0"
        }
    }

    /**
     * Replaces any earlier listener, so the most recent state call decides where a header tap
     * leads.
     */
    private fun setupProfileHeaderClick(view: View, isGuest: Boolean) {
        view.findViewById<View>(R.id.userProfileHeader)?.setOnClickListener {
            if (isGuest) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            } else {
                startActivity(
                    UserMenuPageActivity.createIntent(requireContext(), "profile")
                )
            }
        }
    }

    /**
     * Reuses the content layout so the menu stays usable. The error text goes into the name field
     * and each counter shows "-".
     */
    private fun showUserInfoErrorState(view: View, message: String) {
        showContentState(view)
        view.findViewById<TextView>(R.id.userName)?.text = message
        view.findViewById<TextView>(R.id.level)?.text = "稍后重试"
        listOf(R.id.tvScore, R.id.egold, R.id.votes).forEach { id ->
            view.findViewById<TextView>(id)?.text = "-"
        }
    }

    /**
     * The token is captured when the request starts. On success it must still equal the stored
     * token, so a response for a session that logged out or switched accounts meanwhile is
     * dropped. Views are looked up once, and every callback writes into this captured view.
     */
    private fun setupUserInfo(
        view: View,
        sp: SharedPreferences,
        hadDataBeforeRefresh: Boolean,
        forceRefresh: Boolean
    ) {
        val token = sp.getString("token", null)

        val tvScore = view.findViewById<TextView>(R.id.tvScore)
        val tvEgold = view.findViewById<TextView>(R.id.egold)
        val tvVotes = view.findViewById<TextView>(R.id.votes)
        val level = view.findViewById<TextView>(R.id.level)
        val userImage = view.findViewById<ImageView>(R.id.userImage)

        network.getUserInfo(
            forceRefresh = forceRefresh,
            onSuccess = { user ->
                if (!isAdded || view != this@UserFragment.view) {
                    isUserInfoRequestInFlight = false
                    return@getUserInfo
                }
                if (token.isNullOrBlank() || token != sp.getString("token", null)) {
                    isUserInfoRequestInFlight = false
                    return@getUserInfo
                }
                isUserInfoRequestInFlight = false
                hasUserInfoData = true
                hasIdleEmptyRetry = false
                showContentState(view)

                user.uid?.let {
                    // The uid is stored only when the -1 default shows none exists yet; an
                    // existing stored uid is never overwritten here.
                    if (sp.getInt("uid", -1) == -1) {
                        sp.edit().putInt("uid", it.toInt()).apply()
                    }
                }

                cachedGroupId = user.groupid?.toInt()
                AuthorAccess.cacheGroupId(requireContext(), cachedGroupId)
                setupMenu(view)

                view.findViewById<TextView>(R.id.userName)?.text = user.name ?: user.uname ?: ""
                currentUserId = user.uid?.toLong()
                HomeNavigationAvatar.update(
                    requireContext(),
                    currentUserId,
                    user.avatar,
                    user.avatarUrl
                )
                userImage?.loadUserAvatar(
                    userId = user.uid?.toLong(),
                    avatar = user.avatar,
                    avatarUrl = user.avatarUrl
                )
                userImage?.setOnClickListener {
                    requestAvatarGalleryAccess()
                }
                tvScore?.text = user.score?.toString() ?: "0"
                tvEgold?.text = user.egold?.toString() ?: "0"
                tvVotes?.text = user.votes ?: "0"
                val levelLabel = ProfileHonorTier.levelLabel(user.experience, user.level)
                level?.text = levelLabel ?: "未知"
                lastUserInfoRefreshTimeMs = System.currentTimeMillis()
            },
            onError = {
                com.melvidex.bilinovel.utlis.ToastUtils.showToast(
                    requireContext(),
                    "获取用户信息失败"
                )
                isUserInfoRequestInFlight = false
                if (hadDataBeforeRefresh) return@getUserInfo
                lastUserInfoRefreshTimeMs = 0L
                showUserInfoErrorState(view, "资料加载失败，请稍后重试")
                retryIfIdleAndEmpty()
            },
            onUnauthorized = {
                isUserInfoRequestInFlight = false
                hasUserInfoData = false
                hasIdleEmptyRetry = false
                lastUserInfoRefreshTimeMs = 0L
                showNotLoginState(view, "登录状态已失效，请重新登录")
            }
        )
    }

    /**
     * Count ≤ 0 hides the badge; 1–99 show the number; 100 or more show "99+".
     */
    private fun updateMessageBadge(count: Int) {
        val badge = messageBadgeView ?: return
        if (count <= 0) {
            badge.visibility = View.GONE
            return
        }
        badge.visibility = View.VISIBLE
        badge.text = if (count > 99) "99+" else count.toString()
    }

    /**
     * Both setting buttons, one in the content layout and one in the loading layout, are pushed
     * below the status bar. The margin is recomputed from a 12 dp base on each dispatch, so
     * repeated dispatches never accumulate: at density 2.75 with an 80 px inset, 33 + 80 = 113 px.
     * The insets are returned unconsumed.
     */
    private fun adjustSettingButtonInset(view: View) {
        val settingButtons = listOf<ImageView>(
            view.findViewById(R.id.btnSettingTop),
            view.findViewById(R.id.btnSettingTopLoading)
        )
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val topMargin = (12 * resources.displayMetrics.density).toInt()
            settingButtons.forEach { button ->
                val params = button.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = topMargin + topInset
                button.layoutParams = params
            }
            insets
        }
        // Requests an initial dispatch so the margins are set before any inset change occurs.
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Both buttons open the same settings screen; each call replaces their listeners.
     */
    private fun setupSystemSettingEntry(view: View) {
        val openSystemSettings = {
            startActivity(Intent(requireContext(), SystemSettingActivity::class.java))
        }
        listOf(R.id.btnSettingTop, R.id.btnSettingTopLoading).forEach { id ->
            view.findViewById<ImageView>(id)?.setOnClickListener { openSystemSettings() }
        }
    }

    /**
     * Applies the guard once at creation; each state method calls applyScrollGuard again after
     * changing isUserLoading.
     */
    private fun setupLoadingScrollGuard(view: View) {
        applyScrollGuard(view)
    }

    /** 加载中禁止主页面滚动 */
    private fun applyScrollGuard(view: View) {
        val scroll = view.findViewById<NestedScrollView>(R.id.userMainScroll) ?: return
        when {
            // A touch listener that returns true consumes every event, so the scroll view cannot
            // move; null restores normal scrolling.
            isUserLoading -> scroll.setOnTouchListener { _, _ -> true }
            else -> scroll.setOnTouchListener(null)
        }
    }


    /**
     * The login gate is checked first and only for pages in loginRequiredPages; dispatch then goes
     * by title before falling back to pageType.
     */
    private fun onMenuItemClick(item: UserMenuItem) {
        if (!TokenUtils.isLogin(requireContext()) && item.pageType in loginRequiredPages) {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            return
        }
        when (item.title) {
            "免广告" -> {
                startActivity(Intent(requireContext(), AdFreeActivity::class.java))
            }
            "个人中心" -> {
                startActivity(UserMenuPageActivity.createIntent(requireContext(), "profile"))
            }
            "作者专区" -> {
                // When AuthorAccess refuses, nothing opens.
                if (!AuthorAccess.checkAuthorZoneAccess(requireContext())) return
                startActivity(AuthorZoneActivity.createIntent(requireContext()))
            }
            "帮助中心" -> {
                startActivity(Intent(requireContext(), HelpCenterActivity::class.java))
            }
            "投稿指南" -> {
                SubmissionGuide.open(requireContext())
            }
            "系统设置" -> {
                startActivity(Intent(requireContext(), SystemSettingActivity::class.java))
            }
            "问题反馈" -> {
                startActivity(Intent(requireContext(), FeedbackActivity::class.java))
            }
            else -> {
                // Rows reaching here with a pageType (messages, reviews, posts, chapter comments)
                // open UserMenuPageActivity with that type.
                if (item.pageType != null) {
                    startActivity(UserMenuPageActivity.createIntent(requireContext(), item.pageType))
                } else {
                    com.melvidex.bilinovel.utlis.ToastUtils.showToast(requireContext(), "功能努力开发中，敬请期待")
                }
            }
        }
    }

    /**
     * Only the "author" row is conditional; every other row is always shown.
     */
    private fun visibleMenuItems(): List<UserMenuItem> = menuItems.filter { item ->
        when (item.pageType) {
            "author" -> AuthorAccess.isColumnWriter(cachedGroupId)
            else -> true
        }
    }

    /**
     * Starts the avatar flow only when a user is logged in and the rendered profile belongs to the
     * token's uid. Otherwise it prompts login or asks the user to wait for the profile. It records
     * the owner, then opens the gallery directly or requests the permissions first.
     */
    private fun requestAvatarGalleryAccess() {
        val context = context ?: return
        if (!TokenUtils.checkTokenAndPrompt(context)) return

        val tokenUid = TokenUtils.getLoggedInUid(context)
        if (tokenUid == null || tokenUid != currentUserId) {
            com.melvidex.bilinovel.utlis.ToastUtils.showToast(context, "资料加载中，请稍候")
            return
        }

        avatarFlowOwnerId = tokenUid
        if (AvatarGalleryAccess.hasAccess(context)) {
            openAvatarGallery()
        } else {
            avatarGalleryPermissionLauncher.launch(AvatarGalleryAccess.requiredPermissions())
        }
    }

    /**
     * All three must agree. A null owner means no flow started or logout reset it. If another
     * account logs in while the gallery is open, the token uid no longer matches the owner and the
     * flow stops.
     */
    private fun canContinueAvatarFlow(context: Context): Boolean {
        val ownerId = avatarFlowOwnerId ?: return false
        return TokenUtils.isLogin(context) &&
            ownerId == TokenUtils.getLoggedInUid(context) &&
            ownerId == currentUserId
    }

    private fun openAvatarGallery() {
        val context = context ?: return
        if (!canContinueAvatarFlow(context)) return

        avatarGalleryLauncher.launch(
            Intent(context, AvatarGalleryActivity::class.java)
        )
    }

    /**
     * Runs one preparation at a time. Leftover files from an earlier attempt are deleted before
     * preparing, and the owner is checked again after the IO step because the account or fragment
     * can change during it. Cancellation deletes files and is rethrown so coroutine cancellation
     * still propagates; any other failure shows its message, or a default, as a toast.
     */
    private fun startAvatarCrop(sourceUri: Uri) {
        val context = context ?: return
        if (!canContinueAvatarFlow(context)) {
            clearAvatarFiles()
            return
        }
        if (avatarPreparing) return
        avatarPreparing = true
        com.melvidex.bilinovel.utlis.ToastUtils.showToast(context, "正在准备头像…")
        lifecycleScope.launch {
            try {
                clearAvatarFiles()
                val file = withContext(Dispatchers.IO) {
                    AvatarImagePreparation.prepare(context, sourceUri).also {
                        preparedAvatar = it
                    }
                }
                if (!isAdded || view == null || !canContinueAvatarFlow(context)) {
                    clearAvatarFiles()
                    return@launch
                }
                // The crop activity reads the prepared image through a file Uri.
                launchAvatarCrop(context, Uri.fromFile(file))
            } catch (error: CancellationException) {
                clearAvatarFiles()
                throw error
            } catch (error: Exception) {
                clearAvatarFiles()
                com.melvidex.bilinovel.utlis.ToastUtils.showToast(
                    context,
                    error.message ?: "图片读取失败，请重新选择"
                )
            } finally {
                // Reset on every exit path, so a failure never blocks later picks.
                avatarPreparing = false
            }
        }
    }

    /**
     * The crop output file is created in the cache dir and remembered for cleanup. The crop is
     * 1:1, capped at 512 px per side, saved as JPEG at quality 90, with bottom controls hidden.
     * Stroke widths scale with density: at 3.0 the frame is 6 px and the grid 3 px, and at 0.75
     * the grid still gets 1 px through maxOf.
     */
    private fun launchAvatarCrop(context: Context, sourceUri: Uri) {
        val outputFile = File.createTempFile("avatar_crop_", ".jpg", context.cacheDir)
        croppedAvatar = outputFile
        val destinationUri = Uri.fromFile(outputFile)
        val density = resources.displayMetrics.density
        val options = Bundle().apply {
            putString(
                "com.yalantis.ucrop.CompressionFormatName",
                Bitmap.CompressFormat.JPEG.name
            )
            putInt("com.yalantis.ucrop.CompressionQuality", 90)

            // 唯一区分裁剪矩阵：圆形掩码位于方形画布之中。
            putBoolean("com.yalantis.ucrop.CircleDimmedLayer", true)
            putInt("com.yalantis.ucrop.DimmedLayerColor", Color.argb(180, 0, 0, 0))
            putBoolean("com.yalantis.ucrop.ShowCropFrame", true)
            putInt("com.yalantis.ucrop.CropFrameColor", Color.WHITE)
            putInt("com.yalantis.ucrop.CropFrameStrokeWidth", (2 * density).toInt())
            putBoolean("com.yalantis.ucrop.ShowCropGrid", true)
            // Two rows and two columns of grid lines over the crop area.
            putInt("com.yalantis.ucrop.CropGridRowCount", 2)
            putInt("com.yalantis.ucrop.CropGridColumnCount", 2)
            putInt("com.yalantis.ucrop.CropGridColor", Color.argb(150, 255, 255, 255))
            putInt("com.yalantis.ucrop.CropGridStrokeWidth", maxOf(1, density.toInt()))

            putBoolean("com.yalantis.ucrop.HideBottomControls", true)
            putString("com.yalantis.ucrop.UcropToolbarTitleText", "裁剪头像")
            putInt(
                "com.yalantis.ucrop.ToolbarColor",
                androidx.core.content.ContextCompat.getColor(
                    context,
                    R.color.circle_background
                )
            )
            putInt(
                "com.yalantis.ucrop.StatusBarColor",
                androidx.core.content.ContextCompat.getColor(
                    context,
                    R.color.circle_background
                )
            )
            putInt(
                "com.yalantis.ucrop.UcropColorControlsWidgetActive",
                androidx.core.content.ContextCompat.getColor(
                    context,
                    R.color.orange_500
                )
            )
        }
        // The request carries uCrop's extra keys but targets AvatarCropActivity through setClass.
        // Options are merged last with putAll, so for a key present in both bundles the options
        // value would win.
        val intent = Intent().apply {
            putExtras(Bundle().apply {
                putParcelable("com.yalantis.ucrop.InputUri", sourceUri)
                putParcelable("com.yalantis.ucrop.OutputUri", destinationUri)
                putFloat("com.yalantis.ucrop.AspectRatioX", 1f)
                putFloat("com.yalantis.ucrop.AspectRatioY", 1f)
                putInt("com.yalantis.ucrop.MaxSizeX", MAX_AVATAR_RESULT_PX)
                putInt("com.yalantis.ucrop.MaxSizeY", MAX_AVATAR_RESULT_PX)
                putAll(options)
            })
            setClass(context, AvatarCropActivity::class.java)
        }
        cropAvatarLauncher.launch(intent)
    }

    /**
     * Checks the owner again, then takes the submit guard and disables the avatar view while
     * uploading. The cropped content is copied into a fresh temp file on IO and sent as the
     * multipart field "avatar" named avatar.jpg with type image/jpeg.
     */
    private fun uploadCroppedAvatar(uploadUri: Uri) {
        val context = context ?: return
        if (!canContinueAvatarFlow(context)) {
            clearAvatarFiles()
            return
        }
        if (!avatarSubmitGuard.tryBegin()) {
            com.melvidex.bilinovel.utlis.ToastUtils.showToast(context, "头像正在保存，请稍候")
            return
        }
        view?.findViewById<ImageView>(R.id.userImage)?.isEnabled = false
        com.melvidex.bilinovel.utlis.ToastUtils.showToast(context, "正在保存头像...")
        lifecycleScope.launch {
            var uploadFile: File? = null
            try {
                val response = withContext(Dispatchers.IO) {
                    val file = File.createTempFile("avatar_upload_", ".jpg", context.cacheDir)
                    uploadFile = file
                    // When openInputStream yields null, an IOException is thrown, caught below and
                    // shown as a failure toast.
                    context.contentResolver.openInputStream(uploadUri)?.use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    } ?: throw IOException("无法读取裁剪后的图片")
                    val part = MultipartBody.Part.createFormData(
                        "avatar", "avatar.jpg",
                        file.asRequestBody("image/jpeg".toMediaType())
                    )
                    avatarApiService.uploadAvatar(part)
                }
                // Success requires both an HTTP success status and a body code of 200. The image
                // caches and views are updated only when a positive avatar id comes back.
                if (response.isSuccessful && response.body()?.code == 200) {
                    val resultData = response.body()?.data
                    val avatar = resultData?.avatar
                    if (avatar != null && avatar > 0) {
                        // Evicts the old cached image for this user and avatar before reloading,
                        // so the new picture is fetched rather than served from cache.
                        evictUserAvatarCache(
                            context,
                            currentUserId,
                            avatar
                        )
                        HomeNavigationAvatar.update(
                            context,
                            currentUserId,
                            avatar,
                            resultData?.avatarUrl
                        )
                        view?.findViewById<ImageView>(R.id.userImage)?.loadUserAvatar(
                            userId = currentUserId,
                            avatar = avatar,
                            avatarUrl = resultData?.avatarUrl
                        )
                    }
                    com.melvidex.bilinovel.utlis.ToastUtils.showToast(context, "头像修改成功")
                    // A forced refresh reloads the whole profile from the server; it is skipped
                    // when the view is gone.
                    if (isAdded && view != null) {
                        lastUserInfoRefreshTimeMs = 0L
                        refreshUserInfo(forceRefresh = true)
                    }
                } else {
                    // Uses the server's message when the body has one, otherwise a default.
                    val msg = response.body()?.message ?: "头像修改失败"
                    com.melvidex.bilinovel.utlis.ToastUtils.showToast(context, msg)
                }
            } catch (error: CancellationException) {
                // Rethrown so scope cancellation is not reported as a failed upload.
                throw error
            } catch (error: Exception) {
                com.melvidex.bilinovel.utlis.ToastUtils.showToast(context, "头像修改失败：${error.message}")
            } finally {
                // Runs on every outcome: the upload copy and the crop files are deleted, the guard
                // released and the avatar view re-enabled.
                uploadFile?.delete()
                clearAvatarFiles()
                avatarSubmitGuard.end()
                view?.findViewById<ImageView>(R.id.userImage)?.isEnabled = true
            }
        }
    }

    /**
     * Deletes each file and then forgets it; with nothing stored, a call does nothing.
     */
    private fun clearAvatarFiles() {
        preparedAvatar?.delete()
        croppedAvatar?.delete()
        preparedAvatar = null
        croppedAvatar = null
    }

    /**
     * The observer is registered before the token check, so the badge listens in guest mode too,
     * where it always shows zero. With no token the guest layout is shown. Otherwise a fetch is
     * forced only when the community edit revision moved since the last visit; if not,
     * refreshUserInfo's five-minute rule decides.
     */
    override fun onResume() {
        super.onResume()
        MessageUnreadCenter.addObserver(unreadObserver)
        val context = requireContext()
        val sp = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val token = sp.getString("token", null)
        val view = view ?: return

        if (token.isNullOrEmpty()) {
            showNotLoginState(view)
            lastUserInfoRefreshTimeMs = 0L
            hasIdleEmptyRetry = false
            return
        }

        val contentEditRevision = CommunityFeedCacheStore.contentEditRevision
        val contentChanged = contentEditRevision != seenContentRevision
        refreshUserInfo(forceRefresh = contentChanged)
        // Recorded after the call, even when the fetch was skipped because a request was already
        // in flight.
        seenContentRevision = contentEditRevision
    }

    /**
     * Mirrors onResume, so unread updates reach only a resumed fragment.
     */
    override fun onPause() {
        MessageUnreadCenter.removeObserver(unreadObserver)
        super.onPause()
    }

    /**
     * Clears the load flags so the next view performs a fresh load, and drops the badge because
     * its view is gone. Callbacks still pending for the old view are discarded by the view check
     * in setupUserInfo.
     */
    override fun onDestroyView() {
        hasUserInfoData = false
        isUserInfoRequestInFlight = false
        hasIdleEmptyRetry = false
        messageBadgeView = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Upper bound for both the width and the height of the cropped avatar.
         */
        private const val MAX_AVATAR_RESULT_PX = 512
    }

}
