/*
 * Maps click events in a ChatConversationActivity to its quote-clearing, back, block and send
 * handlers through a mode set at construction.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class ChatClickListener implements View.OnClickListener {
    public final int mode;
    public final ChatConversationActivity target;

    public ChatClickListener(ChatConversationActivity receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 to 2 are explicit. Any other value sends the message, so an unexpected mode acts
        // as the send button instead of doing nothing.
        switch(this.mode) {
            case 0:
                ChatConversationActivity.onClearQuoteClick(this.target, view);
                return;
            case 1:
                ChatConversationActivity.onBackClick(this.target, view);
                return;
            case 2:
                ChatConversationActivity.onBlockButtonClick(this.target, view);
                return;
            default:
                ChatConversationActivity.onSendClick(this.target, view);
                return;
        }
    }
}
