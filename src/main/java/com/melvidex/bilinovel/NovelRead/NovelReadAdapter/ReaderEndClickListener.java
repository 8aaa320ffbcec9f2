/*
 * Turns a click into a call to one of five static helpers, each given the stored ResultSupplier
 * and the clicked view. The kind fixed at construction chooses the helper.
 */
package com.melvidex.bilinovel.NovelRead.NovelReadAdapter;

import android.view.View;

import com.melvidex.bilinovel.author.AuthorWorkManageActivity;

import functions.ResultSupplier;

public final class ReaderEndClickListener implements View.OnClickListener
{
    public final ResultSupplier action;
    public final int kind;
    
    public ReaderEndClickListener(final int kind, final ResultSupplier action) {
        this.kind = kind;
        this.action = action;
    }
    
    @Override
    public final void onClick(final View view) {
        // Kinds 0 and 1 go to the first and second action of ContinuousScrollAdapter's end view
        // holder. Kinds 2 and 3 go to the same pair on PageAdapter's end page holder. Any other
        // value goes to AuthorWorkManageActivity.invokeActionOnClick.
        switch (this.kind) {
            default: {
                AuthorWorkManageActivity.invokeActionOnClick(this.action, view);
                break;
            }
            case 0: {
                ContinuousScrollAdapter.ReaderEndViewHolder.invokeFirstAction(this.action, view);
                break;
            }
            case 1: {
                ContinuousScrollAdapter.ReaderEndViewHolder.invokeSecondAction(this.action, view);
                break;
            }
            case 2: {
                PageAdapter.ReaderEndPageViewHolder.invokeFirstAction(this.action, view);
                break;
            }
            case 3: {
                PageAdapter.ReaderEndPageViewHolder.invokeSecondAction(this.action, view);
                break;
            }
        }
    }
}
