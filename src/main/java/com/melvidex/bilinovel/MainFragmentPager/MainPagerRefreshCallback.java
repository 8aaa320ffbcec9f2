package com.melvidex.bilinovel.MainFragmentPager;

import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

/**
 * Method-reference bridge for main pager screens.
 * <p>Implements {@link SwipeRefreshLayout.OnRefreshListener} (refresh) and {@link ActivityResultCallback} (image picker)
 * with the underlying screen instance captured in {@code owner}.
 */
public final class MainPagerRefreshCallback implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback {
    public final /* synthetic */ int kind;
    public final Object owner;

    public /* synthetic */ MainPagerRefreshCallback(Object obj, int kind) {
        this.kind = kind;
        this.owner = obj;
    }

    @Override
    public void onActivityResult(Object obj) {
        // kind is ignored here. Any instance registered as the image-picker callback must hold a
        // CirclePublishActivity as owner.
        CirclePublishActivity.onImagesPicked((CirclePublishActivity) this.owner, (List) obj);
    }

    @Override
    public void onRefresh() {
        // Kind 0 refreshes a BookStoreFragment. Every other value, including negatives, treats
        // owner as a BookshelfFragment.
        switch (this.kind) {
            case 0:
                BookStoreFragment.refreshAll((BookStoreFragment) this.owner);
                return;
            default:
                BookshelfFragment.refreshBookshelf((BookshelfFragment) this.owner);
                return;
        }
    }
}
