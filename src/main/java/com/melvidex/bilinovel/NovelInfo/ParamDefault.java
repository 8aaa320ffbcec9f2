/*
 * Forwards two untyped arguments to one of four static calls and returns that call's result.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

import com.melvidex.bilinovel.NovelRead.ChapterCommentAdapter;
import com.melvidex.bilinovel.NovelRead.ChapterCommentItem;
import com.melvidex.bilinovel.ads.RewardedAdManager;

import w3.Function2;
import w3.OneArgCallback;
import w3.ResultSupplier;

public final class ParamDefault implements Function2 {
    // selects which call the arguments are forwarded to
    public final int id;

    public ParamDefault(int i) {
        this.id = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int id = this.id;
        // Ids 0, 1 and 2 map to the reply item view, comment click and delayed schedule calls, and
        // any other id loads an ad. Each branch casts both arguments to its own types, so passing
        // the wrong pair for an id throws ClassCastException.
        return (id == 0) ? BookReviewReplyAdapter.noopReplyItemView((BookReplyItem) obj, (View) obj2) : (id == 1) ? ChapterCommentAdapter.onCommentItemClick((ChapterCommentItem) obj, (View) obj2) : (id == 2) ? RewardedAdManager.scheduleDelayed((Long) obj, (ResultSupplier) obj2) : RewardedAdManager.loadAd((OneArgCallback) obj, (Function2) obj2);
    }
}
