/*
 * Forwards a click on the interaction screen to one of five static InteractionActivity handlers,
 * chosen by the integer fixed at construction.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class InteractionClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final InteractionActivity activity;

    public InteractionClickListener(final InteractionActivity activity, final int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.id) {
            // Any id outside 0 to 3 counts as a click on the empty layout.
            default: {
                InteractionActivity.onEmptyLayoutClick(this.activity, view);
                break;
            }
            case 3: {
                // Ids 1 to 3 select the recommend, rating and flower tabs in order; id 0 handles
                // the navigation button.
                InteractionActivity.onFlowerTabClick(this.activity, view);
                break;
            }
            case 2: {
                InteractionActivity.onRatingTabClick(this.activity, view);
                break;
            }
            case 1: {
                InteractionActivity.onRecommendTabClick(this.activity, view);
                break;
            }
            case 0: {
                InteractionActivity.onNavigationClick(this.activity, view);
                break;
            }
        }
    }
}
