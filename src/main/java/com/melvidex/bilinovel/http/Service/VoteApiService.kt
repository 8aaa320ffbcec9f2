/*
 * Vote endpoints that all send a NovelVotesRequest or VoteRequest body and return raw Responses
 * wrapping BaseResponse.
 */
package com.melvidex.bilinovel.http.Service

import retrofit2.Response

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface VoteApiService {
    /**
     * Mixes a JSON body with query parameters. When type is null, Retrofit leaves it out of the
     * URL, and paging defaults to page 1 with 20 records unless the caller overrides it.
     */
    @POST("client/bilinovel/vote/interactionRecords")
    suspend fun getInteractionRecords(
        @Body request: NovelVotesRequest,
        @Query("type") type: String? = null,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Response<BaseResponse<List<InteractionRecord>>>

    @POST("client/bilinovel/vote/getNovelVotes")
    suspend fun getNovelVotes(@Body request: NovelVotesRequest): Response<BaseResponse<NovelVotesResponse>>

    @POST("client/bilinovel/vote/addVote")
    suspend fun addVote(@Body request: VoteRequest): Response<BaseResponse<VoteResponse>>
}
