/*
 * Sends a reaction of the given type for the activity's topicId and returns the Retrofit response
 * unchecked.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.http.Service.BaseResponse

/**
 * 提交帖子本身点赞/点踩。
 * @param type 反应类型
 */
internal suspend fun CirclePostDetailActivity.submitPostReactionResponse(type: Int): retrofit2.Response<BaseResponse<CircleReactionResult>> {
    return apiService.likeCirclePost(topicId, type)
}
