/*
 * Runnable that passes a stored token to a socket manager's reconnect call. Kind 0 targets
 * ChatSocketManager.reconnectForToken, and any other kind targets
 * NotificationSocketManager.reconnectIfTokenMatches.
 */
package com.melvidex.bilinovel.chat;

import com.melvidex.bilinovel.notification.NotificationSocketManager;

public final class SocketReconnectTask implements Runnable {
    public final int kind;
    public final String token;

    public SocketReconnectTask(String token, int kind) {
        this.kind = kind;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ChatSocketManager.reconnectForToken(this.token);
                return;
            default:
                NotificationSocketManager.reconnectIfTokenMatches(this.token);
                return;
        }
    }
}
