/*
 * Sends a vote for an article and applies the outcome to NovelInfoActivity on the main thread. The
 * stored token is checked against owner before any result is applied. A success, or a failure
 * message saying the user already voted today, bumps voteStatusRequestId, sets hasVotedToday and
 * updates the vote button. Only a success also refreshes the novel info.
 */
package com.melvidex.bilinovel

import android.content.Context
import com.melvidex.bilinovel.http.Service.VoteRequest
import com.melvidex.bilinovel.utlis.ToastUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NovelInfoActivity.performVoteRequest(articleId: Int, owner: String) {
    try {
        val request = VoteRequest(articleId, 1)
        val response = voteApiService.addVote(request)

        withContext(Dispatchers.Main) {
            // Ignore the result when the logged-in user changed while the vote was running.
            val currentToken = getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("token", null)
            if (owner != currentToken) return@withContext

            if (!response.isSuccessful) {
                ToastUtils.showToast(this@performVoteRequest, "投票失败")
                return@withContext
            }

            val body = response.body()
            if (body?.code == 200) {
                ToastUtils.showToast(this@performVoteRequest, "投票成功")
                voteStatusRequestId++
                hasVotedToday = true
                refreshNovelInfo(articleId)
                updateVoteButton()
            } else {
                val message = body?.message ?: "投票失败"
                ToastUtils.showToast(this@performVoteRequest, message)
                // Detecting an earlier vote today depends on the server's message text, so changed
                // wording would leave the button in its not-voted state.
                if (message.contains("今日已投") || message.contains("今日已给该书投过")) {
                    voteStatusRequestId++
                    hasVotedToday = true
                    updateVoteButton()
                }
            }
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the generic handler below neither swallows it nor shows a
        // failure toast.
        throw exception
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            ToastUtils.showToast(
                this@performVoteRequest,
                "投票失败: ${e.message}"
            )
        }
    } finally {
        // voteInFlight is cleared on every exit, including cancellation and a changed owner.
        voteInFlight = false
    }
}
