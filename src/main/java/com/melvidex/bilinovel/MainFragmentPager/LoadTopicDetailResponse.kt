/*
 * Requests the topic detail for the activity's topicId and returns the Retrofit response
 * unchecked.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.http.Service.BaseResponse

/**
 * 扩展函数:请求话题详情接口
 *
 * @return 接口响应
 */
internal suspend fun CirclePostDetailActivity.loadTopicDetailResponse(): retrofit2.Response<BaseResponse<CircleFeedItem>> {
    return apiService.getCirclePostDetail(topicId)
}
