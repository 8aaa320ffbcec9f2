/*
 * Sends the given reaction type for one reply, keyed by that reply's postid instead of the
 * topicId.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.http.Service.BaseResponse

/**
 * 提交帖子回复点赞/点踩。
 * @param reply 目标回复项
 * @param type  反应类型
 */
internal suspend fun CirclePostDetailActivity.submitReplyReactionResponse(reply: CircleReplyItem, type: Int): retrofit2.Response<BaseResponse<CircleReactionResult>> {
    return apiService.likeCirclePostReply(reply.postid, type)
}
