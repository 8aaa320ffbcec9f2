/*
 * Defers one call that pairs an owner with a single item, returning that call's result. The
 * selector decides both the owner's class and the item's class.
 */
package com.melvidex.bilinovel.NovelInfo;

import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity;

import w3.ResultSupplier;

public final class SpoilerRevealListener implements ResultSupplier {
    // selects which call is made
    public final int id;
    /**
     * Owner and item are stored untyped and cast in invoke, so they must match the id given at
     * construction.
     */
    public final Object owner;
    public final Object item;

    public SpoilerRevealListener(final Object owner, final int id, final Object item) {
        this.id = id;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            // Any id outside 0 to 2 treats the pair as a volume adapter and a chapter.
            default: {
                return VolumeCoverAdapter.onVolumeClicked((VolumeCoverAdapter) this.owner, (ChapterEntity) this.item);
            }
            case 2: {
                // Ids 0 and 2 reveal a review spoiler, through the list adapter and the reply
                // adapter respectively; id 1 requests a reply edit.
                return BookReviewReplyAdapter.revealReviewSpoiler((BookReviewReplyAdapter) this.owner, (BookReviewItem) this.item);
            }
            case 1: {
                return BookReviewDetailActivity.onReplyEditRequested((BookReviewDetailActivity) this.owner, (BookReplyItem) this.item);
            }
            case 0: {
                return BookReviewAdapter.revealSpoilerFromClick((BookReviewAdapter) this.owner, (BookReviewItem) this.item);
            }
        }
    }
}
