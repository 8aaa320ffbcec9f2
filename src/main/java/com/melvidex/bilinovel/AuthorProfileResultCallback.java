/*
 * Receives the outcome of loading an author's novel list and hands it to the captured profile
 * activity. Mode 0 treats the argument as the loaded List, and any other mode treats it as the
 * Throwable that ended the request.
 */
package com.melvidex.bilinovel;

import java.util.List;

import callbacks.OneArgCallback;

public final class AuthorProfileResultCallback implements OneArgCallback {
    public final int mode;
    public final AuthorProfileActivity activity;

    public AuthorProfileResultCallback(AuthorProfileActivity authorProfileActivity, int n) {
        this.mode = n;
        this.activity = authorProfileActivity;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            case 0: {
                return AuthorProfileActivity.onAuthorNovelsLoaded(this.activity, (List)object);
            }
        }
        return AuthorProfileActivity.onAuthorNovelsError(this.activity, (Throwable)object);
    }
}
