/*
 * Wraps a CommunityFeedCacheStore check as a java.util.function.Predicate. test() forwards the
 * stored mapper and the tested element to method a, e or c, depending on whether kind is 0, 1 or
 * anything else.
 */
package com.melvidex.bilinovel.cache;

import java.util.function.Predicate;

import w3.l_2;

public final class CommunityFeedCachePredicate implements Predicate {
    public final int kind;
    public final l_2 mapper;

    public CommunityFeedCachePredicate(l_2 oneArgCallback, int i) {
        this.kind = i;
        this.mapper = oneArgCallback;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                // The mapper is cast to CommunityFeedCacheFunction, so passing any other l_2 to
                // the constructor fails here with ClassCastException.
                return CommunityFeedCacheStore.a((CommunityFeedCacheFunction) this.mapper, obj);
            case 1:
                return CommunityFeedCacheStore.e((CommunityFeedCacheFunction) this.mapper, obj);
            default:
                return CommunityFeedCacheStore.c((CommunityFeedCacheFunction) this.mapper, obj);
        }
    }
}
