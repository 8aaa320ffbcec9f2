/*
 * Version endpoints: check returns an untyped map whose numbers Gson reads as Double, while
 * changelog returns typed VersionLogItem entries.
 */
package com.melvidex.bilinovel.http.Service

import retrofit2.Response

import retrofit2.http.POST

interface VersionApiService {
    @POST("client/bilinovel/version/check")
    suspend fun checkVersion(): Response<BaseResponse<Map<String, Any>>>

    @POST("client/bilinovel/version/changelog")
    suspend fun getChangelog(): Response<BaseResponse<List<VersionLogItem>>>
}
