/*
 * Holds only a kind number and maps a single argument through one of eleven static functions,
 * casting the argument to the type each one expects. Kind 0 maps a chapter request and kind 2
 * handles a background error. Kind 1, kinds 3 to 9 and any other value go to the post and reply
 * handlers.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity;

/**
 * Capture-free single-argument callbacks for MainFragmentPager screens,
 * selected by {@code kind}.
 */
public final class MainFragmentMapper implements w3.l_2 {
    public final /* synthetic */ int kind;

    public /* synthetic */ MainFragmentMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return BookshelfFragment$loadReadingHistory$1$localHistory$1.chapterSequence((ChapterRequestEntity) obj);
            case 1:
                return QuanziFragment.QuanziPostAdapter.ignorePostLinkClick((Long) obj);
            case 2:
                return BookshelfFragment.onBackgroundError((Throwable) obj);
            case 3:
                return CirclePostReplyAdapter.ignoreReplyClick((CircleReplyItem) obj);
            case 4:
                return CirclePostReplyAdapter.ignoreReplyLongClick((CircleReplyItem) obj);
            case 5:
                return CirclePostReplyAdapter.ignoreTextAction((CharSequence) obj);
            case 6:
                return CirclePostReplyAdapter.ignoreReplyAction((CircleReplyItem) obj);
            case 7:
                return CirclePostReplyAdapter.ignoreIndexClick((Integer) obj);
            case 8:
                return CirclePostReplyAdapter.ignoreLinkClick((String) obj);
            case 9:
                return CirclePostReplyAdapter.ignoreMentionClick((String) obj);
            // Kind 10 and every value beyond it cast the argument to Long without unboxing, so the
            // argument must be a Long or null.
            default:
                return CirclePostReplyAdapter.ignoreUserClick((Long) obj);
        }
    }
}
