/*
 * Returns whatever the given local store holds for myUid and peerId, with no filtering here.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.chat.PrivateMessage
import com.melvidex.bilinovel.chat.PrivateMessageLocalStore

private fun ChatConversationActivity.loadLocalMessages(
    localStore: PrivateMessageLocalStore
): List<PrivateMessage> {
    return localStore.getMessages(myUid, peerId)
}
