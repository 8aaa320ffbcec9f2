/*
 * Converts a String key to its placeholder form by delegating to
 * NovelReadCacheDbHelper.toPlaceholder.
 */
package com.melvidex.bilinovel.novelcache;

import w3.l_2;

public final class NovelCacheKeyMapper implements l_2 {
    public NovelCacheKeyMapper() {
    }

    @Override
    public final Object invoke(Object obj) {
        return NovelReadCacheStore.NovelReadCacheDbHelper.toPlaceholder((String) obj);
    }
}
