/*
 * Declares the sign-in task POST, which sends no body and returns a SignInResponse.
 */
package com.melvidex.bilinovel.http.Service

import com.melvidex.bilinovel.User.Entity.SignInResponse

import retrofit2.Response

import retrofit2.http.POST

interface TaskApiService {
    @POST("client/bilinovel/task/sign_in")
    suspend fun signIn(): Response<BaseResponse<SignInResponse>>
}
