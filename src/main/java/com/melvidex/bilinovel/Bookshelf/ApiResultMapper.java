/*
 * Adapts a one-argument callback to a set of static functions spread across the app, with an
 * integer mode choosing which one an instance forwards to. invoke casts its single argument to the
 * type that function expects and returns the function's result unchanged. No state besides the
 * mode is kept, so one instance can serve any number of calls. Modes 0 to 23 each map to one
 * function, and any other mode, including negatives, goes to the default branch.
 */
package com.melvidex.bilinovel.Bookshelf;

import fans.BookFansClickListener;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.melvidex.bilinovel.MainActivity;
import com.melvidex.bilinovel.NovelInfo.BookCoverMotion;
import com.melvidex.bilinovel.NovelInfo.BookReplyItem;
import com.melvidex.bilinovel.NovelInfo.BookReviewAdapter;
import com.melvidex.bilinovel.NovelInfo.BookReviewItem;
import com.melvidex.bilinovel.NovelInfo.BookReviewReplyAdapter;
import com.melvidex.bilinovel.NovelInfo.RatingBottomSheetDialog;
import com.melvidex.bilinovel.NovelInfoActivity;
import com.melvidex.bilinovel.NovelRead.ChapterCommentAdapter;
import com.melvidex.bilinovel.NovelRead.ChapterCommentItem;
import com.melvidex.bilinovel.NovelRead.ChapterCommentPageController;
import com.melvidex.bilinovel.NovelRead.ChapterCommentPageController$gestureDetector$1;
import com.melvidex.bilinovel.NovelReadActivity;
import com.melvidex.bilinovel.ads.RewardedAdManager;
import com.melvidex.bilinovel.http.NetworkRequestUtil;
import com.melvidex.bilinovel.http.Retrofit.ApiAvailabilityInterceptor;
import com.melvidex.bilinovel.http.Retrofit.DebugRequestParamLoggingInterceptor;

import java.util.List;

import functions.OneArgCallback;

public final class ApiResultMapper implements OneArgCallback {
    /**
     * Selects the target function. It is set in the constructor and never reassigned, so the
     * mapping for an instance is fixed.
     */
    public final int mode;

    public ApiResultMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object any) {
        switch (this.mode) {
            case 0:
                return BookshelfRepository.Companion.newChanges((Long)any);
            case 1:
                return MainActivity.onStartupCheckAfterVersionCheck((Activity)any);
            case 2:
                return BookCoverMotion.unwrapBaseContext((Context)any);
            case 3:
                return BookReviewAdapter.ignoreItemClick((BookReviewItem)any);
            case 4:
                return BookReviewReplyAdapter.resolveReferenceFloor((Integer)any);
            case 5:
                return BookReviewReplyAdapter.resolveReferencePoster((String)any);
            case 6:
                return BookReviewReplyAdapter.noopReferenceClick((Long)any);
            case 7:
                return BookReviewReplyAdapter.noopReplyLikeClick((BookReplyItem)any);
            case 8:
                return BookReviewReplyAdapter.noopReplyDislikeClick((BookReplyItem)any);
            case 9:
                return BookReviewReplyAdapter.defaultCanShowReplyActions((BookReplyItem)any);
            case 10:
                return RatingBottomSheetDialog.ignoreRatingValue((Integer)any);
            case 11:
                return NovelInfoActivity.handleRefreshNovelInfoError((Throwable)any);
            case 12:
                return ChapterCommentAdapter.defaultCommentClick((ChapterCommentItem)any);
            case 13:
                return ChapterCommentAdapter.defaultCommentLikeClick((ChapterCommentItem)any);
            case 14:
                return ChapterCommentAdapter.defaultCommentDislikeClick((ChapterCommentItem)any);
            case 15:
                return ChapterCommentAdapter.defaultBooleanResult((Boolean)any);
            case 16:
                return ChapterCommentPageController.unwrapBaseContext((Context)any);
            case 17:
                return ChapterCommentPageController$gestureDetector$1.getParentView((View)any);
            case 18:
                return NovelReadActivity.handleBookCoverLoadError((Throwable)any);
            case 19:
                return NovelReadActivity.handleTextResult((String)any);
            case 20:
                return RewardedAdManager.ignoreResult((Boolean)any);
            case 21:
                return NetworkRequestUtil.identityArticleTags((List)any);
            case 22:
                return NetworkRequestUtil.identityCarousel((List)any);
            case 23:
                return ApiAvailabilityInterceptor.acceptInitLog((String)any);
            // Reached by mode 24 and by any value outside 0 to 23, so a mistyped mode is not
            // rejected. It is routed here and then cast to BookFansClickListener.
            default:
                return DebugRequestParamLoggingInterceptor.redactJsonMatch((BookFansClickListener)any);
        }
    }
}
