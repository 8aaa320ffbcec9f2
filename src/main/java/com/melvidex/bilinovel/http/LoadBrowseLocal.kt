/*
 * Returns the disk-cached browse value for diskKey, or null on forced refresh, optionally clearing
 * the key's cache group first.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.cache.BrowsePageDiskCache
import java.lang.reflect.Type

/** 强制刷新时跳过磁盘读取（可选地先清除整组缓存）并返回 null。 */
internal suspend fun loadBrowseLocal(
    forceRefresh: Boolean,
    invalidateDiskGroup: Boolean,
    disk: BrowsePageDiskCache,
    diskKey: BrowsePageDiskCache.Key,
    valueType: Type,
): Any? {
    if (forceRefresh) {
        if (invalidateDiskGroup) disk.invalidateGroup(diskKey)
        return null
    }
    // Read as Any, so valueType alone decides the shape of the returned value.
    return disk.read<Any>(diskKey, valueType)
}
