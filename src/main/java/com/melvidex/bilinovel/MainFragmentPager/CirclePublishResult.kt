package com.melvidex.bilinovel.MainFragmentPager

import com.google.gson.annotations.SerializedName

/**
 * 发帖结果数据类
 * @param topicId 话题ID
 */
data class CirclePublishResult(@SerializedName("topicId") val topicId: Long)
