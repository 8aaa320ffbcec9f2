package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.cache.BrowsePageDiskCache

// 开启写入获取门票
private fun beginBrowseWrite(disk: BrowsePageDiskCache, diskKey: BrowsePageDiskCache.Key) = disk.beginWrite(diskKey)
