/*
 * Sends an editor action from a text field to one of three static handlers chosen by kind and
 * returns that handler's boolean, which the platform reads as whether the action was consumed.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * setOnEditorActionListener bridge for MainFragmentPager screens.
 */
public final class MainFragmentEditorActionListener implements TextView.OnEditorActionListener {
    public final /* synthetic */ int kind;
    public final Object owner;

    /**
     * The owner is stored untyped and cast on each call, so it must be the screen type that the
     * kind expects.
     */
    public /* synthetic */ MainFragmentEditorActionListener(Object obj, int kind) {
        this.kind = kind;
        this.owner = obj;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                return BookshelfFragment.onSearchEditorAction((BookshelfFragment) this.owner, textView, i, keyEvent);
            case 1:
                return CirclePostDetailActivity.onEditorAction((CirclePostDetailActivity) this.owner, textView, i, keyEvent);
            default:
                return QuanziFragment.onSearchEditorAction((QuanziFragment) this.owner, textView, i, keyEvent);
        }
    }
}
