/*
 * Picks one of two cache objects on each invoke() call: kind 0 returns ChapterDiscussionCache.a(),
 * and every other kind returns PersonalContentCache.a().
 */
package com.melvidex.bilinovel.cache;

import w3.a_2;

public final class CacheInstanceSupplier implements a_2 {
    public final int kind;

    public CacheInstanceSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ChapterDiscussionCache.a();
            default:
                return PersonalContentCache.a();
        }
    }
}
