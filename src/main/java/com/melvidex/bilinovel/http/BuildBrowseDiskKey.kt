package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.cache.BrowsePageDiskCache

/** 构建磁盘缓存键，key 与 groupKey 用共享的 browseGson 序列化。 */
suspend fun buildBrowseDiskKey(
    bucket: BrowsePageDiskCache.Bucket,
    session: String?,
    key: Any?,
    groupKey: Any?,
): BrowsePageDiskCache.Key =
    BrowsePageDiskCache.Key(
        bucket,
        session,
        NetworkRequestUtil.browseGson.toJson(key),
        NetworkRequestUtil.browseGson.toJson(groupKey),
    )
