/*
 * Defers an action that needs one item and returns its result through invoke(). Host and item are
 * stored as Object and cast there, and the kind picks the screen type, item type and handler
 * together. Most kinds target UserMenuPageActivity, but kind 0 targets SystemSettingActivity and
 * kind 1 targets UserFragment.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

import com.melvidex.bilinovel.NovelInfo.BookReplyItem;
import com.melvidex.bilinovel.NovelInfo.BookReviewItem;
import com.melvidex.bilinovel.NovelRead.ChapterCommentItem;
import com.melvidex.bilinovel.User.Entity.UserEntity;
import com.melvidex.bilinovel.notification.AppNotification;
import com.melvidex.bilinovel.utlis.ChineseMode;

import functions.ResultSupplier;

public final class UserMenuDataSupplier implements ResultSupplier
{
    public final Object host;
    public final int kind;
    public final Object item;
    
    public UserMenuDataSupplier(final Object host, final int kind, final Object item) {
        this.kind = kind;
        this.host = host;
        this.item = item;
    }
    
    @Override
    public final Object invoke() {
        // 0 restarts SystemSettingActivity with a ChineseMode and 1 passes a View to
        // UserFragment.onEntryClick. Kinds 2 to 5 pass a BookReviewItem, an AppNotification, a
        // UserEntity or a ChapterCommentItem to UserMenuPageActivity, and any other kind passes a
        // BookReplyItem. A host or item of the wrong class fails with ClassCastException at invoke
        // time.
        switch (this.kind) {
            default: {
                return UserMenuPageActivity.provideBookReplyRowAction((UserMenuPageActivity)this.host, (BookReplyItem)this.item);
            }
            case 0: {
                return SystemSettingActivity.restartWithConvertMode((SystemSettingActivity)this.host, (ChineseMode)this.item);
            }
            case 1: {
                return UserFragment.onEntryClick((UserFragment)this.host, (View)this.item);
            }
            case 2: {
                return UserMenuPageActivity.toReviewMessageRow2((UserMenuPageActivity)this.host, (BookReviewItem)this.item);
            }
            case 3: {
                return UserMenuPageActivity.onNotificationRowClick((UserMenuPageActivity)this.host, (AppNotification)this.item);
            }
            case 4: {
                return UserMenuPageActivity.applyProfileEntity((UserMenuPageActivity)this.host, (UserEntity)this.item);
            }
            case 5: {
                return UserMenuPageActivity.bindMyChapterRows2((UserMenuPageActivity)this.host, (ChapterCommentItem)this.item);
            }
        }
    }
}
