/*
 * Forwards clicks on the profile edit screen's save and close controls to static
 * ProfileEditActivity handlers, along with the clicked view.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class ProfileEditClickListener implements View.OnClickListener
{
    public final ProfileEditActivity activity;
    public final int kind;
    
    public ProfileEditClickListener(final ProfileEditActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // Kind 0 closes; any other kind saves.
        switch (this.kind) {
            default: {
                ProfileEditActivity.onSaveClicked(this.activity, view);
                break;
            }
            case 0: {
                ProfileEditActivity.onCloseClicked(this.activity, view);
                break;
            }
        }
    }
}
