/*
 * Binds a fixed key to one of three CommunityFeedCacheStore static calls, chosen by kind, so the
 * call can be handed around as a one-argument object. Each invocation passes the key plus the
 * argument cast to String.
 */
package com.melvidex.bilinovel.cache;

import w3.l_2;

public final class CommunityFeedCacheFunction implements l_2 {
    public final int kind;
    public final String key;

    public CommunityFeedCacheFunction(String str, int i) {
        this.kind = i;
        this.key = str;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return CommunityFeedCacheStore.f(this.key, (String) obj);
            case 1:
                return CommunityFeedCacheStore.b(this.key, (String) obj);
            // Every kind other than 0 or 1, including negative values, lands here.
            default:
                return CommunityFeedCacheStore.d(this.key, (String) obj);
        }
    }
}
