/*
 * Forwards a click to one of five static handlers, passing a stored target and argument whose
 * classes depend on the selector.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;
import android.widget.PopupWindow;

import com.melvidex.bilinovel.http.Service.InteractionRecord;

import w3.ResultSupplier;

public final class ViewClickDispatcher implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final Object target;
    public final Object argument;

    public ViewClickDispatcher(final Object target, final int id, final Object argument) {
        this.id = id;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(final View view) {
        int id = this.id;
        // The nested checks run in the order 0, 1, 2, 3; any other id takes the innermost branch.
        if (id != 0) {
            if (id != 1) {
                if (id != 2) {
                    if (id != 3) {
                        // Ids above 3 or below 0 dismiss a popup and then run the stored supplier.
                        NovelDetailMenu.dismissAndInvoke((PopupWindow) this.target, (ResultSupplier) this.argument, view);
                    }
                    else {
                        // Id 3 passes an interaction record to its view holder.
                        InteractionRecordAdapter.ViewHolder.handleBindClick((InteractionRecordAdapter.ViewHolder) this.target, (InteractionRecord) this.argument, view);
                    }
                }
                else {
                    BookReviewReplyAdapter.HeaderViewHolder.openReviewPosterProfile((BookReviewReplyAdapter) this.target, (BookReviewItem) this.argument, view);
                }
            }
            else {
                // Id 1 passes a BookFan as target and a String as argument, unlike the adapter or
                // holder targets used by the other ids.
                BookFanAdapter.Holder.openUserDetail((BookFan) this.target, (String) this.argument, view);
            }
        }
        else {
            // Id 0 toggles an expand row of the reply adapter.
            BookReviewReplyAdapter.ExpandToggleViewHolder.onToggleClick((BookReviewReplyAdapter) this.target, (BookReviewReplyAdapter.DetailRow.Toggle) this.argument, view);
        }
    }
}
