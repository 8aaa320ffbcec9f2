/*
 * No-argument supplier that binds an owner object, a host and a text string and, when invoked,
 * passes all three to a static method picked by the mode.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import com.melvidex.bilinovel.User.UserMenuPageActivity;
import com.melvidex.bilinovel.chat.PrivateConversation;
import com.melvidex.bilinovel.utlis.FrostedSheetDialog;

public final class DialogSupplier implements functions.ResultSupplier {
    public final int mode;
    public final Object owner;
    public final base.AuthorHost host;
    public final String text;

    public DialogSupplier(Object object, base.AuthorHost host, String s2, int i) {
        this.mode = i;
        this.owner = object;
        this.host = host;
        this.text = s2;
    }

    @Override 
    public final Object invoke() {
        // Mode 0 needs a FrostedSheetDialog owner and a CirclePostDetailActivity host; any other
        // mode needs a PrivateConversation owner and a UserMenuPageActivity host. The host field
        // is typed only as base.AuthorHost, so these casts are checked only when invoke runs.
        switch (mode) {
            case 0:
                return CirclePostDetailActivity.onCopyClick(
                    (FrostedSheetDialog)owner,
                    (CirclePostDetailActivity)host,
                    (String)text
                );
            default:
                return UserMenuPageActivity.provideConversationRowAction(
                    (PrivateConversation)owner,
                    (UserMenuPageActivity)host,
                    (String)text
                );
        }
    }
}
