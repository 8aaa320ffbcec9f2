/*
 * Binds an adapter and an item position at creation and, on a click, hands both plus the view to a
 * static handler chosen by kind. The position is the one captured when the listener was built, not
 * read again when the click happens.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

import androidx.recyclerview.widget.Y_2;

/**
 * OnClickListener bridge for circle RecyclerView adapters.
 */
public final class CircleItemClickListener implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final Y_2 adapter;
    public final int position;

    public /* synthetic */ CircleItemClickListener(Y_2 adapter, int position, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                CircleComposerImageAdapter.ImageHolder.onRemoveClicked((CircleComposerImageAdapter) this.adapter, this.position, view);
                return;
            // Any nonzero kind casts the adapter to CircleSectionSheetAdapter.
            default:
                CircleSectionSheetAdapter.SectionViewHolder.handleSectionClick((CircleSectionSheetAdapter) this.adapter, this.position, view);
                return;
        }
    }
}
