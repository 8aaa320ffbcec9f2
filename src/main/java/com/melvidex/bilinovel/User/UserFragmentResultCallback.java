/*
 * Single ActivityResultCallback type for UserFragment, serving several result launchers whose
 * result objects differ. The kind code decides how the result is cast and handled.
 */
package com.melvidex.bilinovel.User;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class UserFragmentResultCallback implements ActivityResultCallback
{
    public final UserFragment fragment;
    public final int kind;
    
    public UserFragmentResultCallback(final UserFragment fragment, final int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
    
    @Override
    public final void onActivityResult(final Object o) {
        // 0 is a login ActivityResult, 1 a picked image Uri, 2 a permission result Map, and any
        // other value a settings ActivityResult. Each launcher must be given the kind whose cast
        // matches its result type.
        switch (this.kind) {
            case 0: {
                UserFragment.onLoginResult(this.fragment, (ActivityResult)o);
                break;
            }
            case 1: {
                UserFragment.onImagePicked(this.fragment, (Uri)o);
                break;
            }
            case 2: {
                UserFragment.onPermissionsResult(this.fragment, (Map)o);
                break;
            }
            default: {
                UserFragment.onSettingsResult(this.fragment, (ActivityResult)o);
                break;
            }
        }
    }
}
