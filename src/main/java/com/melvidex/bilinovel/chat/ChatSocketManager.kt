/*
 * Keeps one OkHttp WebSocket for private chat open while a token is stored, and fans its frames
 * out to the registered listeners and the local stores. start registers the preference and
 * process-lifecycle hooks; those hooks, connectNow, reconnectForToken and the backoff timer all
 * lead into connectIfPossible, which tears down any old socket before opening a new one. Socket
 * callbacks arrive on OkHttp's thread: their state updates and all listener calls are posted to
 * the main looper, while incoming messages are written to the local stores directly on the socket
 * thread. Callbacks from a socket that is no longer the current one are ignored.
 */
package com.melvidex.bilinovel.chat

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.Gson
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.message.MessageCenterCacheStore
import com.melvidex.bilinovel.message.MessageUnreadCenter
import com.melvidex.bilinovel.utlis.DeviceHeaderUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WS：`wss://{baseUrl}/chat`，私信的实时收发。
 * Connects while `user.token` exists, like NotificationSocketManager: on start, on a token change,
 * when the app comes to the foreground, and with backoff (1, 2, 4 … 30 s) after a drop; a close
 * with 1000 is not retried. Frames are [ChatSocketEvent]: the client sends
 * `{"type":"send","clientMessageId","toid","content"(,"quoteMessageId")}`; the server answers
 * `chat_ack` (data = the stored PrivateMessage) or `chat_error` (data = ChatError), and pushes
 * `chat_message` to the recipient. Listeners are called on the main thread.
 */
object ChatSocketManager : DefaultLifecycleObserver, SharedPreferences.OnSharedPreferenceChangeListener {

    private const val PREF_USER = "user"
    private const val KEY_TOKEN = "token"
    private const val NORMAL_CLOSE = 1000

    interface Listener {
        fun onChatMessage(message: PrivateMessage) = Unit
        fun onChatAck(message: PrivateMessage, clientMessageId: String?) = Unit
        fun onChatError(message: String, clientMessageId: String?) = Unit
    }

    private val gson = Gson()
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * readTimeout 0 turns off the read timeout, so an idle socket waiting for pushes is not
     * dropped; the 25 s ping keeps the connection alive and lets OkHttp detect a dead peer, which
     * then ends in onFailure.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .pingInterval(25L, TimeUnit.SECONDS)
        .build()

    /** The peer whose conversation is on screen; its messages do not count as unread. */
    @Volatile
    var activePeerId: Long? = null

    /**
     * Set once by start; while appContext is null, connectIfPossible returns at once, so calls
     * made before start do nothing.
     */
    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private var webSocket: WebSocket? = null
    /**
     * Token that the current or pending socket was opened with; it tells a repeated request apart
     * from a token change.
     */
    private var connectedToken: String? = null
    /**
     * True only between onOpen and the next close or failure; sendPrivateMessage refuses to send
     * while it is false.
     */
    @Volatile
    private var open = false
    private var connecting = false
    private var started = false
    /**
     * Step of the backoff in scheduleReconnect; it is reset on open, on a token change and on
     * logout.
     */
    private var reconnectAttempt = 0

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * A second call returns at once, so the hooks are registered only once and later calls do not
     * try to connect; connectNow adds a forced connect.
     */
    fun start(context: Context) {
        if (started) return
        appContext = context.applicationContext
        prefs = appContext?.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE)
        prefs?.registerOnSharedPreferenceChangeListener(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        started = true
        connectIfPossible(force = false)
    }

    fun connectNow(context: Context) {
        start(context)
        connectIfPossible(force = true)
    }

    /** Reconnects only while [token] is still the stored one; an old session is not revived. */
    @JvmStatic
    fun reconnectForToken(token: String) {
        // The delayed retry passes the token of the dropped socket; if the user logged out or
        // switched accounts in the meantime, the retry is skipped.
        if (getToken() == token) {
            connectIfPossible(force = true)
        }
    }

    /**
     * Sends over the open socket and returns the clientMessageId that the ack or error will carry,
     * or null when the socket is not open (nothing was sent).
     */
    fun sendPrivateMessage(peerId: Long, content: String, quoteMessageId: Long? = null): String? {
        // A socket object already exists while connecting, so open is checked too: frames are only
        // sent after onOpen.
        val socket = webSocket ?: return null
        if (!open) return null
        val clientMessageId = UUID.randomUUID().toString()
        val frame = linkedMapOf<String, Any>(
            "type" to "send",
            "clientMessageId" to clientMessageId,
            "toid" to peerId,
            "content" to content,
        )
        // A non-positive quote id is treated as no quote and left out of the frame.
        if (quoteMessageId != null && quoteMessageId > 0L) frame["quoteMessageId"] = quoteMessageId
        // OkHttp returns false when it cannot enqueue the frame, for example when the socket is
        // closing or has failed; the caller then gets null, as if nothing was sent.
        return if (socket.send(gson.toJson(frame))) clientMessageId else null
    }

    /** `baseUrl` 为 `https` 时用 `wss`，路径在 baseUrl 的路径后拼接 `/chat`。 */
    private fun buildChatUrl(): String {
        // Example: a base URL with scheme https and path /api/ gives scheme wss and path
        // /api/chat; an empty path gives /chat; host and port are kept and any query is dropped.
        val u = Uri.parse(RetrofitClient.baseUrl())
        val scheme = if (u.scheme == "https") "wss" else "ws"
        val basePath = (u.encodedPath ?: "").trim('/')
        val path = if (basePath.isBlank()) "/chat" else "/$basePath/chat"
        return u.buildUpon().scheme(scheme).encodedPath(path).clearQuery().build().toString()
    }

    private fun getToken(): String? = prefs?.getString(KEY_TOKEN, null)

    private fun closeSocket() {
        // Also cancels a pending backoff retry and anything else still queued on mainHandler, so a
        // scheduled reconnect cannot open a second socket.
        mainHandler.removeCallbacksAndMessages(null)
        // The old listener's onClosed later finds that webSocket no longer points at its socket
        // and does nothing, so this close never triggers a retry.
        webSocket?.close(NORMAL_CLOSE, "client reconnect")
        webSocket = null
        open = false
        connecting = false
        connectedToken = null
    }

    private fun connectIfPossible(force: Boolean) {
        val ctx = appContext ?: return
        val token = getToken()
        // No token means logged out: the socket is torn down and the next backoff starts again at
        // 1 s.
        if (token.isNullOrBlank()) {
            closeSocket()
            reconnectAttempt = 0
            return
        }
        // With the same token and a socket already open or opening there is nothing to do, even
        // when forced, so a late backoff retry after onStart has already reconnected does nothing.
        if (connectedToken == token && (connecting || webSocket != null)) return
        // Without force, a connect still in progress for an older token is left alone; forced
        // callers replace it.
        if (!force && connecting) return
        closeSocket()
        connecting = true
        connectedToken = token
        val request = Request.Builder()
            .url(buildChatUrl())
            .header("User-Agent", DeviceHeaderUtils.userAgent())
            .addHeader("Authorization", token)
            .addHeader("App-Version-Name", DeviceHeaderUtils.appVersionName())
            .header("X-App-Distribution", DeviceHeaderUtils.appDistribution())
            .addHeader("X-Device-Model", DeviceHeaderUtils.deviceModel())
            .addHeader("X-OS-Version", DeviceHeaderUtils.osVersion())
            .build()
        // The listener keeps the token it was opened with, so its retries can be dropped once the
        // stored token changes.
        webSocket = client.newWebSocket(request, ChatWebSocketListener(ctx, token))
    }

    private class ChatWebSocketListener(
        private val context: Context,
        private val token: String,
    ) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            mainHandler.post {
                // Ignores callbacks from a socket that closeSocket has already replaced or
                // dropped.
                if (ChatSocketManager.webSocket != webSocket) return@post
                open = true
                connecting = false
                reconnectAttempt = 0
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that Gson cannot parse, and frames of unknown type, are dropped without
            // notice.
            val event = runCatching { gson.fromJson(text, ChatSocketEvent::class.java) }.getOrNull() ?: return
            when (event.type) {
                "chat_connected" -> {
                    val data = event.data?.takeIf { it.isJsonObject }?.asJsonObject
                    // Accepts the count under either key; runCatching swallows a value that cannot
                    // be read as an integer.
                    val unread = (data?.get("unreadCount") ?: data?.get("unread"))
                    if (unread != null) runCatching { MessageUnreadCenter.setChatUnread(unread.asInt) }
                }
                "chat_message" -> {
                    val message = event.message(gson) ?: return
                    // Replayed messages (replay == true) are saved without counting as unread.
                    // store runs here on the socket thread, before the listeners hear of the
                    // message.
                    store(message, incoming = event.replay != true)
                    mainHandler.post { listeners.forEach { it.onChatMessage(message) } }
                }
                "chat_ack" -> {
                    val message = event.message(gson) ?: return
                    store(message, incoming = false)
                    // The clientMessageId lets the sender match this ack to the send call that
                    // returned it.
                    mainHandler.post { listeners.forEach { it.onChatAck(message, event.clientMessageId) } }
                }
                "chat_error" -> {
                    // Falls back to a fixed text when the error is missing or its message is
                    // blank.
                    val error = event.error(gson)?.message?.takeIf { it.isNotBlank() } ?: "私信发送失败"
                    mainHandler.post { listeners.forEach { it.onChatError(error, event.clientMessageId) } }
                }
            }
        }

        /**
         * Keeps the message in private_chat.db and the conversation row of the message centre up
         * to date; a message from a peer whose chat is not on screen counts as unread.
         */
        private fun store(message: PrivateMessage, incoming: Boolean) {
            // Without a logged-in uid nothing is stored.
            val myUid = TokenUtils.getLoggedInUid(context) ?: return
            PrivateMessageLocalStore.getInstance(context).saveMessage(myUid, message)
            // When no peer can be derived, the message is still saved but the conversation list is
            // left untouched.
            val peerId = message.peerId(myUid) ?: return
            // Example: the peer sends while another conversation is on screen, so the message is
            // unread; my own echoed messages, acks, replays and messages in the open conversation
            // are not.
            val unread = incoming && message.fromId == peerId && activePeerId != peerId
            val cache = MessageCenterCacheStore.getInstance(context)
            val conversations = cache.getConversations(myUid).orEmpty()
            val old = conversations.firstOrNull { it.peerId == peerId }
            // Name and avatars fall back to the stored row when the message lacks them; the old
            // unread count is kept and grows by one for an unread message.
            val row = PrivateConversation(
                peerId = peerId,
                peerName = message.peerName(myUid) ?: old?.peerName,
                peerAvatar = message.peerAvatar(myUid) ?: old?.peerAvatar,
                peerAvatarUrl = message.peerAvatarUrl(myUid) ?: old?.peerAvatarUrl,
                lastMessageId = message.messageId,
                lastFromId = message.fromId,
                lastFromName = message.fromName,
                lastContent = message.content,
                lastPostdate = message.postDate,
                unreadCount = (old?.unreadCount ?: 0) + if (unread) 1 else 0,
            )
            // The whole list is rewritten, with this peer's row moved to the front and its old row
            // removed.
            cache.saveConversations(myUid, listOf(row) + conversations.filterNot { it.peerId == peerId })
            message.messageId?.let { cache.seedChatCursor(myUid, it) }
            if (unread) MessageUnreadCenter.incrementChat()
        }

        /**
         * A network, handshake or ping failure schedules a retry for this socket's token, unless
         * the socket is already stale.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            mainHandler.post {
                if (ChatSocketManager.webSocket != webSocket) return@post
                ChatSocketManager.webSocket = null
                open = false
                connecting = false
                scheduleReconnect(token)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainHandler.post {
                if (ChatSocketManager.webSocket != webSocket) return@post
                ChatSocketManager.webSocket = null
                open = false
                connecting = false
                // A close with code 1000 is final; any other code leads to a retry.
                if (code != NORMAL_CLOSE) scheduleReconnect(token)
            }
        }
    }

    private fun scheduleReconnect(token: String) {
        // A retry is planned only while the stored token is still the one this socket used.
        if (getToken() != token) return
        // The delay doubles with each attempt: 1, 2, 4, 8, 16 s, then 32 s is capped to 30 s; the
        // shift is capped at 5, so later attempts stay at 30 s.
        val delayMs = minOf(1000L * (1 shl minOf(reconnectAttempt, 5)), 30_000L)
        reconnectAttempt++
        mainHandler.postDelayed({ reconnectForToken(token) }, delayMs)
    }

    /**
     * Coming to the foreground reconnects if the socket is gone; an open or opening socket with
     * the same token is kept.
     */
    override fun onStart(owner: LifecycleOwner) {
        connectIfPossible(force = false)
    }

    /**
     * Any change of the token resets the backoff and reconnects at once; a removed token closes
     * the socket instead.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key != KEY_TOKEN) return
        reconnectAttempt = 0
        connectIfPossible(force = true)
    }
}
