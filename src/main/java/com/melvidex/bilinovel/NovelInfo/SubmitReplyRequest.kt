/*
 * Posts reply content to the current topicId with an optional replyPid and returns the raw
 * response.
 */
package com.melvidex.bilinovel.NovelInfo

import retrofit2.Response

private suspend fun BookReviewDetailActivity.submitReplyRequest(
    content: String,
    replyPid: Long?,
): Response<AddBookReviewReplyResponse> {
    return apiService.addBookReviewReply(topicId, content, replyPid)
}
