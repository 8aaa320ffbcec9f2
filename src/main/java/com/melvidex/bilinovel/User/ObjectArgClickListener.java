/*
 * Sends clicks that need a second captured object, such as a page config, message text or icon, to
 * handlers in five classes. Both captured values are stored as Object and cast per mode.
 */
package com.melvidex.bilinovel.User;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvidex.bilinovel.chat.PrivateMessage;

public final class ObjectArgClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Depending on mode, the receiver may be an activity, a fragment or a plain view.
     */
    public final Object target;
    /**
     * Holds the per-click payload, for example the String copied in mode 1 or the ImageView
     * toggled in modes 3 and 4.
     */
    public final Object extra;

    public ObjectArgClickListener(Object receiver, int mode, Object extra) {
        this.mode = mode;
        this.target = receiver;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // Mode and captured types must agree. Mode 3 expects a LinearLayout plus ImageView, mode 4
        // a TextView plus ImageView, and the default a UserFragment plus UserMenuItem. Otherwise
        // onClick throws ClassCastException.
        switch(this.mode) {
            case 0:
                UserMenuPageActivity.onPageEntryClick((UserMenuPageActivity) this.target, (UserMenuPageActivity.PageConfig) this.extra, view);
                return;
            case 1:
                ChatConversationActivity.onCopyMessageClick((ChatConversationActivity) this.target, (String) this.extra, view);
                return;
            case 2:
                // Argument order differs in this case: the view comes before the message.
                ChatConversationActivity.onQuoteMessageClick((ChatConversationActivity) this.target, view, (PrivateMessage) this.extra);
                return;
            case 3:
                HelpCenterActivity.toggleSectionCard((LinearLayout) this.target, (ImageView) this.extra, view);
                return;
            case 4:
                UpdateLogActivity.toggleCard((TextView) this.target, (ImageView) this.extra, view);
                return;
            default:
                UserFragment.handleMenuItemClick((UserFragment) this.target, (UserMenuItem) this.extra, view);
                return;
        }
    }
}
