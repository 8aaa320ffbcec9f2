/*
 * Defers a tag-filter option choice until invoke runs, passing the captured activity and
 * IntFilterOption to one of three handlers. Mode 0 is for the full-flag option, mode 1 for the
 * anime option, and any other mode for a category option.
 */
package com.melvidex.bilinovel;

import callbacks.ResultSupplier;

public final class TagFilterOptionSupplier implements ResultSupplier {
    public final int mode;
    public final TagFilterActivity activity;
    public final TagFilterActivity.IntFilterOption option;

    public TagFilterOptionSupplier(TagFilterActivity tagFilterActivity, TagFilterActivity.IntFilterOption intFilterOption, int n) {
        this.mode = n;
        this.activity = tagFilterActivity;
        this.option = intFilterOption;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                return TagFilterActivity.onFullFlagOptionSelected(this.activity, this.option);
            }
            case 1: {
                return TagFilterActivity.onAnimeOptionSelected(this.activity, this.option);
            }
        }
        return TagFilterActivity.onCategoryOptionSelected(this.activity, this.option);
    }
}
