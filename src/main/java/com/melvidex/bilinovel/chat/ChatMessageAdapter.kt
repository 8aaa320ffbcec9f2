/*
 * Renders a private conversation with one peer as chat bubbles: messages from peerId sit on the
 * left in a bordered surface bubble, all others on the right in a primary-colored one. The adapter
 * owns its list, changed only through setMessages, prependMessages and appendMessage, each sending
 * the matching RecyclerView notification. Binding builds the bubble and quote backgrounds in code,
 * caps widths from the screen width, and hands long presses on non-empty messages to
 * onBubbleLongClick with the bubble view.
 */
package com.melvidex.bilinovel.chat

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.ForumEmojiRenderer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ChatMessageAdapter(
    private val peerId: Long,
    private val onBubbleLongClick: (View, PrivateMessage) -> Unit
) : RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder>() {

    /**
     * Index 0 is the top row: prependMessages inserts there, appendMessage adds after the last
     * item.
     */
    private val messages = mutableListOf<PrivateMessage>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat_message, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(messages[position])
    }

    override fun getItemCount(): Int = messages.size

    fun setMessages(list: List<PrivateMessage>) {
        messages.clear()
        messages.addAll(list)
        notifyDataSetChanged()
    }

    fun prependMessages(list: List<PrivateMessage>) {
        // Returning early on an empty list avoids a zero-length range notification.
        if (list.isEmpty()) return
        messages.addAll(0, list)
        // The new items take positions 0 to list.size - 1 and the old ones shift down, e.g. 20
        // existing plus 10 prepended moves the former first message to position 10.
        notifyItemRangeInserted(0, list.size)
    }

    fun appendMessage(message: PrivateMessage) {
        messages.add(message)
        notifyItemInserted(messages.lastIndex)
    }

    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val messageRow: LinearLayout = itemView.findViewById(R.id.messageRow)
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val bubbleContainer: LinearLayout = itemView.findViewById(R.id.bubbleContainer)
        private val quoteBlock: LinearLayout = itemView.findViewById(R.id.quoteBlock)
        private val tvQuoteSender: TextView = itemView.findViewById(R.id.tvQuoteSender)
        private val tvQuoteContent: TextView = itemView.findViewById(R.id.tvQuoteContent)
        private val tvBubbleContent: TextView = itemView.findViewById(R.id.tvBubbleContent)

        fun bind(message: PrivateMessage) {
            // 对方发来的消息靠左，自己发出的靠右
            val isIncoming = message.fromId != null && message.fromId == peerId
            val gravity = if (isIncoming) Gravity.START else Gravity.END

            messageRow.gravity = gravity
            tvTime.gravity = gravity
            tvTime.text = formatMessageTime(message.postDate)

            // On a 1080 px wide screen the bubble text is capped at 777 px (1080 × 0.72 = 777.6,
            // truncated) and quote lines at 669 px.
            val maxBubbleWidth = (itemView.resources.displayMetrics.widthPixels * 0.72f).toInt()
            val maxQuoteWidth = (itemView.resources.displayMetrics.widthPixels * 0.62f).toInt()

            tvBubbleContent.text = ForumEmojiRenderer.renderForTextView(tvBubbleContent, message.content ?: "")
            tvBubbleContent.maxWidth = maxBubbleWidth
            tvBubbleContent.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isIncoming) R.color.app_text_primary else R.color.white
                )
            )

            bindQuoteBlock(message, isIncoming, maxQuoteWidth)
            bubbleContainer.background = bubbleBackground(isIncoming)
            bubbleContainer.setPadding(dp(13), dp(10), dp(13), dp(10))
            val bubbleParams = bubbleContainer.layoutParams as LinearLayout.LayoutParams
            bubbleParams.gravity = gravity
            val contentParams = tvBubbleContent.layoutParams as LinearLayout.LayoutParams
            // The 8 dp gap only separates the text from a visible quote block; it is reset to 0
            // otherwise because holders are recycled.
            contentParams.topMargin = if (hasQuote(message)) dp(8) else 0

            // Returns true even for empty content, so the long press is always consumed; only the
            // callback is skipped.
            bubbleContainer.setOnLongClickListener {
                if (!message.content.isNullOrEmpty()) {
                    onBubbleLongClick(bubbleContainer, message)
                }
                true
            }
        }

        /**
         * A positive quoted id with blank quoted text still counts, so bindQuoteBlock shows its
         * fallback text in that case.
         */
        private fun hasQuote(message: PrivateMessage): Boolean = (message.quoteMessageId ?: 0L) > 0L || !message.quoteContent.isNullOrBlank()

        private fun bindQuoteBlock(message: PrivateMessage, isIncoming: Boolean, maxQuoteWidth: Int) {
            if (!hasQuote(message)) {
                quoteBlock.visibility = View.GONE
                return
            }

            quoteBlock.visibility = View.VISIBLE
            quoteBlock.background = quoteBackground(isIncoming)
            tvQuoteSender.maxWidth = maxQuoteWidth
            tvQuoteContent.maxWidth = maxQuoteWidth
            tvQuoteSender.text = quoteSender(message)
            tvQuoteContent.text = ForumEmojiRenderer.renderForTextView(tvQuoteContent, message.quoteContent.orEmpty().ifBlank { "原消息" })
            val senderColor = ContextCompat.getColor(
                itemView.context,
                if (isIncoming) R.color.colorPrimary else R.color.white
            )
            val contentColor = if (isIncoming) {
                ContextCompat.getColor(itemView.context, R.color.app_text_secondary)
            } else {
                Color.parseColor("#E6FFFFFF")
            }
            tvQuoteSender.setTextColor(senderColor)
            tvQuoteContent.setTextColor(contentColor)
        }

        /**
         * Order matters: an id equal to peerId uses the stored name or a peer label, any other
         * non-null id is labeled as the user, and only a null id falls back to the stored name or
         * a generic label.
         */
        private fun quoteSender(message: PrivateMessage): String {
            val explicitName = message.quoteFromName?.takeIf { it.isNotBlank() }
            return when {
                message.quoteFromId == peerId -> explicitName ?: "对方"
                message.quoteFromId != null -> "我"
                explicitName != null -> explicitName
                else -> "引用"
            }
        }

        private fun bubbleBackground(isIncoming: Boolean): GradientDrawable {
            return GradientDrawable().apply {
                setColor(
                    ContextCompat.getColor(
                        itemView.context,
                        if (isIncoming) R.color.app_surface else R.color.colorPrimary
                    )
                )
                // Incoming bubbles get a 1 dp divider-colored stroke, outgoing ones none; a new
                // drawable per bind keeps rows from sharing state.
                cornerRadius = dp(8).toFloat()
                if (isIncoming) setStroke(dp(1), ContextCompat.getColor(itemView.context, R.color.app_divider))
            }
        }

        private fun quoteBackground(isIncoming: Boolean): GradientDrawable {
            return GradientDrawable().apply {
                setColor(
                    if (isIncoming) {
                        ContextCompat.getColor(itemView.context, R.color.app_surface_variant)
                    } else {
                        Color.parseColor("#26FFFFFF")
                    }
                )
                cornerRadius = dp(6).toFloat()
                if (isIncoming) setStroke(dp(1), ContextCompat.getColor(itemView.context, R.color.app_divider))
            }
        }

        /**
         * Adds 0.5 before truncating to round to the nearest pixel: at density 2.75, dp(13) is
         * 35.75 + 0.5 = 36.25, giving 36 px.
         */
        private fun dp(value: Int): Int {
            return (value * itemView.resources.displayMetrics.density + 0.5f).toInt()
        }
    }

    companion object {
        private val TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

        private fun formatMessageTime(epochSeconds: Int?): String {
            val seconds = epochSeconds ?: return ""
            if (seconds <= 0) return ""
            // The Long literal widens the product, so 1,700,000,000 seconds becomes
            // 1,700,000,000,000 ms instead of overflowing Int; null or non-positive input gives an
            // empty string.
            return TIME_FORMAT.format(Date(seconds * 1000L))
        }
    }
}
