/*
 * Applies a vote-status reply only while it is still current, then sets hasVotedToday and redraws
 * the vote button.
 */
package com.melvidex.bilinovel

import android.content.Context
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.NovelVotesResponse
import retrofit2.Response

/**
 * 处理今日投票状态的查询结果
 */
internal fun NovelInfoActivity.checkTodayVotedResultAction(
    requestId: Int,
    owner: String?,
    response: Response<BaseResponse<NovelVotesResponse>>
) {
    // 检查是否是最新的请求
    if (requestId != voteStatusRequestId) return

    // A reply started under a token that is no longer the stored one is dropped, for example after
    // logout.
    val currentToken = getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", null)
    if (owner != currentToken) return

    if (response.isSuccessful) {
        val responseData = response.body()
        if (responseData != null && responseData.code == 200) {
            // Missing data counts as not voted.
            hasVotedToday = responseData.data?.todayVoted ?: false
            updateVoteButton()
        }
    }
}
