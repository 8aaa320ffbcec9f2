/*
 * Click handler for the author profile screen that passes the captured activity and the clicked
 * view to a static handler chosen by mode.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class AuthorProfileClickListener implements View.OnClickListener {
    public final int mode;
    public final AuthorProfileActivity activity;

    public AuthorProfileClickListener(AuthorProfileActivity authorProfileActivity, int n) {
        this.mode = n;
        this.activity = authorProfileActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                AuthorProfileActivity.onBackClicked(this.activity, view);
                return;
            }
        }
        // Every mode but 0 retries the signature load.
        AuthorProfileActivity.onSignatureRetryClick(this.activity, view);
    }
}
