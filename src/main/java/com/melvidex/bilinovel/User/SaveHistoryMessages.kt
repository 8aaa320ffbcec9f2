/*
 * Writes a fetched history page into the local store, then marks the myUid and peerId pair as
 * synced.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.chat.PrivateMessageHistoryResponse
import com.melvidex.bilinovel.chat.PrivateMessageLocalStore

private fun ChatConversationActivity.saveHistoryMessages(
    localStore: PrivateMessageLocalStore,
    body: PrivateMessageHistoryResponse
) {
    // If saving throws, the synced mark below is never reached.
    localStore.saveMessagesSync(myUid, body.data.list)
    localStore.markSyncedSync(myUid, peerId)
}
