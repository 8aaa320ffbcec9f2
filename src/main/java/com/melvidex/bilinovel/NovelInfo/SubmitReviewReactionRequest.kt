/*
 * Posts a reaction of the given type for the current topicId and returns the raw response.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.http.Service.BaseResponse
import retrofit2.Response

private suspend fun BookReviewDetailActivity.submitReviewReactionRequest(
    type: Int,
): Response<BaseResponse<BookReactionResult>> {
    return apiService.likeBookReview(topicId, type)
}
