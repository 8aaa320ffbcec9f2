/*
 * Wires the login screen's secondary buttons to static LoginActivity handlers. Mode 0 opens
 * password recovery, mode 1 starts registration, and any other mode opens the privacy policy. Each
 * call passes the captured activity and the clicked view.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity loginActivity, int n) {
        this.mode = n;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                LoginActivity.openPasswordRecovery(this.activity, view);
                return;
            }
            case 1: {
                LoginActivity.onRegisterClicked(this.activity, view);
                return;
            }
        }
        LoginActivity.openPrivacyPolicy(this.activity, view);
    }
}
