/*
 * Click listener shared by the UserMenuPageActivity page entries. Each instance holds the activity
 * and a kind code, and a click passes the activity and the view to the static handler that kind
 * selects.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class UserMenuClickListener implements View.OnClickListener
{
    public final UserMenuPageActivity activity;
    public final int kind;
    
    public UserMenuClickListener(final UserMenuPageActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // 0 profile page, 1 reviews page, 2 bindPage2, 3 my posts page, 4 interaction notices, 5
        // author page, 6 bindAuthorPage2, 7 post timeline load more and 8 privacy entry. Any other
        // value, for example 9, goes to bindMessagesPage2.
        switch (this.kind) {
            default: {
                // Catch-all branch, so a kind outside 0 to 8 still runs a handler rather than
                // being ignored.
                UserMenuPageActivity.bindMessagesPage2(this.activity, view);
                break;
            }
            case 0: {
                UserMenuPageActivity.onProfilePageClick(this.activity, view);
                break;
            }
            case 1: {
                UserMenuPageActivity.onReviewsPageClick(this.activity, view);
                break;
            }
            case 2: {
                UserMenuPageActivity.bindPage2(this.activity, view);
                break;
            }
            case 3: {
                UserMenuPageActivity.onMyPostsPageClick(this.activity, view);
                break;
            }
            case 4: {
                UserMenuPageActivity.onInteractionNoticesClick(this.activity, view);
                break;
            }
            case 5: {
                UserMenuPageActivity.onAuthorPageClick(this.activity, view);
                break;
            }
            case 6: {
                UserMenuPageActivity.bindAuthorPage2(this.activity, view);
                break;
            }
            case 7: {
                UserMenuPageActivity.onPostTimelineLoadMoreClick(this.activity, view);
                break;
            }
            case 8: {
                UserMenuPageActivity.onPrivacyEntryClick(this.activity, view);
                break;
            }
        }
    }
}
