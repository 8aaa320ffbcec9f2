/*
 * Posts a reaction of the given type for a reply's postid and returns the raw Retrofit response
 * unchecked.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.http.Service.BaseResponse
import retrofit2.Response

private suspend fun BookReviewDetailActivity.submitReplyReactionRequest(
    reply: BookReplyItem,
    type: Int,
): Response<BaseResponse<BookReactionResult>> {
    return apiService.likeBookReviewReply(reply.postid, type)
}
