/*
 * Maps an integer selector to one no-argument factory or action call and returns that call's
 * result as an Object. This lets a single ResultSupplier class stand in for many suppliers across
 * the reader, user, author, ad and review screens. The class holds only the selector and caches
 * nothing, so each invoke makes a fresh call. Any reuse of a result depends on the called method.
 */
package com.melvidex.bilinovel.NovelInfo;

import com.melvidex.bilinovel.NovelReadActivity;
import com.melvidex.bilinovel.User.SystemSettingActivity;
import com.melvidex.bilinovel.User.UserFragment;
import com.melvidex.bilinovel.User.UserMenuPageActivity;
import com.melvidex.bilinovel.ads.AdRewardRepository;
import com.melvidex.bilinovel.ads.RewardedAdManager;
import com.melvidex.bilinovel.author.AuthorChapterEditorActivity;
import com.melvidex.bilinovel.author.AuthorNovelEditActivity;
import com.melvidex.bilinovel.author.AuthorWorkManageActivity;
import com.melvidex.bilinovel.author.AuthorZoneActivity;
import com.melvidex.bilinovel.http.ApiFailurePolicy;
import com.melvidex.bilinovel.http.NetworkRequestUtil;

import w3.ResultSupplier;

public final class ApiServiceInitializer implements ResultSupplier {
    // selects which factory or action is invoked
    public final int id;

    /**
     * The id never changes after construction; for example, an instance built with 9 calls
     * UserMenuPageActivity.createBookApiService on every invoke.
     */
    public ApiServiceInitializer(final int id) {
        this.id = id;
    }

    @Override
    public final Object invoke() {
        // Cases run from 28 down to 0, but each id matches only one label, so their order has no
        // effect on which call is made.
        switch (this.id) {
            // Every id without a label falls through to the logout unit instead of failing,
            // including negative values and values above 28.
            default: {
                return NetworkRequestUtil.unitForLogout();
            }
            case 28: {
                return NetworkRequestUtil.unitForChapter();
            }
            case 27: {
                return NetworkRequestUtil.unitForProfileUpdate();
            }
            case 26: {
                return ApiFailurePolicy.nowMillis();
            }
            // Ids 21 to 25 call into the author-area activities, and ids 18 to 20 call into the ad
            // classes.
            case 25: {
                return AuthorZoneActivity.provideVoteApiService();
            }
            case 24: {
                return AuthorZoneActivity.getAuthorApiService();
            }
            case 23: {
                return AuthorWorkManageActivity.createApiService();
            }
            case 22: {
                return AuthorNovelEditActivity.createApiService();
            }
            case 21: {
                return AuthorChapterEditorActivity.createChapterEditorApiService();
            }
            case 20: {
                return RewardedAdManager.createLoader();
            }
            case 19: {
                return RewardedAdManager.createMainHandler();
            }
            case 18: {
                return AdRewardRepository.getSharedService();
            }
            // Ids 8 to 17 all call UserMenuPageActivity, but they mix service factories with row
            // and callback providers. Neighbouring ids can therefore return objects of unrelated
            // types, and callers must cast to match the id they chose.
            case 17: {
                return UserMenuPageActivity.createNotificationApiService();
            }
            case 16: {
                return UserMenuPageActivity.myPostListRow();
            }
            case 15: {
                return UserMenuPageActivity.provideMyChapterRowsAction();
            }
            case 14: {
                return UserMenuPageActivity.interactionNoticeRow();
            }
            case 13: {
                return UserMenuPageActivity.emptyMyPostReplyCallback();
            }
            case 12: {
                return UserMenuPageActivity.provideMessageErrorResult();
            }
            case 11: {
                return UserMenuPageActivity.myReviewReplyRow();
            }
            case 10: {
                return UserMenuPageActivity.getMyReviewListUnit();
            }
            case 9: {
                return UserMenuPageActivity.createBookApiService();
            }
            case 8: {
                return UserMenuPageActivity.providePrivateMessageApiService();
            }
            case 7: {
                // Ids 5 to 7 call the reader, settings and user fragment; ids 0 to 4 call screens
                // in this package.
                return UserFragment.createUserFragmentAction();
            }
            case 6: {
                return SystemSettingActivity.emptyAction();
            }
            case 5: {
                return NovelReadActivity.animateReaderOverlay2();
            }
            case 4: {
                return EggGiftBottomSheetFragment.createApiService();
            }
            case 3: {
                return BookReviewReplyAdapter.noopReviewDislikeClick();
            }
            case 2: {
                return BookReviewReplyAdapter.noopReviewLikeClick();
            }
            case 1: {
                return BookReviewPublishActivity.createBookApiService();
            }
            case 0: {
                return BookReviewDetailActivity.createNotificationApiService();
            }
        }
    }
}
