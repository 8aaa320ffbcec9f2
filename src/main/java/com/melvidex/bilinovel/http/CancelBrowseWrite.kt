package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.cache.BrowsePageDiskCache

// 失败时取消写入
private fun cancelBrowseWrite(disk: BrowsePageDiskCache, write: BrowsePageDiskCache.Write) = disk.cancel(write)
