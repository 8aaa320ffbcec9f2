/*
 * Long-click listener whose stored target changes type with the mode; the handler's boolean is
 * returned as is, and that value tells Android whether the long click was consumed.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

import java.util.List;

public final class ImageLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object target;

    public ImageLongClickListener(Object object, int i) {
        this.mode = i;
        this.target = object;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Mode 0 expects a String target, 1 a List, and any other value a CirclePostReplyAdapter.
        switch (mode) {
            case 0:
                return CirclePostImageAdapter.ImageViewHolder.onImageLongClick(view, (String) target);
            case 1:
                return CirclePostReplyAdapter.onReplyListLongClick((List) target, view);
            default:
                return CirclePostReplyAdapter.HeaderViewHolder.onHeaderLongClick((CirclePostReplyAdapter) target, view);
        }
    }
}
