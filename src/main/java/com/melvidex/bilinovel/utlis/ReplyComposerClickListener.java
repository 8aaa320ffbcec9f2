/*
 * Routes clicks in a reply composer drawer to a ReplyComposerDrawerController static handler
 * picked by kind. Kind 0 goes to the emoji button handler, 1 to the code button handler and any
 * other kind to the image button handler. Each handler receives the controller and the clicked
 * view.
 */
package com.melvidex.bilinovel.utlis;

import android.view.View;

public final class ReplyComposerClickListener implements View.OnClickListener {
    public final ReplyComposerDrawerController controller;
    public final int kind;

    public ReplyComposerClickListener(ReplyComposerDrawerController replyComposerDrawerController, int i) {
        this.kind = i;
        this.controller = replyComposerDrawerController;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ReplyComposerDrawerController.onEmojiButtonClick(this.controller, view);
                return;
            case 1:
                ReplyComposerDrawerController.onCodeButtonClick(this.controller, view);
                return;
            default:
                ReplyComposerDrawerController.onImageButtonClick(this.controller, view);
                return;
        }
    }
}
