package com.melvidex.bilinovel.notification

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.gson.Gson
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.message.MessageCenterCacheStore
import com.melvidex.bilinovel.message.MessageUnreadCenter
import com.melvidex.bilinovel.utlis.DeviceHeaderUtils
import com.melvidex.bilinovel.utlis.TokenUtils

import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WS：`wss://{baseUrl}/notice`。
 * 连接/重连/同步在进程内单例维护。
 */
object NotificationSocketManager : DefaultLifecycleObserver, SharedPreferences.OnSharedPreferenceChangeListener {

    private const val PREF_USER = "user"
    private const val KEY_TOKEN = "token"
    private const val NORMAL_CLOSE = 1000

    private val gson = Gson()
    /**
     * Iteration works on a snapshot, so listeners may add or remove themselves during dispatch.
     * Adding the same listener twice is ignored.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    interface Listener {
        fun onAppNotification(notification: AppNotification) = Unit
        fun onUnreadChanged(unread: Int) = Unit
    }

    /**
     * A read timeout of 0 disables it for the long-lived socket. Pings every 25 s let a dead
     * connection surface as a failure.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .pingInterval(25L, TimeUnit.SECONDS)
        .build()

    private var webSocket: WebSocket? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null

    /** true 表示通知列表缓存可能不完整（同步结果被截断） */
    @Volatile
    var notificationsNeedSync: Boolean = false
        private set

    private var reconnectAttempt = 0
    private var connectedToken: String? = null
    private var connecting = false
    private var started = false
    private var hasConnectedOnce = false

    /** 若本次 onOpen 发生在已连接过之后，即断线后自动重连 */
    @Volatile
    private var lastOpenWasReconnect = false

    private var networkCallbackRegistered = false

    /**
     * `baseUrl` 为 `https` 时用 `wss`，路径在 baseUrl 的路径后拼接 `/notice`。
     */
    private fun buildNoticeUrl(): String {
        val u = Uri.parse(RetrofitClient.baseUrl())
        val scheme = if (u.scheme == "https") "wss" else "ws"
        val basePath = (u.encodedPath ?: "").trim('/')
        val path = when {
            basePath.isBlank() -> "/notice"
            else -> "/$basePath/notice"
        }
        return u.buildUpon()
            .scheme(scheme)
            .encodedPath(path)
            .clearQuery()
            .build()
            .toString()
    }

    private fun notifyListeners(n: AppNotification) {
        // Listener dispatch is posted to the main thread, since WebSocket callbacks arrive on
        // OkHttp threads.
        mainHandler.post { listeners.forEach { it.onAppNotification(n) } }
    }

    private fun notifyUnread(n: Int) {
        mainHandler.post { listeners.forEach { it.onUnreadChanged(n) } }
    }

    private fun invalidateFeedCache(n: AppNotification) {
        // The content's topicId wins over the top-level one. Null or non-positive ids leave the
        // feed cache untouched.
        val id = n.content()?.topicId ?: n.topicId ?: return
        if (id <= 0L) return
        when {
            n.isCircleNotice -> CommunityFeedCacheStore.invalidateCircleTopic(id)
            n.isBookReviewNotice -> CommunityFeedCacheStore.invalidateBookReviewTopic(id)
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * 注册登录态监听并尝试连接。
     */
    fun start(context: Context) {
        // start runs once. appContext and prefs must be set before registerNetworkCallback and
        // connectIfPossible, which both return early when they are null.
        if (started) return
        appContext = context.applicationContext
        prefs = appContext?.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE)
        prefs?.registerOnSharedPreferenceChangeListener(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        started = true
        NotificationDebugLog.d("NotificationSocketManager.start")
        registerNetworkCallback()
        connectIfPossible(force = false)
    }

    /**
     * force=true bypasses the in-progress skip, but not the same-token skip.
     */
    fun connectNow(context: Context) {
        start(context)
        connectIfPossible(force = true)
    }

    /**
     * 登出等场景重置会话级标记，避免下一拨登录仍被当成「重连」。
     */
    private fun resetSessionState() {
        closeSocket()
        reconnectAttempt = 0
        hasConnectedOnce = false
        lastOpenWasReconnect = false
    }

    private fun closeSocket() {
        mainHandler.removeCallbacksAndMessages(null)
        // Code 1000 is the value onClosed treats as intentional, and such closes get no reconnect
        // scheduled.
        webSocket?.close(NORMAL_CLOSE, "client reconnect")
        webSocket = null
        connecting = false
        connectedToken = null
    }

    private fun getToken(): String? = prefs?.getString(KEY_TOKEN, null)

    private fun connectIfPossible(force: Boolean) {
        val ctx = appContext ?: return
        val token = getToken()
        // Having no token also resets session flags, so the next login's first open is not counted
        // as a reconnect.
        if (token.isNullOrBlank()) {
            NotificationDebugLog.d("notice connect skipped | no token")
            resetSessionState()
            return
        }

        // With the same token already connecting or connected, even force=true is skipped, so a
        // token re-save or network callback never opens a second socket for the same session.
        if (connectedToken == token && (connecting || webSocket != null)) {
            NotificationDebugLog.d("notice connect skipped | same token connecting/connected force=$force")
            return
        }
        // Without force, any in-progress attempt blocks a new one, even one opened for a different
        // token.
        if (!force && (connecting || (webSocket != null && connectedToken == token))) {
            NotificationDebugLog.d("notice connect skipped | already connected/connecting force=$force")
            return
        }

        // Closing first drops any queued reconnect callbacks and the previous socket, so at most
        // one socket is tracked in webSocket.
        closeSocket()
        connecting = true
        connectedToken = token
        val url = buildNoticeUrl()
        NotificationDebugLog.d("notice connecting | url=$url")
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", DeviceHeaderUtils.userAgent())
            .addHeader("Authorization", token)
            .addHeader("App-Version-Name", DeviceHeaderUtils.appVersionName())
            .header("X-App-Distribution", DeviceHeaderUtils.appDistribution())
            .addHeader("X-Device-Model", DeviceHeaderUtils.deviceModel())
            .addHeader("X-OS-Version", DeviceHeaderUtils.osVersion())
            .build()
        webSocket = client.newWebSocket(request, NoticeWebSocketListener(ctx.applicationContext, token))
    }

    class NoticeWebSocketListener(
        private val context: Context,
        private val token: String
    ) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Read hasConnectedOnce before setting it, so the first open after start or logout
            // reports false and every later open reports true.
            lastOpenWasReconnect = hasConnectedOnce
            hasConnectedOnce = true
            mainHandler.post {
                connecting = false
                reconnectAttempt = 0
            }
            // Sent here, before any frame of this socket moves the cursor, on the socket just opened.
            requestSync(webSocket)
            NotificationDebugLog.d("notice ws onOpen | code=${response.code} wasReconnect=$lastOpenWasReconnect")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            NotificationDebugLog.d("notice ws onMessage | preview=${text.take(240).replace('\n', ' ')}")
            val event = runCatching { gson.fromJson(text, NoticeSocketEvent::class.java) }
                .onFailure { NotificationDebugLog.e("notice ws parse failed", it) }
                .getOrNull()
            if (event == null) {
                NotificationDebugLog.w("notice ws event=null after parse")
                return
            }
            NotificationDebugLog.d("notice ws parsed | type=${event.type} hasData=${event.data != null}")
            when (event.type) {
                "notice_connected" -> {
                    val unread = event.unreadCount()
                    notifyUnread(unread)
                    MessageUnreadCenter.setNoticeUnread(unread)
                    MessageUnreadSummaryCoordinator.reportInteractionUnread(
                        context = context,
                        interactionUnread = unread,
                        reconnectedAfterDrop = lastOpenWasReconnect
                    )
                    NotificationDebugLog.d("notice ws notice_connected | unread=$unread")
                }
                "notice_unread" -> {
                    val unread = event.unreadCount()
                    notifyUnread(unread)
                    MessageUnreadCenter.setNoticeUnread(unread)
                    NotificationDebugLog.d("notice ws notice_unread | unread=$unread")
                }
                "notice_sync_done" -> {
                    // A missing or non-primitive "truncated" field counts as false. The flag is
                    // only ever set here and cleared by markNotificationsSynced.
                    val truncated = event.data?.asJsonObject?.get("truncated")
                        ?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
                    if (truncated) {
                        notificationsNeedSync = true
                    }
                    NotificationDebugLog.d("notice ws notice_sync_done | truncated=$truncated")
                }
                "notification" -> {
                    val n = event.notification(gson) ?: run {
                        NotificationDebugLog.w("notice ws notification but data=null")
                        return
                    }
                    // Replayed items update the cache and listeners but raise no system
                    // notification. A missing replay field counts as not replayed.
                    val replay = event.replay == true
                    NotificationDebugLog.d("notice ws notification notifyId=${n.notifyId} replay=$replay")
                    prependNotificationCache(context, n)
                    invalidateFeedCache(n)
                    if (!replay) {
                        SystemNotificationHelper.show(context, n)
                    }
                    notifyListeners(n)
                }
                else -> NotificationDebugLog.d("notice ws ignored | type=${event.type}")
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // 无响应的常见网络中断只记警告，其余情况连同堆栈记错误
            if (response == null && isExpectedNetworkInterruption(t)) {
                NotificationDebugLog.w("notice ws 网络中断，等待自动重连 | ${t.javaClass.simpleName}: ${t.message}")
            } else {
                NotificationDebugLog.e("notice ws onFailure | http=${response?.code} msg=${t.message}", t)
            }
            // Clear the shared field only if it still points at this socket. A newer socket made
            // after closeSocket must not be nulled by a stale listener.
            mainHandler.post {
                connecting = false
                if (NotificationSocketManager.webSocket == webSocket) {
                    NotificationSocketManager.webSocket = null
                }
                scheduleReconnect(token)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            NotificationDebugLog.w("notice ws onClosed | code=$code reason=$reason")
            mainHandler.post {
                connecting = false
                if (NotificationSocketManager.webSocket == webSocket) {
                    NotificationSocketManager.webSocket = null
                }
                // Only a 1000 close skips reconnecting. Any other code retries with backoff.
                if (code != NORMAL_CLOSE) {
                    scheduleReconnect(token)
                }
            }
        }
    }

    internal fun prependNotificationCache(context: Context, n: AppNotification) {
        val uid = TokenUtils.getLoggedInUid(context) ?: return
        val store = MessageCenterCacheStore.getInstance(context)
        val old = store.getNotifications(uid).orEmpty()
        // Replace an entry only when notifyId is positive. Entries with a null or 0 id are never
        // treated as duplicates.
        val deduped = old.filterNot { (n.notifyId ?: 0L) > 0L && it.notifyId == n.notifyId }
        // The newest entry goes first and the list keeps at most 50, e.g. 50 cached plus 1 new
        // drops the oldest.
        val merged = (listOf(n) + deduped).take(MessageCenterCacheStore.MAX_NOTIFICATIONS)
        // The unread count rises by 1 only for isRead == 0 when it does not replace a cached
        // unread entry, on top of the stored count.
        val replacedUnread = old.any { (n.notifyId ?: 0L) > 0L && it.notifyId == n.notifyId && it.isRead == 0 }
        val unread = store.getNotificationUnread(uid) + if (n.isRead == 0 && !replacedUnread) 1 else 0
        store.saveNotifications(uid, merged, unread)
        store.advanceNoticeCursor(uid, n.notifyId)
    }

    private fun requestSync(socket: WebSocket) {
        val ctx = appContext ?: return
        val uid = TokenUtils.getLoggedInUid(ctx) ?: return
        val cursor = MessageCenterCacheStore.getInstance(ctx).getNoticeCursor(uid)
        // A negative cursor means there is no sync point, so no sync request is sent.
        if (cursor < 0L) return
        val msg = mapOf("type" to "sync", "since" to cursor)
        socket.send(gson.toJson(msg))
        NotificationDebugLog.d("notice ws -> sync since=$cursor")
    }

    private fun scheduleReconnect(token: String) {
        // If the stored token changed since this socket was opened, the old session is not
        // revived. A token change starts its own connection.
        if (getToken() != token) return
        val exp = minOf(reconnectAttempt, 5)
        // Backoff doubles per attempt from 1 s and caps at 30 s: attempts 0..4 wait 1, 2, 4, 8, 16
        // s, and attempt 5 or later would be 32 s, clamped to 30 s. Capping the exponent at 5
        // keeps the shift small however high reconnectAttempt grows.
        val delayMs = minOf(1000L * (1 shl exp), 30_000L)
        reconnectAttempt++
        mainHandler.postDelayed({ reconnectIfTokenMatches(token) }, delayMs)
    }

    @JvmStatic
    fun reconnectIfTokenMatches(token: String) {
        if (getToken() == token) {
            connectIfPossible(force = true)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        // 网络断开后由 ConnectivityManager 回调看门；App 同进程仍存活时此处可补一次连接检查
        connectIfPossible(force = false)
    }

    /**
     * 网络恢复（onAvailable）时请求新连接。
     */
    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        val ctx = appContext ?: return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            cm.registerNetworkCallback(
                req,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        mainHandler.post {
                            // Only acts when no socket exists. Backoff restarts from 1 s when the
                            // network returns.
                            if (webSocket == null && !getToken().isNullOrBlank()) {
                                reconnectAttempt = 0
                                NotificationDebugLog.d("notice network available -> reconnect now")
                                connectIfPossible(force = true)
                            }
                        }
                    }
                }
            )
        }.onSuccess {
            // The flag is set only on success. A failed registration is logged and not retried,
            // because start runs once.
            networkCallbackRegistered = true
        }.onFailure {
            NotificationDebugLog.w("notice network callback register failed | ${it.message}")
        }
    }

    /**
     * 正常断链时常见的 IOException 子类。
     */
    private fun isExpectedNetworkInterruption(t: Throwable): Boolean =
        t is SocketException ||
            t is SocketTimeoutException ||
            t is UnknownHostException ||
            t is ConnectException ||
            t is EOFException ||
            t is SSLException

    fun markNotificationsSynced() {
        notificationsNeedSync = false
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key != KEY_TOKEN) return
        val token = getToken()
        if (token.isNullOrBlank()) {
            closeSocket()
            resetSessionState()
            return
        }
        // A new token restarts backoff and forces a connect, which closes any socket for the old
        // token.
        reconnectAttempt = 0
        connectIfPossible(force = true)
    }
}
