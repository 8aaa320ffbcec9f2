/*
 * Routes clicks in a chat composer drawer to a ChatComposerDrawerController static handler. Kind 0
 * goes to onEmojiButtonClick and any other kind to onUnavailableFeatureClick, with the controller
 * and the clicked view passed along.
 */
package com.melvidex.bilinovel.utlis;

import android.view.View;

public final class ChatComposerClickListener implements View.OnClickListener {
    public final ChatComposerDrawerController controller;
    public final int kind;

    public ChatComposerClickListener(ChatComposerDrawerController chatComposerDrawerController, int i) {
        this.kind = i;
        this.controller = chatComposerDrawerController;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ChatComposerDrawerController.onEmojiButtonClick(this.controller, view);
                return;
            default:
                ChatComposerDrawerController.onUnavailableFeatureClick(this.controller, view);
                return;
        }
    }
}
