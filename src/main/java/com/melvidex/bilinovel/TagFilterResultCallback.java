/*
 * Forwards a tag-loading outcome to the stored TagFilterActivity: variant 0 expects a List, and
 * any other value expects a Throwable.
 */
package com.melvidex.bilinovel;

import java.util.List;

public final class TagFilterResultCallback implements functions.OneArgCallback {
    public final int variant;
    public final TagFilterActivity activity;

    public TagFilterResultCallback(TagFilterActivity tagFilterActivity, int variant) {
        this.variant = variant;
        this.activity = tagFilterActivity;
    }

    @Override // functions.OneArgCallback
    public final Object invoke(Object value) {
        // Returns the handler's own result. A value of the wrong type for the variant throws
        // ClassCastException.
        switch (this.variant) {
            case 0:
                return TagFilterActivity.onTagsLoaded(this.activity, (List) value);
            default:
                return TagFilterActivity.onTagLoadFailed(this.activity, (Throwable) value);
        }
    }
}
