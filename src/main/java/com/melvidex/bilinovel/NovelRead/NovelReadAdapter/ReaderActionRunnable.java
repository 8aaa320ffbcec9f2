/*
 * Defers one of three reader actions to a later run() call. It holds an owner, an int and a
 * payload as plain Objects and casts them only when run() executes, according to the kind code.
 */
package com.melvidex.bilinovel.NovelRead.NovelReadAdapter;

import android.content.Context;

import com.melvidex.bilinovel.NovelRead.Entity.TextEntity;
import com.melvidex.bilinovel.utlis.ToastUtils;

import java.io.Serializable;

import host.ReaderHost;

public final class ReaderActionRunnable implements Runnable
{
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int position;
    
    public ReaderActionRunnable(final Object owner, final int position, final Object payload, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
        this.payload = payload;
    }
    
    /**
     * Shortcut for the toast case: fixes kind at 1 and stores the context, text and int. run()
     * then passes them to ToastUtils.showToastStatic in that order.
     */
    public ReaderActionRunnable(final Context context, final CharSequence charSequence, final int n) {
        this.kind = 1;
        this.owner = context;
        this.payload = charSequence;
        this.position = n;
    }
    
    @Override
    public final void run() {
        // Kind 0 updates the TextEntity at the given position in a ContinuousScrollAdapter, and
        // kind 1 shows a toast. Any other kind hands the position and a Serializable payload to
        // the ReaderHost's receiver. An owner or payload of the wrong type throws
        // ClassCastException here, not at construction.
        switch (this.kind) {
            case 0: {
                ContinuousScrollAdapter.updateTextEntity((ContinuousScrollAdapter)this.owner, this.position, (TextEntity)this.payload);
                break;
            }
            case 1: {
                ToastUtils.showToastStatic((Context)this.owner, (CharSequence)this.payload, this.position);
                break;
            }
            default: {
                ((ReaderHost)this.owner).receiver.deliver(this.position, (Serializable)this.payload);
                break;
            }
        }
    }
}
