/*
 * Shows a one-to-one private chat with a single peer. It checks the launch extras and the login,
 * shows the locally cached messages, then fetches history from the server, saves it into the local
 * store and shows the store's merged result. Live messages, send acks and send errors arrive
 * through the socket listener, which is registered only between onResume and onPause; each one is
 * saved locally and appended. allMessages holds the whole conversation, while the adapter shows
 * only the tail starting at displayStartIndex, paged back 20 at a time as the user scrolls up.
 * Side state covers a quoted reply, a block toggle, a message action popup, and throttled
 * mark-read requests that also clear this peer's cached unread count.
 */
package com.melvidex.bilinovel.User

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.chat.ChatMessageAdapter
import com.melvidex.bilinovel.chat.ChatSocketManager
import com.melvidex.bilinovel.chat.PrivateMessage
import com.melvidex.bilinovel.chat.PrivateMessageLocalStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.PrivateMessageApiService
import com.melvidex.bilinovel.message.MessageCenterCacheStore
import com.melvidex.bilinovel.message.MessageUnreadCenter
import com.melvidex.bilinovel.utlis.ChatComposerDrawerController
import com.melvidex.bilinovel.utlis.ForumEmojiRenderer
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.loadUserAvatar
import com.melvidex.bilinovel.utlis.setupVersionCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedHashMap
import kotlin.math.max

/**
 * The activity adds itself as a socket listener in onResume and removes itself in onPause, so
 * realtime callbacks reach it only while it is in the foreground.
 */
class ChatConversationActivity : AppCompatActivity(), ChatSocketManager.Listener {

    private lateinit var apiService: PrivateMessageApiService
    private lateinit var messageRecycler: RecyclerView
    private lateinit var tvEmptyHint: TextView
    private lateinit var inputPanel: View
    private lateinit var inputMessage: EditText
    private lateinit var btnSend: TextView
    private lateinit var chatComposerController: ChatComposerDrawerController
    private lateinit var quotePreviewLayout: LinearLayout
    private lateinit var tvQuotePreviewSender: TextView
    private lateinit var tvQuotePreviewContent: TextView
    private lateinit var btnCancelQuote: TextView
    private lateinit var messageAdapter: ChatMessageAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var tvChatBlock: TextView
    /**
     * Read from the intent, where 0 means missing and makes onCreate finish; several methods
     * re-check it as a guard.
     */
    private var peerId: Long = 0
    private var peerName: String? = null
    /**
     * Stays null when the intent has no avatar extra, so the avatar loader can tell absence apart
     * from a real 0.
     */
    private var peerAvatar: Int? = null
    private var peerAvatarUrl: String? = null
    private var myUid: Long = 0
    private var isPeerBlocked = false
    /**
     * While a block or unblock request is pending, updateBlockState ignores server values so the
     * user's pending choice is not overwritten.
     */
    private var isBlockRequestInFlight = false
    /**
     * True from the moment older items are prepended until the posted scroll restore runs; this
     * blocks a second prepend from the scroll listener.
     */
    private var isPrependingHistory = false
    /**
     * Index into allMessages of the first message given to the adapter; 0 means everything is
     * shown and no older page remains.
     */
    private var displayStartIndex = 0
    private var quotedMessage: PrivateMessage? = null
    /**
     * sendMessage pairs every tryBegin with an end on every exit path, including the blank-input
     * return and the finally block.
     */
    private val sendMessageGuard = SubmitThrottle.Guard(800L)
    private val allMessages = ArrayList<PrivateMessage>()
    /**
     * Maps a client message id to the message it quoted, and keeps it until the socket acks or
     * rejects that send, so an error can bring the quote preview back.
     */
    private val pendingQuoteMessages = LinkedHashMap<String, PrivateMessage>()
    private var actionPopup: PopupWindow? = null
    /**
     * Together with markReadAgainWhenDone, this merges overlapping mark-read calls: a call made
     * while a request is pending only sets the follow-up flag, which causes one forced request
     * afterwards.
     */
    private var isMarkReadRequestInFlight = false
    private var markReadAgainWhenDone = false
    private var lastMarkReadRequestTimeMs = 0L
    /**
     * Non-forced markRead calls made within 2000 ms of the previous request are skipped.
     */
    private val markReadThrottleMs = 2000L
    private val markReadRetryDelayMs = 1500L

    /**
     * The peer and login checks return before any view lookup, and the adapter, layout manager and
     * composer are wired before loadHistory, which writes into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureSystemBars()
        setContentView(R.layout.activity_chat_conversation)
        window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
        // Drawing behind the system bars means insets are not applied by default; they reach the
        // composer controller through bindWindowInsets below.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)

        apiService = RetrofitClient.getService(PrivateMessageApiService::class.java)
        peerId = intent.getLongExtra(EXTRA_PEER_ID, 0L)
        peerName = intent.getStringExtra(EXTRA_PEER_NAME)
        peerAvatar = intent.takeIf { it.hasExtra(EXTRA_PEER_AVATAR) }?.getIntExtra(EXTRA_PEER_AVATAR, 0)
        peerAvatarUrl = intent.getStringExtra(EXTRA_PEER_AVATAR_URL)

        if (peerId <= 0L) {
            ToastUtils.showToast(this, "用户信息暂不可用")
            finish()
            return
        }
        if (!TokenUtils.isLogin(this)) {
            ToastUtils.showToast(this, "请先登录后再私聊")
            finish()
            return
        }
        // A login state with no uid is handled the same way as being logged out.
        myUid = TokenUtils.getLoggedInUid(this) ?: run {
            ToastUtils.showToast(this, "请先登录后再私聊")
            finish()
            return
        }

        messageRecycler = findViewById(R.id.messageRecycler)
        tvEmptyHint = findViewById(R.id.tvEmptyHint)
        inputPanel = findViewById(R.id.inputPanel)
        inputMessage = findViewById(R.id.inputMessage)
        btnSend = findViewById(R.id.btnSend)
        quotePreviewLayout = findViewById(R.id.quotePreviewLayout)
        tvQuotePreviewSender = findViewById(R.id.tvQuotePreviewSender)
        tvQuotePreviewContent = findViewById(R.id.tvQuotePreviewContent)
        btnCancelQuote = findViewById(R.id.btnCancelQuote)

        // The adapter's callback passes back the item view and its message; showMessageActionPopup
        // anchors the popup on that view.
        messageAdapter = ChatMessageAdapter(peerId) { anchor, message ->
            showMessageActionPopup(anchor, message)
        }
        layoutManager = LinearLayoutManager(this)
        messageRecycler.layoutManager = layoutManager
        messageRecycler.adapter = messageAdapter

        // The composer controller gets two callbacks: one to hide the keyboard and one that
        // scrolls the list to the newest message.
        chatComposerController = ChatComposerDrawerController(
            inputPanel,
            inputMessage,
            { hideKeyboard() },
            { _ -> scrollToBottom() }
        )
        chatComposerController.bind()
        val root = findViewById<View>(R.id.chatConversationRoot)
        chatComposerController.bindWindowInsets(root, findViewById(R.id.chatToolbar))
        chatComposerController.attachRecyclerDismissGuard(messageRecycler)
        // Any vertical scroll closes the action popup. The previous page loads only on an upward
        // scroll (dy < 0), when no prepend is running, older messages are still hidden and adapter
        // item 0 is visible.
        messageRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy != 0) {
                    dismissActionPopup()
                }
                if (dy >= 0 || isPrependingHistory || displayStartIndex <= 0) return
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    loadOlderMessages()
                }
            }
        })
        // Any height change after the first layout closes the popup, because its screen
        // coordinates are no longer valid.
        messageRecycler.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val oldHeight = oldBottom - oldTop
            val newHeight = bottom - top
            if (oldHeight != newHeight && oldHeight > 0) {
                dismissActionPopup()
            }
            // Keep the latest message visible when the list shrinks (e.g. keyboard shown).
            if (newHeight in 1 until oldHeight) {
                scrollToBottom()
            }
        }
        // Returning false lets the EditText still handle the touch, so focus and cursor placement
        // work as usual.
        inputMessage.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                chatComposerController.prepareForKeyboardInput()
            }
            false
        }
        inputMessage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                chatComposerController.prepareForKeyboardInput()
                scrollToBottom()
            }
        }

        bindToolbar()
        btnSend.setOnClickListener { sendMessage() }
        btnCancelQuote.setOnClickListener { clearQuotedMessage() }

        // Starts the socket connection early; the listener itself is registered only in onResume.
        ChatSocketManager.connectNow(applicationContext)
        loadHistory()
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
        // Marks this peer as the open conversation in the socket manager while the screen is
        // visible.
        ChatSocketManager.activePeerId = peerId
        ChatSocketManager.addListener(this)
        markRead()
    }

    override fun onPause() {
        super.onPause()
        // Forced, so leaving the screen bypasses the 2000 ms throttle.
        markRead(true)
        dismissActionPopup()
        clearVersionCheck()
        // Clears the active peer only if it still points at this peer, so a value set by another
        // conversation in the meantime is left alone.
        if (ChatSocketManager.activePeerId == peerId) {
            ChatSocketManager.activePeerId = null
        }
        ChatSocketManager.removeListener(this)
    }

    override fun onDestroy() {
        dismissActionPopup()
        super.onDestroy()
    }

    private fun bindToolbar() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvChatTitle).text = peerName?.takeIf { it.isNotBlank() } ?: "私聊"
        findViewById<TextView>(R.id.tvChatSubtitle).text = "私聊互动消息"
        findViewById<ImageView>(R.id.ivChatAvatar).loadUserAvatar(peerId, peerAvatar, peerAvatarUrl)
        tvChatBlock = findViewById(R.id.tvChatBlock)
        tvChatBlock.setOnClickListener {
            if (isPeerBlocked) {
                showUnblockPeerConfirm()
            } else {
                showBlockPeerConfirm()
            }
        }
        renderBlockState()
    }

    /**
     * Runs in lifecycleScope, so it is cancelled with the activity. The order is: read the local
     * store on IO, display, fetch from the server, save, then read the store again, so the final
     * list is the store's merge of cached and fetched messages.
     */
    private fun loadHistory() {
        lifecycleScope.launch {
            // Show cached messages first, then sync with the server.
            val store = PrivateMessageLocalStore.getInstance(applicationContext)
            val localMessages = withContext(Dispatchers.IO) {
                store.getMessages(myUid, peerId)
            }
            // An empty cache shows a syncing hint. When cached messages exist, updateEmptyHint
            // hides the hint whatever text is passed.
            applyAllMessages(
                localMessages,
                if (localMessages.isEmpty()) "正在同步聊天记录" else "还没有消息，打个招呼吧"
            )
            if (localMessages.isNotEmpty()) {
                markRead()
            }

            try {
                val response = withContext(Dispatchers.IO) { apiService.getHistory(peerId) }
                val history = response.body()
                val data = history?.data
                // An HTTP failure, a missing body, a code other than 200 or null data all count as
                // failure. The error hint replaces the screen only when nothing cached is shown,
                // so cached messages stay visible.
                if (!response.isSuccessful || history == null || history.code != 200 || data == null) {
                    if (localMessages.isEmpty()) {
                        showEmptyHint(history?.message ?: "聊天记录加载失败")
                    }
                    return@launch
                }
                // Takes the server's blocked flag unless a user-initiated change is still pending.
                updateBlockState(data.blocked)
                withContext(Dispatchers.IO) {
                    // A null list is saved as empty; the messages are stored under myUid as owner.
                    store.saveMessagesSync(myUid, data.list.orEmpty())
                }
                val mergedMessages = withContext(Dispatchers.IO) {
                    store.getMessages(myUid, peerId)
                }
                applyAllMessages(mergedMessages, "还没有消息，打个招呼吧")
                markRead()
            } catch (e: Exception) {
                if (localMessages.isEmpty()) {
                    showEmptyHint("聊天记录加载失败，请稍后重试")
                }
            }
        }
    }

    private fun showBlockPeerConfirm() {
        showBlockConfirmDialog(
            title = "确认拉黑",
            message = "拉黑 ${peerName?.takeIf { it.isNotBlank() } ?: "对方"} 后，对方将无法再给你发送私聊消息。",
            confirmText = "确认拉黑"
        ) {
            submitBlockChange(true)
        }
    }

    private fun showUnblockPeerConfirm() {
        showBlockConfirmDialog(
            title = "取消拉黑",
            message = "取消拉黑 ${peerName?.takeIf { it.isNotBlank() } ?: "对方"} 后，对方可以重新给你发送私聊消息。",
            confirmText = "确认取消"
        ) {
            submitBlockChange(false)
        }
    }

    /**
     * Shared by block and unblock. The dialog is dismissed before onConfirm runs, and cancel only
     * dismisses it.
     */
    private fun showBlockConfirmDialog(
        title: String,
        message: String,
        confirmText: String,
        onConfirm: () -> Unit
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_setting_confirm, null, false)
        val dialog = LanguageMaterialDialogBuilder(this)
            .setView(dialogView)
            .create()
        dialogView.findViewById<TextView>(R.id.tvSettingConfirmTitle).text = title
        dialogView.findViewById<TextView>(R.id.tvSettingConfirmMessage).text = message
        dialogView.findViewById<TextView>(R.id.btnSettingConfirmConfirm).text = confirmText
        dialogView.findViewById<View>(R.id.btnSettingConfirmCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btnSettingConfirmConfirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        dialog.show()
        // A transparent window background lets the inflated layout's own background show. The
        // width is 86% of the screen: for example, 1080 px gives 928 px, since 928.8 is truncated.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.86f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Only HTTP success is checked. The flag and button change only on success, so a failed or
     * thrown request leaves the UI as it was. The in-flight flag is reset on Main in both cases.
     */
    private fun submitBlockChange(block: Boolean) {
        if (isBlockRequestInFlight || peerId <= 0L) return
        isBlockRequestInFlight = true
        lifecycleScope.launch(Dispatchers.IO) {
            val success = try {
                (if (block) apiService.blockPeer(peerId) else apiService.unblockPeer(peerId)).isSuccessful
            } catch (e: Exception) {
                false
            }
            withContext(Dispatchers.Main) {
                isBlockRequestInFlight = false
                if (success) {
                    isPeerBlocked = block
                    renderBlockState()
                }
            }
        }
    }

    private fun updateBlockState(blocked: Boolean) {
        if (isBlockRequestInFlight || isPeerBlocked == blocked) return
        isPeerBlocked = blocked
        renderBlockState()
    }

    private fun renderBlockState() {
        tvChatBlock.text = if (isPeerBlocked) "取消拉黑" else "拉黑"
        tvChatBlock.setTextColor(color(if (isPeerBlocked) R.color.app_text_secondary else R.color.orange_500))
    }

    /**
     * Replaces the whole list and shows only the last page. For example, 45 messages give
     * displayStartIndex = 25, so the adapter gets items 25..44; 12 messages give 0.
     */
    private fun applyAllMessages(messages: List<PrivateMessage>, emptyHint: String?) {
        allMessages.clear()
        allMessages.addAll(messages)
        displayStartIndex = max(0, allMessages.size - DISPLAY_PAGE_SIZE)
        refreshDisplayedMessages(scrollToBottom = true)
        updateEmptyHint(emptyHint)
    }

    /**
     * Drops every message, including ones already shown, before showing the given text.
     */
    private fun showEmptyHint(message: String) {
        allMessages.clear()
        displayStartIndex = 0
        messageAdapter.setMessages(emptyList())
        updateEmptyHint(message)
    }

    private fun refreshDisplayedMessages(scrollToBottom: Boolean) {
        // Falls back to an empty list when displayStartIndex is not below the size, so subList
        // never gets a start beyond the end.
        val visibleMessages = if (displayStartIndex < allMessages.size) {
            allMessages.subList(displayStartIndex, allMessages.size)
        } else {
            emptyList()
        }
        messageAdapter.setMessages(visibleMessages)
        if (scrollToBottom && visibleMessages.isNotEmpty()) {
            scrollToBottom()
        }
    }

    /**
     * A null or blank hint keeps the previous text. appendMessage passes null only to hide the
     * hint.
     */
    private fun updateEmptyHint(hint: String?) {
        if (allMessages.isNotEmpty()) {
            tvEmptyHint.visibility = View.GONE
            return
        }
        tvEmptyHint.visibility = View.VISIBLE
        if (!hint.isNullOrBlank()) {
            tvEmptyHint.text = hint
        }
    }

    /**
     * For example, with displayStartIndex 25, newStart is 5 and prependCount is 20. Items 5..24
     * are prepended, and the old first row, now at adapter position 20, is scrolled back to its
     * earlier top offset.
     */
    private fun loadOlderMessages() {
        if (isPrependingHistory || displayStartIndex <= 0) return
        val anchorPosition = layoutManager.findFirstVisibleItemPosition()
        // Re-checks the scroll listener's condition, since the anchor must be adapter item 0 for
        // the offset restore to line up.
        if (anchorPosition != 0) return
        val anchorView = layoutManager.findViewByPosition(0)
        val anchorOffset = anchorView?.top ?: 0
        val newStart = max(0, displayStartIndex - DISPLAY_PAGE_SIZE)
        val prependCount = displayStartIndex - newStart
        if (prependCount <= 0) return
        isPrependingHistory = true
        // toList copies the range, so later changes to allMessages do not change the items handed
        // to the adapter.
        val prependItems = allMessages.subList(newStart, displayStartIndex).toList()
        displayStartIndex = newStart
        messageAdapter.prependMessages(prependItems)
        // Restore the previous top item at its old offset after the prepend.
        messageRecycler.post {
            layoutManager.scrollToPositionWithOffset(anchorPosition + prependCount, anchorOffset)
            isPrependingHistory = false
        }
    }

    /**
     * Sending goes through the socket only. A null client id is handled as "not sent": a reconnect
     * starts, and the input text and quote stay for another try. On success, the input is cleared
     * and the quote moves to pendingQuoteMessages until an ack or error arrives.
     */
    private fun sendMessage() {
        if (!sendMessageGuard.tryBegin()) return
        val content = inputMessage.text?.toString()?.trim().orEmpty()
        // Blank input releases the guard at once, so the user can send again without waiting.
        if (content.isEmpty()) {
            sendMessageGuard.end()
            return
        }
        btnSend.isEnabled = false
        try {
            val clientMessageId = ChatSocketManager.sendPrivateMessage(
                peerId,
                content,
                quotedMessage?.messageId
            )
            if (clientMessageId == null) {
                ChatSocketManager.connectNow(applicationContext)
                ToastUtils.showToast(this, "私聊连接中，请稍后再试")
            } else {
                quotedMessage?.let { pendingQuoteMessages[clientMessageId] = it }
                inputMessage.setText("")
                clearQuotedMessage()
            }
        } finally {
            btnSend.isEnabled = true
            sendMessageGuard.end()
        }
    }

    /**
     * Ignores messages from other conversations. Accepted ones are saved, shown and marked read
     * with a forced request.
     */
    override fun onChatMessage(message: PrivateMessage) {
        val belongsToPeer = message.fromId == peerId || message.toId == peerId
        if (!belongsToPeer) return
        handleRealtimeMessage(message)
        markRead(true)
    }

    override fun onChatAck(message: PrivateMessage, clientMessageId: String?) {
        // The pending quote is removed before the peer filter, so an ack for any conversation
        // clears its entry.
        clientMessageId?.let { pendingQuoteMessages.remove(it) }
        val belongsToPeer = message.fromId == peerId || message.toId == peerId
        if (!belongsToPeer) return
        handleRealtimeMessage(message)
        markRead(true)
    }

    /**
     * If the failed send had a quote, the quote preview is restored. The toast is shown even when
     * the id is null or unknown.
     */
    override fun onChatError(message: String, clientMessageId: String?) {
        val pendingMessage = clientMessageId?.let { pendingQuoteMessages.remove(it) }
        if (pendingMessage != null) {
            setQuotedMessage(pendingMessage)
        }
        ToastUtils.showToast(this, message)
    }

    /**
     * Saves to the local store before updating the list, so a later loadHistory sees the message.
     */
    private fun handleRealtimeMessage(message: PrivateMessage) {
        PrivateMessageLocalStore.getInstance(applicationContext).saveMessage(myUid, message)
        appendMessage(message)
    }

    private fun appendMessage(message: PrivateMessage) {
        val messageId = message.messageId
        // Messages with a messageId already in the list are skipped; messages without an id are
        // always appended.
        if (messageId != null && allMessages.any { it.messageId == messageId }) return
        allMessages.add(message)
        updateEmptyHint(null)
        // The adapter appends directly, so displayStartIndex stays the same and the new message
        // extends the shown tail.
        messageAdapter.appendMessage(message)
        scrollToBottom()
    }

    /**
     * Only one popup exists at a time. It takes no focus, so the input keeps focus, and a touch
     * outside dismisses it.
     */
    private fun showMessageActionPopup(anchor: View, message: PrivateMessage) {
        dismissActionPopup()
        val content = message.content.orEmpty()
        val popupView = layoutInflater.inflate(R.layout.popup_chat_message_action, null)
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )
        popupWindow.isFocusable = false
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(0))
        popupWindow.elevation = dp(4).toFloat()
        actionPopup = popupWindow

        popupView.findViewById<TextView>(R.id.btnCopy).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("message", content))
            ToastUtils.showToast(this, "已复制")
            dismissActionPopup()
        }
        popupView.findViewById<TextView>(R.id.btnQuote).setOnClickListener {
            setQuotedMessage(message)
            dismissActionPopup()
        }

        // Measured with unspecified specs so its size is known before it is shown, for the
        // position maths below.
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popupWidth = popupView.measuredWidth
        val popupHeight = popupView.measuredHeight
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        val recyclerLocation = IntArray(2)
        messageRecycler.rootView.getLocationOnScreen(recyclerLocation)
        // For example, an anchor at x=100 and 600 wide with a 240-wide popup gives 100 + 300 - 120
        // = 280. The result is then kept from going left of the root view.
        val centeredX = anchorLocation[0] + anchor.width / 2 - popupWidth / 2
        val x = centeredX.coerceAtLeast(recyclerLocation[0])
        // Place the popup above the message if it fits, otherwise below it.
        val yAbove = anchorLocation[1] - recyclerLocation[1] >= popupHeight + dp(8)
        // With density 3, dp(8) = 24. A 120 px popup over an anchor at y = 500 with the root at 0
        // fits above (500 ≥ 144) and is placed at 500 - 120 - 24 = 356.
        val y = if (yAbove) anchorLocation[1] - popupHeight - dp(8) else anchorLocation[1] + anchor.height + dp(8)
        popupWindow.showAtLocation(messageRecycler, Gravity.NO_GRAVITY, x, y)
    }

    private fun setQuotedMessage(message: PrivateMessage) {
        // Messages without a positive messageId are ignored, because the send passes that id as
        // the quote reference.
        if ((message.messageId ?: 0L) <= 0L) return
        quotedMessage = message
        tvQuotePreviewSender.text = "引用 ${quoteSenderName(message)}"
        val preview = message.content.orEmpty().ifBlank { "原消息" }
        tvQuotePreviewContent.text = ForumEmojiRenderer.renderForTextView(tvQuotePreviewContent, preview)
        quotePreviewLayout.visibility = View.VISIBLE
        scrollToBottom()
    }

    private fun clearQuotedMessage() {
        quotedMessage = null
        quotePreviewLayout.visibility = View.GONE
        tvQuotePreviewSender.text = ""
        tvQuotePreviewContent.text = ""
        scrollToBottom()
    }

    /**
     * The fallback order is: the user themself, then the message's sender name, then the peer name
     * from the intent, then a generic label.
     */
    private fun quoteSenderName(message: PrivateMessage): String {
        if (message.fromId == myUid) return "我"
        message.fromName?.takeIf { it.isNotBlank() }?.let { return it }
        peerName?.takeIf { it.isNotBlank() }?.let { return it }
        return "对方"
    }

    private fun dismissActionPopup() {
        actionPopup?.dismiss()
        actionPopup = null
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(inputMessage.windowToken, 0)
    }

    /**
     * The item count is read now and the scroll is posted, so it runs after any pending layout
     * pass.
     */
    private fun scrollToBottom() {
        val itemCount = messageAdapter.itemCount
        if (itemCount <= 0) return
        messageRecycler.post {
            messageRecycler.scrollToPosition(itemCount - 1)
        }
    }

    /**
     * The unread badge is cleared before the request, not after it succeeds. If the first attempt
     * fails, it waits 1500 ms on Main and retries once as a forced call; a failed retry stops. A
     * follow-up flagged during a request runs only after the request or its retry succeeds, or
     * after the retry fails.
     */
    private fun markRead(force: Boolean = false, isRetry: Boolean = false) {
        if (peerId <= 0L) return
        val now = System.currentTimeMillis()
        if (isMarkReadRequestInFlight) {
            markReadAgainWhenDone = true
            return
        }
        // Throttle repeated requests unless forced.
        if (!force && now - lastMarkReadRequestTimeMs < markReadThrottleMs) return
        isMarkReadRequestInFlight = true
        lastMarkReadRequestTimeMs = now
        decrementGlobalChatUnreadForPeer()
        lifecycleScope.launch(Dispatchers.IO) {
            val success = try {
                val response = apiService.markRead(peerId)
                response.isSuccessful && response.body()?.code == 200
            } catch (e: Exception) {
                false
            }
            withContext(Dispatchers.Main) {
                isMarkReadRequestInFlight = false
                if (!success && !isRetry) {
                    // The delay runs in lifecycleScope, so a pending retry is dropped if the
                    // activity is destroyed.
                    delay(markReadRetryDelayMs)
                    markRead(true, true)
                } else if (markReadAgainWhenDone) {
                    markReadAgainWhenDone = false
                    markRead(true, false)
                }
            }
        }
    }

    /**
     * Reads this peer's unread count from the cached conversation list, subtracts it from the
     * global chat count, and saves the entry with 0. For example, 3 unread gives decrementChat(3),
     * and a second call then finds 0 and does nothing.
     */
    private fun decrementGlobalChatUnreadForPeer() {
        if (myUid <= 0L || peerId <= 0L) return
        val cache = MessageCenterCacheStore.getInstance(this)
        val conversations = cache.getConversations(myUid) ?: return
        val peerIndex = conversations.indexOfFirst { it.peerId == peerId }
        if (peerIndex < 0) return
        val oldUnread = conversations[peerIndex].unreadCount ?: 0
        if (oldUnread <= 0) return
        MessageUnreadCenter.decrementChat(oldUnread)
        val updated = conversations.toMutableList().also {
            it[peerIndex] = conversations[peerIndex].copy(unreadCount = 0)
        }
        cache.saveConversations(myUid, updated)
    }

    private fun dp(value: Int): Int {
        // Adding 0.5 rounds to the nearest pixel: at density 2.75, dp(4) = 11.0 + 0.5, truncated
        // to 11.
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun color(colorRes: Int): Int {
        return ContextCompat.getColor(this, colorRes)
    }

    /**
     * Called before setContentView. Status bar icons are set to dark (lightStatusBar) unless the
     * effective theme is dark mode.
     */
    private fun configureSystemBars() {
        val statusBarColor = color(R.color.app_surface)
        applyOpaqueSystemBars(
            statusBarColor,
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this)
        )
    }

    companion object {
        private const val EXTRA_PEER_ID = "extra_peer_id"
        private const val EXTRA_PEER_NAME = "extra_peer_name"
        private const val EXTRA_PEER_AVATAR = "extra_peer_avatar"
        private const val EXTRA_PEER_AVATAR_URL = "extra_peer_avatar_url"
        /**
         * The number of messages shown at first and added by each upward page.
         */
        private const val DISPLAY_PAGE_SIZE = 20

        /**
         * A blank name or URL is left out, so onCreate reads null for it. A null avatar leaves out
         * the extra, which matches the hasExtra check that keeps peerAvatar null.
         */
        fun createIntent(
            context: Context,
            peerId: Long,
            peerName: String? = null,
            peerAvatar: Int? = null,
            peerAvatarUrl: String? = null
        ): Intent {
            return Intent(context, ChatConversationActivity::class.java).apply {
                putExtra(EXTRA_PEER_ID, peerId)
                peerName?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_PEER_NAME, it) }
                peerAvatar?.let { putExtra(EXTRA_PEER_AVATAR, it) }
                peerAvatarUrl?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_PEER_AVATAR_URL, it) }
            }
        }
    }
}
