/*
 * Click handler that holds three untyped slots and reads them differently in each mode before
 * calling a static handler, with the clicked view always passed last. Mode 0 reads the slots as
 * reader activity, option string and zone listener. Mode 1 reads them as a Throwable, the bottom
 * sheet and a View. Any other mode reads them as the chapter adapter, the chapter entry and its
 * view holder.
 */
package com.melvidex.bilinovel;

import android.view.View;

import com.melvidex.bilinovel.catalogFragment.BottomSheetFragment;
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity;
import com.melvidex.bilinovel.catalogFragment.chapterAdapter.ChapterAdapter;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object item;
    public final Object holder;

    public MultiActionClickListener(Object object, Object object2, Object object3, int n) {
        this.mode = n;
        this.owner = object;
        this.item = object2;
        this.holder = object3;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                NovelReadActivity.onOptionClick((NovelReadActivity)this.owner, (String)this.item, (base.ZoneActionListener)this.holder, view);
                return;
            }
            case 1: {
                BottomSheetFragment.onErrorRetryClick((Throwable)this.owner, (BottomSheetFragment)this.item, (View)this.holder, view);
                return;
            }
        }
        ChapterAdapter.onItemClick((ChapterAdapter)this.owner, (ChapterRequestEntity)this.item, (ChapterAdapter.ViewHolder)this.holder, view);
    }
}
