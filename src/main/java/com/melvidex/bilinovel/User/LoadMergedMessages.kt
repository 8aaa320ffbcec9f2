/*
 * Reads the local store's messages for myUid and peerId, and this function itself combines
 * nothing.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.chat.PrivateMessage
import com.melvidex.bilinovel.chat.PrivateMessageLocalStore

private fun ChatConversationActivity.loadMergedMessages(
    localStore: PrivateMessageLocalStore
): List<PrivateMessage> {
    return localStore.getMessages(myUid, peerId)
}
