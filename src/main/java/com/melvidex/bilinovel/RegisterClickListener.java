/*
 * Click listener for the registration screen's four buttons. It forwards the stored
 * RegisterActivity and the clicked view to the handler its variant names.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class RegisterClickListener implements android.view.View.OnClickListener {
    public final int variant;
    public final RegisterActivity activity;

    public RegisterClickListener(RegisterActivity registerActivity, int variant) {
        this.variant = variant;
        this.activity = registerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int variant = this.variant;
        RegisterActivity registerActivity = this.activity;
        // Variants 0 to 2 are explicit, and 3 or any other value runs onRegisterButtonClick, so a
        // wrong variant triggers that handler instead of being ignored.
        switch (variant) {
            case 0:
                RegisterActivity.onBackButtonClick(registerActivity, view);
                break;
            case 1:
                RegisterActivity.onBackToLoginClick(registerActivity, view);
                break;
            case 2:
                RegisterActivity.onSendEmailCodeClick(registerActivity, view);
                break;
            default:
                RegisterActivity.onRegisterButtonClick(registerActivity, view);
                break;
        }
    }
}
