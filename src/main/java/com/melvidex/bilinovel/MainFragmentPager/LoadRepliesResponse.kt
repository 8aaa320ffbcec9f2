/*
 * Requests one page of replies for the activity's topicId and pageSize, and returns the Retrofit
 * response unchecked.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.http.Service.BaseResponse

/**
 * 扩展函数:请求回复列表接口
 *
 * @param requestPage 请求的页码
 * @return 接口响应
 */
internal suspend fun CirclePostDetailActivity.loadRepliesResponse(requestPage: Int): retrofit2.Response<BaseResponse<CircleRepliesData>> {
    return apiService.getCircleReplies(topicId, requestPage, pageSize)
}
