/*
 * Connects one-argument callbacks to static activity handlers, calling each with the stored
 * activity first and the callback argument cast to the handler's type. Mode 0 takes a Throwable,
 * mode 1 a BookItem, modes 2 and 3 a BookReviewItem, and any other value a ChapterEntity. The
 * activity is fixed at construction, so the callback stays bound to that one instance.
 */
package com.melvidex.bilinovel;

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;
import com.melvidex.bilinovel.NovelInfo.BookReviewItem;
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity;

import functions.OneArgCallback;

public final class NovelInfoResultCallback2 implements OneArgCallback {
    public final int mode;
    public final NovelInfoActivity activity;

    public NovelInfoResultCallback2(NovelInfoActivity novelInfoActivity, int mode) {
        this.mode = mode;
        this.activity = novelInfoActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        // Held as Object and cast back in each branch. That cast cannot fail, because the field is
        // declared as NovelInfoActivity.
        Object target = this.activity;
        switch (this.mode) {
            case 0:
                return NovelInfoActivity.onFirstChapterError((NovelInfoActivity) target, (Throwable) obj);
            case 1:
                return NovelInfoActivity.onBookRefreshed((NovelInfoActivity) target, (BookItem) obj);
            case 2:
                return NovelInfoActivity.onBookReviewItemClick((NovelInfoActivity) target, (BookReviewItem) obj);
            case 3:
                return NovelInfoActivity.onBookReviewClicked((NovelInfoActivity) target, (BookReviewItem) obj);
            default:
                return NovelInfoActivity.onChapterSelected((NovelInfoActivity) target, (ChapterEntity) obj);
        }
    }
}
