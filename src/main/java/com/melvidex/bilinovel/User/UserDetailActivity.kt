package com.melvidex.bilinovel.User

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.UserLevelUi
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.loadUserAvatar
import com.melvidex.bilinovel.utlis.setupVersionCheck

/**
 * Another user's public profile (user/detail): avatar, name, honor, signature and intro, with a
 * private-chat entry. The name and avatar passed by the caller show until the detail loads.
 */
class UserDetailActivity : AppCompatActivity() {

    private var userId = 0L
    private var userName: String? = null
    private var avatar: Int? = null
    private var avatarUrl: String? = null
    private lateinit var network: NetworkRequestUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyOpaqueSystemBars(
            ContextCompat.getColor(this, R.color.app_background),
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this)
        )
        setContentView(R.layout.activity_user_detail)
        userId = intent.getLongExtra(EXTRA_USER_ID, 0L)
        userName = intent.getStringExtra(EXTRA_USER_NAME)
        avatar = intent.getIntExtra(EXTRA_AVATAR, 0).takeIf { intent.hasExtra(EXTRA_AVATAR) }
        avatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL)
        network = NetworkRequestUtil(lifecycleScope, this)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        if (userId <= 0L) {
            ToastUtils.showToast(this, "用户信息暂不可用")
            finish()
            return
        }
        bindHeader(userName, null, avatar, avatarUrl)
        findViewById<TextView>(R.id.btnPrivateChat).apply {
            // Nobody chats with himself, so the entry is hidden on one's own profile.
            visibility = if (TokenUtils.getLoggedInUid(context) == userId) View.GONE else View.VISIBLE
            setOnClickListener {
                if (!TokenUtils.checkTokenAndPrompt(this@UserDetailActivity)) return@setOnClickListener
                startActivity(
                    ChatConversationActivity.createIntent(
                        this@UserDetailActivity, userId, userName, avatar, avatarUrl
                    )
                )
            }
        }
        loadDetail()
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
    }

    override fun onPause() {
        super.onPause()
        clearVersionCheck()
    }

    private fun loadDetail() {
        showLoading(true)
        network.getUserDetail(
            userId,
            { user -> onUserDetailLoaded(user) },
            { error -> onUserDetailError(error) }
        )
    }

    private fun onUserDetailLoaded(user: UserEntity) {
        if (isFinishing || isDestroyed) return
        showLoading(false)
        userName = user.name?.takeIf { it.isNotBlank() } ?: user.uname ?: userName
        avatar = user.avatar ?: avatar
        avatarUrl = user.avatarUrl ?: avatarUrl
        bindHeader(userName, user, avatar, avatarUrl)
        findViewById<TextView>(R.id.tvUserIntro).text = listOfNotNull(
            user.sign?.trim()?.takeIf { it.isNotEmpty() },
            user.intro?.trim()?.takeIf { it.isNotEmpty() }
        ).joinToString("\n\n").ifEmpty { "这个人很懒，什么都没有写" }
    }

    private fun onUserDetailError(error: Throwable) {
        if (isFinishing || isDestroyed) return
        showLoading(false)
        findViewById<TextView>(R.id.tvUserIntro).text = "资料加载失败，请稍后重试"
        ToastUtils.showToast(this, error.message ?: "获取用户信息失败")
    }

    private fun bindHeader(name: String?, user: UserEntity?, avatar: Int?, avatarUrl: String?) {
        UserLevelUi.bindNameWithLevel(
            findViewById(R.id.tvProfileName),
            findViewById(R.id.tvUserHonorBadge),
            name,
            user?.level
        )
        findViewById<TextView>(R.id.tvLevelBadge).apply {
            val label = user?.let { ProfileHonorTier.levelLabel(it.experience, it.level) }
            text = label.orEmpty()
            visibility = if (label.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.tvUserSubtitle).text = "UID $userId"
        findViewById<ImageView>(R.id.ivUserAvatar).loadUserAvatar(userId, avatar, avatarUrl)
    }

    private fun showLoading(loading: Boolean) {
        findViewById<View>(R.id.userDetailLoading).visibility = if (loading) View.VISIBLE else View.GONE
    }

    companion object {
        private const val EXTRA_USER_ID = "userId"
        private const val EXTRA_USER_NAME = "userName"
        private const val EXTRA_AVATAR = "avatar"
        private const val EXTRA_AVATAR_URL = "avatarUrl"

        fun createIntent(
            context: Context,
            userId: Long,
            name: String? = null,
            avatar: Int? = null,
            avatarUrl: String? = null
        ): Intent = Intent(context, UserDetailActivity::class.java).apply {
            putExtra(EXTRA_USER_ID, userId)
            name?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_USER_NAME, it) }
            avatar?.let { putExtra(EXTRA_AVATAR, it) }
            avatarUrl?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_AVATAR_URL, it) }
        }

    }
}
