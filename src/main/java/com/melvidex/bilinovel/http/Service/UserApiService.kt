/*
 * Declares the Retrofit endpoints for accounts, the bookcase, feedback and log upload. Each is a
 * suspend POST that returns a raw Response, so a caller can check the HTTP status before reading
 * the BaseResponse or BaseMessageResponse body. Multi-step flows show up as paired types: a begin
 * or send call returns a challenge, a verify call returns a grant or ticket, and a confirm call
 * finishes the change. Only the bookcase list, add, delete, updateProgress and updateClass calls
 * take an explicit Authorization header parameter; every other method declares none.
 */
package com.melvidex.bilinovel.http.Service

import com.melvidex.bilinovel.Bookshelf.Entity.AddBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.BookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import com.melvidex.bilinovel.Bookshelf.Entity.CheckBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.DeleteBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateClassRequest
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateProgressRequest
import com.melvidex.bilinovel.User.Entity.UserEntity

import retrofit2.Response

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface UserApiService {
    /**
     * Shares LoginResponse with register, so both calls return the same body shape on success.
     */
    @POST("client/bilinovel/user/login")
    suspend fun login(@Body request: Login): Response<BaseResponse<LoginResponse>>

    @POST("client/bilinovel/user/login/challenge")
    suspend fun loginChallenge(
        @Body request: LoginChallengeRequest
    ): Response<BaseResponse<LoginChallengeResponse>>

    @POST("client/bilinovel/user/register")
    suspend fun register(@Body request: RegisterRequest): Response<BaseResponse<LoginResponse>>

    /**
     * Logout carries no body and returns the untyped BaseMessageResponse.
     */
    @POST("client/bilinovel/user/logout")
    suspend fun logout(): Response<BaseMessageResponse>
    ///client/bilinovel/bookcase/list
    @POST("client/bilinovel/bookcase/list")
    suspend fun getBookcaseList(
        @Body request: BookcaseRequest,
        @Header("Authorization") token: String
    ): Response<BaseResponse<List<BookshelfItem>>>

    /**
     * Retrofit sends the token exactly as given in the Authorization header, so any scheme prefix
     * must already be in the string. Add, delete, updateProgress and updateClass all return their
     * result as a plain String in data.
     */
    @POST("client/bilinovel/bookcase/add")
    suspend fun addBookcase(
        @Body request: AddBookcaseRequest,
        @Header("Authorization") token: String
    ): Response<BaseResponse<String>>

    @POST("client/bilinovel/bookcase/delete")
    suspend fun deleteBookcase(
        @Body request: DeleteBookcaseRequest,
        @Header("Authorization") token: String
    ): Response<BaseResponse<String>>

    /**
     * Unlike the other bookcase calls, this one takes no token parameter. Its data is an untyped
     * map in which Gson decodes JSON numbers as Double, so callers must cast to match.
     */
    @POST("client/bilinovel/bookcase/check")
    suspend fun checkBookInBookcase(
        @Body request: CheckBookcaseRequest
    ): Response<BaseResponse<Map<String, Any>>>
    // 获取用户信息
    @POST("client/bilinovel/user/getuserInfo")
    suspend fun getuserInfo(): Response<BaseResponse<UserEntity>>

    /**
     * Returns the account security state; begin and confirm below both send an
     * AccountChangeRequest, so one request object can carry a change through both steps.
     */
    @POST("client/bilinovel/user/security/status")
    suspend fun accountSecurityStatus(): Response<BaseResponse<AccountSecurityState>>

    @POST("client/bilinovel/user/security/begin")
    suspend fun beginAccountChange(
        @Body request: AccountChangeRequest
    ): Response<BaseResponse<AccountChangeChallenge>>

    @POST("client/bilinovel/user/security/confirm")
    suspend fun confirmAccountChange(
        @Body request: AccountChangeRequest
    ): Response<BaseResponse<AccountChangeResult>>

    /**
     * Password change is split by type: verify sends an AccountChangeRequest and returns a
     * PasswordChangeGrant, then confirm sends a PasswordChangeRequest and returns an
     * AccountChangeResult.
     */
    @POST("client/bilinovel/user/security/password/verify")
    suspend fun verifyPasswordChange(
        @Body request: AccountChangeRequest
    ): Response<BaseResponse<PasswordChangeGrant>>

    @POST("client/bilinovel/user/security/password/confirm")
    suspend fun confirmPasswordChange(
        @Body request: PasswordChangeRequest
    ): Response<BaseResponse<AccountChangeResult>>

    /**
     * Recovery runs send, verify, confirm by type: send returns a challenge and verify returns a
     * grant, and the final confirm answers only with a BaseMessageResponse that has no typed data.
     */
    @POST("client/bilinovel/user/password-recovery/send")
    suspend fun sendPasswordRecoveryEmail(
        @Body request: PasswordRecoveryEmailRequest
    ): Response<BaseResponse<PasswordRecoveryChallenge>>

    @POST("client/bilinovel/user/password-recovery/verify")
    suspend fun verifyPasswordRecovery(
        @Body request: PasswordRecoveryVerification
    ): Response<BaseResponse<PasswordRecoveryGrant>>

    @POST("client/bilinovel/user/password-recovery/confirm")
    suspend fun confirmPasswordRecovery(
        @Body request: PasswordRecoveryRequest
    ): Response<BaseMessageResponse>

    @POST("client/bilinovel/user/register/status")
    suspend fun registrationStatus(): Response<BaseResponse<RegistrationStatusResponse>>

    /**
     * The registration slider pairs create, which returns a challenge and takes no body, with
     * verify, which returns a ticket response.
     */
    @POST("client/bilinovel/user/register/slider/create")
    suspend fun createRegistrationSlider(): Response<BaseResponse<RegistrationSliderChallengeResponse>>

    @POST("client/bilinovel/user/register/slider/verify")
    suspend fun verifyRegistrationSlider(
        @Body request: RegistrationSliderVerifyRequest
    ): Response<BaseResponse<RegistrationSliderTicketResponse>>

    @POST("client/bilinovel/user/register/email-code/send")
    suspend fun sendRegistrationEmailCode(
        @Body request: RegistrationEmailCodeRequest
    ): Response<BaseResponse<RegistrationEmailCodeResponse>>

    /**
     * Takes no body, unlike sendRegistrationEmailCode, which requires a request body.
     */
    @POST("client/bilinovel/user/email-verification/code/send")
    suspend fun sendEmailVerificationCode(): Response<BaseResponse<EmailVerificationCodeSendResponse>>

    @POST("client/bilinovel/user/email-verification/code/confirm")
    suspend fun confirmEmailVerificationCode(
        @Body request: EmailVerificationCodeRequest
    ): Response<BaseMessageResponse>

    /**
     * Fetches a user by uid, whereas getuserInfo takes no body; both decode into UserEntity.
     */
    @POST("client/bilinovel/user/detail")
    suspend fun getUserDetail(
        @Body request: UserDetailRequest
    ): Response<BaseResponse<UserEntity>>

    /**
     * Returns the updated UserEntity in data rather than only a message.
     */
    @POST("client/bilinovel/user/profile/update")
    suspend fun updateProfile(
        @Body request: UserProfileUpdateRequest
    ): Response<BaseResponse<UserEntity>>
    ///client/bilinovel/bookcase/updateProgress
    @POST("client/bilinovel/bookcase/updateProgress")
    suspend fun updateProgress(
        @Body request: UpdateProgressRequest,
        @Header("Authorization") token: String
    ): Response<BaseResponse<String>>
    ///client/bilinovel/bookcase/updateClass
    @POST("client/bilinovel/bookcase/updateClass")
    suspend fun updateBookcaseClass(
        @Body request: UpdateClassRequest,
        @Header("Authorization") token: String
    ): Response<BaseResponse<String>>

    @POST("client/bilinovel/feedback/submit")
    suspend fun submitFeedback(
        @Body request: FeedbackSubmitRequest
    ): Response<BaseResponse<FeedbackSubmitResponse>>

    /**
     * Feedback and log upload each take only a body and declare no Authorization header.
     */
    @POST("client/bilinovel/app_log/upload")
    suspend fun uploadAppLogs(
        @Body request: AppLogUploadRequest
    ): Response<BaseResponse<AppLogUploadResponse>>
}
