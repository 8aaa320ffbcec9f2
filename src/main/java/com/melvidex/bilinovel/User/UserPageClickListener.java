/*
 * Routes clicks from many screens through one listener. The mode selects a static handler, and the
 * stored receiver is cast to that handler's type. The receiver may be an activity, fragment, view
 * holder, row, k_2 object or ImageView, and twelve handlers share this path.
 */
package com.melvidex.bilinovel.User;

import android.view.View;
import android.widget.ImageView;

import f.k_2;

public final class UserPageClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Declared as Object because its real type depends entirely on mode. The constructor's caller
     * decides the pairing.
     */
    public final Object target;

    public UserPageClickListener(Object receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final void onClick(View view) {
        // Each case casts the receiver, so a mode paired with the wrong receiver throws
        // ClassCastException on click, not at construction.
        switch(this.mode) {
            case 0:
                UserMenuPageActivity.onMessageRowClick((UserMenuPageActivity.MessageRow) this.target, view);
                return;
            case 1:
                AvatarGalleryActivity.onNavigationClick((AvatarGalleryActivity) this.target, view);
                return;
            case 2:
                // Mode 2 targets a view holder, so a list item handles its own click.
                AvatarGalleryActivity.AvatarImageAdapter.ImageViewHolder.onItemClick((AvatarGalleryActivity.AvatarImageAdapter.ImageViewHolder) this.target, view);
                return;
            case 3:
                ChatConversationActivity.onDismissDialogClick((k_2) this.target, view);
                return;
            case 4:
                HelpCenterActivity.finishActivity((HelpCenterActivity) this.target, view);
                return;
            case 5:
                NotLoginFragment.handleClick((NotLoginFragment) this.target, view);
                return;
            case 6:
                PrivacyPolicyActivity.onBackClicked((PrivacyPolicyActivity) this.target, view);
                return;
            case 7:
                UpdateLogActivity.onBackClicked((UpdateLogActivity) this.target, view);
                return;
            case 8:
                UserDetailActivity.onBackClicked((UserDetailActivity) this.target, view);
                return;
            case 9:
                UserFragment.handleClick((UserFragment) this.target, view);
                return;
            case 10:
                // Mode 10 expects an ActivityInitSupplier, not the fragment itself.
                UserFragment.handleActionClick((ActivityInitSupplier) this.target, view);
                return;
            default:
                // Any mode above 10 or below 0 ends here and needs an ImageView receiver.
                UserFragment.handleImageClick((ImageView) this.target, view);
                return;
        }
    }
}
