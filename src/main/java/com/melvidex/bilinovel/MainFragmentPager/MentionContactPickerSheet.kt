/*
 * Shows a bottom-sheet picker of private-message contacts and reports the chosen peer through a
 * callback. show inflates the sheet and keeps one shared contacts list. It fills that list first
 * from the local conversation cache, then replaces it with the first page of the conversations
 * API. Each time, the local render function filters the list by the search text and pushes the
 * result into ContactAdapter. Typing re-renders from the same list, and tapping a usable row calls
 * onPick and dismisses the sheet.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.chat.PrivateConversation
import com.melvidex.bilinovel.http.Service.PrivateMessageApiService
import com.melvidex.bilinovel.message.MessageCenterCacheStore
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import com.melvidex.bilinovel.utlis.loadUserAvatar
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MentionContactPickerSheet {

    fun show(
        activity: AppCompatActivity,
        myUid: Long,
        onPick: (peerId: Long, peerName: String) -> Unit,
    ) {
        val sheet = FrostedSheetDialog(activity)
        val contentView = LayoutInflater.from(activity).inflate(
            AppResources.layout.sheet_mention_contact_picker, null,
        )
        val etSearch = contentView.findViewById<EditText>(AppResources.id.etMentionSearch)
        val rvContacts = contentView.findViewById<RecyclerView>(AppResources.id.rvMentionContacts)
        val tvEmpty = contentView.findViewById<TextView>(AppResources.id.tvMentionEmpty)
        val loadingView = contentView.findViewById<View>(AppResources.id.mentionLoading)

        val contacts = mutableListOf<PrivateConversation>()
        // Rows whose peerId is null or not positive are ignored and the sheet stays open; a null
        // name is passed on as an empty string.
        val adapter = ContactAdapter { contact ->
            val pid = contact.peerId ?: return@ContactAdapter
            if (pid <= 0L) return@ContactAdapter
            onPick(pid, contact.peerName.orEmpty())
            sheet.dismiss()
        }
        rvContacts.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rvContacts.adapter = adapter

        // Filtering is a case-insensitive substring match on peerName, with null names treated as
        // empty, and a blank query keeps the whole list. The spinner shows only while loading with
        // an empty source list. The empty text tells an empty contact list apart from a query that
        // matches nothing. For example, with 3 contacts, no match and loading false, the list and
        // spinner are hidden and the no-match text shows.
        fun render(list: List<PrivateConversation>, query: String, loading: Boolean) {
            val filtered = if (query.isBlank()) list
            else list.filter { (it.peerName.orEmpty()).contains(query, ignoreCase = true) }
            adapter.submit(filtered)
            rvContacts.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
            loadingView.visibility = if (loading && list.isEmpty()) View.VISIBLE else View.GONE
            tvEmpty.visibility = if (!loading && filtered.isEmpty()) View.VISIBLE else View.GONE
            tvEmpty.text = if (list.isEmpty()) "还没有联系人，先去私信里聊两句吧~"
                           else "没有匹配的联系人"
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // loading is always false here, so typing before the request finishes hides the
                // spinner even when the list is still empty.
                render(contacts, s?.toString().orEmpty(), false)
            }
        })

        // 用缓存先填，避免空等网络
        val cached = MessageCenterCacheStore.getInstance(activity).getConversations(myUid)
            ?.filter { (it.peerId ?: 0L) > 0L }
            ?.distinctBy { it.peerId }
        // Cached entries are kept only with peerId > 0 and deduplicated by peerId, the same rule
        // the network result uses below.
        if (!cached.isNullOrEmpty()) contacts.addAll(cached)
        // The spinner is requested only when the cache supplied nothing.
        render(contacts, "", loading = contacts.isEmpty())

        val api = com.melvidex.bilinovel.http.Retrofit.RetrofitClient.getInstance()
            .create(PrivateMessageApiService::class.java)
        // Runs on the activity's lifecycle scope, so dismissing the sheet does not cancel the
        // request, but destroying the activity does.
        activity.lifecycleScope.launch {
            val fresh = try {
                withContext(Dispatchers.IO) { api.getConversations(pageNum = 1, pageSize = 50) }
            } catch (_: Exception) { null }
            val body = fresh?.body()
            // The list is replaced only on HTTP success, body code 200 and a non-null list; an
            // empty list clears the rows filled from the cache.
            if (fresh?.raw()?.isSuccessful == true && body?.code == 200 && body.data?.list != null) {
                val items = body.data.list!!
                    .filter { (it.peerId ?: 0L) > 0L }
                    .distinctBy { it.peerId }
                contacts.clear()
                contacts.addAll(items)
            }
            // Re-applies whatever the user has already typed, so the fresh rows stay filtered.
            render(contacts, etSearch.text?.toString().orEmpty(), loading = false)
        }

        sheet.setContentView(contentView)
        (contentView.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
        sheet.show()
    }

    class ContactAdapter(
        private val onClick: (PrivateConversation) -> Unit,
    ) : RecyclerView.Adapter<ContactAdapter.VH>() {
        private val items = mutableListOf<PrivateConversation>()

        /**
         * The adapter copies the rows, so later changes to the caller's list show only after the
         * next submit.
         */
        fun submit(list: List<PrivateConversation>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(
                AppResources.layout.item_mention_contact, parent, false,
            )
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount(): Int = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val avatar = itemView.findViewById<ImageView>(AppResources.id.ivMentionAvatar)
            private val name = itemView.findViewById<TextView>(AppResources.id.tvMentionName)

            fun bind(contact: PrivateConversation) {
                avatar.loadUserAvatar(contact.peerId, contact.peerAvatar, contact.peerAvatarUrl)
                // A null or blank name falls back to a prefix plus peerId, so peerId 42 gives
                // "用户42", and a null id leaves only the prefix.
                name.text = contact.peerName?.takeIf { it.isNotBlank() } ?: "用户${contact.peerId ?: ""}"
                // The listener is set again on every bind, so a recycled holder reports the
                // contact it currently shows.
                itemView.setOnClickListener { onClick(contact) }
            }
        }
    }
}
