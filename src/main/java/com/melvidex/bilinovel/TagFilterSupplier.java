/*
 * Deferred call that pairs a host with one stored argument. The variant decides how both are cast
 * and which of four handlers on three screens runs.
 */
package com.melvidex.bilinovel;

import android.view.View;

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;

public final class TagFilterSupplier implements functions.ResultSupplier {
    public final int variant;
    public final base.AuthorHost host;
    public final Object argument;

    public TagFilterSupplier(base.AuthorHost host, Object obj, int variant) {
        this.variant = variant;
        this.host = host;
        this.argument = obj;
    }

    @Override
    public final Object invoke() {
        // Pairs per variant: 0 is a TagFilterActivity with a SortFilterOption, 1 a
        // NovelInfoActivity with a BookItem, 2 a NovelReadActivity with a View, and 3 or above a
        // TagFilterActivity with a String. Any other pairing fails its cast when invoke runs.
        switch (this.variant) {
            case 0:
                return TagFilterActivity.onSortOptionSelected((TagFilterActivity) this.host, (TagFilterActivity.SortFilterOption) this.argument);
            case 1:
                return NovelInfoActivity.onBookItemReady((NovelInfoActivity) this.host, (BookItem) this.argument);
            case 2:
                return NovelReadActivity.onSettingBarsClicked((NovelReadActivity) this.host, (View) this.argument);
            default:
                return TagFilterActivity.onTagChipToggled((TagFilterActivity) this.host, (String) this.argument);
        }
    }
}
