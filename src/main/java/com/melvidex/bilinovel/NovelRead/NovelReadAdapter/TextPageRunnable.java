/*
 * Carries a text page view holder, a start and end index and a PageOverflowListener into a
 * Runnable, so overflow work for that index range can be posted and run later.
 */
package com.melvidex.bilinovel.NovelRead.NovelReadAdapter;

import functions.PageOverflowListener;

public final class TextPageRunnable implements Runnable
{
    public final int endIndex;
    public final PageOverflowListener pageInfo;
    public final int kind;
    public final PageAdapter.TextPageViewHolder holder;
    public final int startIndex;
    
    public TextPageRunnable(final PageAdapter.TextPageViewHolder holder, final int startIndex, final int endIndex, final PageOverflowListener pageInfo, final int kind) {
        this.kind = kind;
        this.holder = holder;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.pageInfo = pageInfo;
    }
    
    @Override
    public final void run() {
        // Kind 0 runs layoutAndReportOverflow and any other kind runs reportOverflowPosted. Both
        // receive the holder, start index, end index and listener in the order the constructor
        // took them.
        switch (this.kind) {
            default: {
                PageAdapter.TextPageViewHolder.reportOverflowPosted(this.holder, this.startIndex, this.endIndex, this.pageInfo);
                break;
            }
            case 0: {
                PageAdapter.TextPageViewHolder.layoutAndReportOverflow(this.holder, this.startIndex, this.endIndex, this.pageInfo);
                break;
            }
        }
    }
}
