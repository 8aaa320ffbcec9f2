/*
 * Runnable that performs a deferred save into a PrivateMessageLocalStore. Kind 0 saves one
 * PrivateMessage and any other kind saves a List, both under the given messageId.
 */
package com.melvidex.bilinovel.chat;

import java.util.List;

public final class PrivateMessageStoreTask implements Runnable {
    public final int kind;
    public final PrivateMessageLocalStore store;
    /**
     * Cast at run time to PrivateMessage or List according to kind, so a mismatched payload fails
     * only when the task runs, not when it is built.
     */
    public final Object payload;
    public final long messageId;

    public PrivateMessageStoreTask(PrivateMessageLocalStore privateMessageLocalStore, long j, Object obj, int i) {
        this.kind = i;
        this.store = privateMessageLocalStore;
        this.messageId = j;
        this.payload = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PrivateMessageLocalStore.runSaveMessage(this.store, this.messageId, (PrivateMessage) this.payload);
                return;
            default:
                PrivateMessageLocalStore.runSaveMessages(this.store, this.messageId, (List) this.payload);
                return;
        }
    }
}
