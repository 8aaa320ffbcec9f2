/*
 * Fetches vote data for an article and passes the response to checkTodayVotedResultAction,
 * together with its starting request id and token.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.http.Service.NovelVotesRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检查今日是否已投票
 */
internal suspend fun NovelInfoActivity.checkTodayVotedStatusAction(articleId: Int, requestId: Int, owner: String?) {
    try {
        val request = NovelVotesRequest(articleId)
        val response = voteApiService.getNovelVotes(request)

        // Switches to Main because the handler updates views. Any exception is swallowed, so
        // hasVotedToday keeps its previous value.
        withContext(Dispatchers.Main) {
            checkTodayVotedResultAction(requestId, owner, response)
        }
    } catch (e: Exception) {
        // 检查今日投票状态失败
    }
}
