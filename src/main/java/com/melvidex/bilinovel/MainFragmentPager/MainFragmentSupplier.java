package com.melvidex.bilinovel.MainFragmentPager;

import com.melvidex.bilinovel.utlis.FrostedSheetDialog;

/**
 * No-argument callback for MainFragmentPager screens.
 * <p>The enclosing instance is captured in {@code owner}; each {@code kind}
 * constant maps to a distinct target method.
 */
public final class MainFragmentSupplier implements w3.a_2 {
    public final /* synthetic */ int kind;
    public final Object owner;

    /**
     * The type of owner depends on kind: 0 BookshelfFragment, 1 FrostedSheetDialog, 2
     * CirclePublishActivity, otherwise QuanziFragment. A mismatch throws ClassCastException on
     * invoke.
     */
    public /* synthetic */ MainFragmentSupplier(Object obj, int kind) {
        this.kind = kind;
        this.owner = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return BookshelfFragment.resetSearchState((BookshelfFragment) this.owner);
            case 1:
                return CirclePostDetailActivity.dismissSheet((FrostedSheetDialog) this.owner);
            case 2:
                return CirclePublishActivity.onImagePickerRequested((CirclePublishActivity) this.owner);
            default:
                return QuanziFragment.clearSearchEditFocus((QuanziFragment) this.owner);
        }
    }
}
