/*
 * Supplies zero-argument actions that confirm blocking or unblocking the chat peer, with the call
 * deferred until invoke runs.
 */
package com.melvidex.bilinovel.User;

public final class ChatConversationSupplier implements w3.a_2 {
    public final int mode;
    public final ChatConversationActivity target;

    public ChatConversationSupplier(ChatConversationActivity receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final Object invoke() {
        // Mode 0 unblocks the peer. Every other mode blocks it, and the handler's return value is
        // passed back as is.
        switch(this.mode) {
            case 0:
                return ChatConversationActivity.onUnblockPeerConfirmed(this.target);
            default:
                return ChatConversationActivity.onBlockPeerConfirmed(this.target);
        }
    }
}
