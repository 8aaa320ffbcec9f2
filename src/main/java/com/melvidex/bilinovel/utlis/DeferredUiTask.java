/*
 * Runnable that holds two values and runs one deferred UI step chosen by kind. Kind 0 hands an
 * AvatarPayload to AvatarLoader.deliverPayload with a String key. Kind 1 calls
 * AvatarLoader.loadAndPost with a String and a List. Any other kind calls
 * ForumTagInputHelper.showKeyboard.
 */
package com.melvidex.bilinovel.utlis;

import android.content.Context;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

public final class DeferredUiTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public DeferredUiTask(Object obj, int i, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AvatarLoader.deliverPayload((String) first, (AvatarLoader.AvatarPayload) second);
                return;
            case 1:
                AvatarLoader.loadAndPost((String) first, (List) second);
                return;
            default:
                // In this case the Context is first and the text input second, which is the
                // reverse of how the two values are named.
                TextInputEditText input = (TextInputEditText) second;
                ForumTagInputHelper.showKeyboard((Context) first, input);
                return;
        }
    }
}
