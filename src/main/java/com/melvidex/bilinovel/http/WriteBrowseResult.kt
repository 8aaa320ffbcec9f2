package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.cache.BrowsePageDiskCache

// 成功时提交写入（携带门票）
private fun writeBrowseResult(
	disk: BrowsePageDiskCache,
	write: BrowsePageDiskCache.Write?,
	result: Any
) = disk.write(requireNotNull(write), result)
