/*
 * No-argument supplier that holds an untyped target and argument, whose types the selector sets,
 * and makes the call only when invoked. TabPageRunnable casts its callback to this type for every
 * nonzero mode.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class TabPageDetailSupplier implements functions.ResultSupplier {
    public final int i;
    public final Object target;
    public final Object argument;

    public TabPageDetailSupplier(Object object, int i2, Object object2) {
        i = i2;
        target = object;
        argument = object2;
    }

    @Override // functions.ResultSupplier
    public final Object invoke() {
        // 0 takes a TabPageViewHolder and TabPageState for applyRefreshedPosts; 1 takes a
        // CirclePostDetailActivity and reply item for openReplyEditor; any other value takes the
        // activity and a CircleFeedItem for openTopicEditor.
        switch (i) {
            case 0:
                return QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder.applyRefreshedPosts((QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder) target, (QuanziFragment.TabPageState) argument);
            case 1:
                return CirclePostDetailActivity.openReplyEditor((CirclePostDetailActivity) target, (CircleReplyItem) argument);
            default:
                return CirclePostDetailActivity.openTopicEditor((CirclePostDetailActivity) target, (CircleFeedItem) argument);
        }
    }
}
