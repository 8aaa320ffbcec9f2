/*
 * Adapts a three-argument callback to the reader's page-overflow handler by casting the host to
 * NovelReadActivity and each argument to Integer. Unlike its neighbours, it has no mode.
 */
package com.melvidex.bilinovel;

import callbacks.PageOverflowListener;

import listeners.IntTripleListener;

public final class NovelReadTripleFunction
implements IntTripleListener,
PageOverflowListener {
    public final base.AuthorHost activity;

    public NovelReadTripleFunction(base.AuthorHost authorHost) {
        this.activity = authorHost;
    }

    @Override
    public Object invoke(Object object, Object object2, Object object3) {
        return NovelReadActivity.onPageOverflow((NovelReadActivity)this.activity, (Integer)object, (Integer)object2, (Integer)object3);
    }
}
