/*
 * Two-argument callback routed to NovelInfoActivity or TagFilterActivity. The variant decides both
 * the host cast and the types the two arguments are cast to.
 */
package com.melvidex.bilinovel;

import android.widget.ImageView;

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity;
import com.melvidex.bilinovel.NovelInfo.NovelRecommendationLoader;

import java.util.List;

public final class SectionCallback implements functions.Function2 {
    public final int variant;
    public final base.AuthorHost host;

    public SectionCallback(base.AuthorHost host, int variant) {
        this.variant = variant;
        this.host = host;
    }

    @Override // functions.Function2
    public final Object invoke(Object first, Object second) {
        switch (this.variant) {
            case 0:
                // Variant 0 takes a Section first and a coroutines.Continuation second.
                return NovelInfoActivity$loadRecommendationSections$3.loadFirstPageRecommendations((NovelInfoActivity) this.host, (NovelRecommendationLoader.Section) first, (coroutines.Continuation) second);
            case 1:
                return NovelInfoActivity.loadRecommendationSections((NovelInfoActivity) this.host, (List) first, (String) second);
            case 2:
                // Variant 2 pairs a NovelResponseEntity with the ImageView it is bound to.
                return NovelInfoActivity.bindNovelCover((NovelInfoActivity) this.host, (NovelResponseEntity) first, (ImageView) second);
            default:
                // Reached by 3 and any other value, this path unboxes both arguments from Float,
                // so a null argument throws NullPointerException.
                return TagFilterActivity.onRatingRangeChanged((TagFilterActivity) this.host, ((Float) first).floatValue(), ((Float) second).floatValue());
        }
    }
}
