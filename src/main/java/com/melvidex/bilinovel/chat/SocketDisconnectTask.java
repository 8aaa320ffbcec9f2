package com.melvidex.bilinovel.chat;

import com.melvidex.bilinovel.notification.NotificationSocketManager;

/**
 * Kind 0 hands the token to the chat socket manager; any other kind hands it to the notification
 * socket manager.
 */
public final class SocketDisconnectTask implements Runnable {
    public final int kind;
    public final String target;

    public SocketDisconnectTask(String str, int i) {
        this.kind = i;
        this.target = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ChatSocketManager.reconnectForToken(this.target);
                return;
            default:
                NotificationSocketManager.reconnectIfTokenMatches(this.target);
                return;
        }
    }
}
