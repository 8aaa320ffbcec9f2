/*
 * One-argument callback shared by several screens. The two captured slots change meaning with
 * mode, and the invoke argument is cast to the type each handler expects.
 */
package com.melvidex.bilinovel;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;
import com.melvidex.bilinovel.User.Entity.UserEntity;
import com.melvidex.bilinovel.http.NetworkRequestUtil;

import java.util.ArrayList;

import callbacks.OneArgCallback;

public final class MultiCallback implements OneArgCallback {
    public final int mode;
    public final Object owner;
    public final Object extra;

    public MultiCallback(Object object, int n, Object object2) {
        this.mode = n;
        this.owner = object;
        this.extra = object2;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            case 0: {
                // Login case: owner is the LoginActivity, extra is the NetworkRequestUtil, and the
                // argument is a token String.
                return LoginActivity.onLoginTokenReceived((LoginActivity)this.owner, (NetworkRequestUtil)this.extra, (String)object);
            }
            case 1: {
                // Here the roles are swapped: owner carries a String and extra carries the
                // NovelInfoActivity, while the argument is an Integer.
                return NovelInfoActivity.showRatingDialogResult((Integer)object, (NovelInfoActivity)this.extra, (String)this.owner);
            }
            case 2: {
                return NovelInfoActivity.onLoadVolumeCoversError((TextView)this.owner, (NovelInfoActivity)this.extra, (Throwable)object);
            }
            case 3: {
                // Owner is the NovelInfoActivity and extra is an ArrayList; both are passed with
                // the received BookItem.
                return NovelInfoActivity.handleCurrentBookItem((NovelInfoActivity)this.owner, (ArrayList)this.extra, (BookItem)object);
            }
        }
        // Any mode outside 0 to 3 lands here, treating owner as a RegisterActivity and extra as
        // SharedPreferences.
        return RegisterActivity.onUserInfoLoaded((RegisterActivity)this.owner, (SharedPreferences)this.extra, (UserEntity)object);
    }
}
