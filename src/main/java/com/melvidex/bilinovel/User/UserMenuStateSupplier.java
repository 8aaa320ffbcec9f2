/*
 * Exposes fourteen no-argument UserMenuPageActivity actions through one ResultSupplier class. Each
 * instance fixes a kind code, and invoke() runs the matching static method with the stored
 * activity and returns its result unchanged.
 */
package com.melvidex.bilinovel.User;

import functions.ResultSupplier;

public final class UserMenuStateSupplier implements ResultSupplier
{
    public final UserMenuPageActivity activity;
    /**
     * Selects the action; being final, one instance always runs the same action.
     */
    public final int kind;
    
    public UserMenuStateSupplier(final UserMenuPageActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke() {
        // Kinds 0 through 12 each name one handler, for example 0 resolves personal content, 2
        // retries the profile page, 7 the profile error action and 12 builds the content deletion
        // UI. Any other value, for example 13 or -1, cycles the review sort.
        switch (this.kind) {
            default: {
                return UserMenuPageActivity.cycleReviewSortAction(this.activity);
            }
            case 0: {
                return UserMenuPageActivity.resolvePersonalContent(this.activity);
            }
            case 1: {
                return UserMenuPageActivity.providePostNoticeEntryAction(this.activity);
            }
            case 2: {
                return UserMenuPageActivity.retryProfilePage(this.activity);
            }
            case 3: {
                return UserMenuPageActivity.mentionNoticeEntryRow(this.activity);
            }
            case 4: {
                return UserMenuPageActivity.bindReviewsPage2(this.activity);
            }
            case 5: {
                return UserMenuPageActivity.provideMyReviewListAction(this.activity);
            }
            case 6: {
                return UserMenuPageActivity.buildReviewNoticeEntryAction(this.activity);
            }
            case 7: {
                return UserMenuPageActivity.profileErrorUnit(this.activity);
            }
            case 8: {
                return UserMenuPageActivity.provideInteractionNoticesAction(this.activity);
            }
            case 9: {
                return UserMenuPageActivity.provideMessagesPageAction(this.activity);
            }
            case 10: {
                return UserMenuPageActivity.onProfileLoaded(this.activity);
            }
            case 11: {
                return UserMenuPageActivity.bindMyChapterRowsAction(this.activity);
            }
            case 12: {
                return UserMenuPageActivity.createContentDeletionUi(this.activity);
            }
        }
    }
}
