/*
 * No-argument action for the tag filter screen. Mode 0 runs back navigation and any other mode
 * clears the selected tags; either way, invoke returns whatever the handler returns.
 */
package com.melvidex.bilinovel;

import callbacks.ResultSupplier;

public final class TagFilterSupplier2 implements ResultSupplier {
    public final int mode;
    public final TagFilterActivity activity;

    public TagFilterSupplier2(TagFilterActivity tagFilterActivity, int n) {
        this.mode = n;
        this.activity = tagFilterActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                return TagFilterActivity.onBackNavigation(this.activity);
            }
        }
        return TagFilterActivity.clearSelectedTags(this.activity);
    }
}
