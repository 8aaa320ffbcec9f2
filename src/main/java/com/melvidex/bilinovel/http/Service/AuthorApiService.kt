/*
 * Declares the Retrofit endpoints an author uses to manage novels, covers, volumes, chapters,
 * drafts and chapter illustrations. Every call is a suspend POST that returns a Retrofit Response
 * wrapping BaseResponse, so callers get both the HTTP status and the payload. Most identifiers
 * travel as URL query parameters even though the method is POST. Novel update, direct publish and
 * draft save send JSON bodies, chapter update sends a form body, and cover and illustration
 * uploads send multipart parts. A draft can be saved, listed, published into a chapter or deleted,
 * and all of these address it by draftid.
 */
package com.melvidex.bilinovel.http.Service

import okhttp3.MultipartBody

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity

import retrofit2.Response

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface AuthorApiService {

    /**
     * Paged listing; calling with no arguments requests page 1 with 20 items.
     */
    @POST("client/bilinovel/author/novel/list")
    suspend fun listMyNovels(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Response<BaseResponse<AuthorNovelListData>>

    /**
     * Sends the whole AuthorNovelUpdateBody as the JSON request body and returns the server's
     * NovelResponseEntity.
     */
    @POST("client/bilinovel/author/novel/update")
    suspend fun updateNovel(
        @Body body: AuthorNovelUpdateBody
    ): Response<BaseResponse<NovelResponseEntity>>

    /**
     * The small cover part is required, but Retrofit leaves a null coverLarge out of the multipart
     * request, so only the small cover is sent in that case.
     */
    @Multipart
    @POST("client/bilinovel/author/novel/cover")
    suspend fun updateNovelCover(
        @Query("articleid") articleid: Int,
        @Part coverSmall: MultipartBody.Part,
        @Part coverLarge: MultipartBody.Part?
    ): Response<BaseResponse<Any?>>

    @POST("client/bilinovel/author/novel/delete")
    suspend fun deleteNovel(
        @Query("articleid") articleid: Int
    ): Response<BaseResponse<Any?>>

    @POST("client/bilinovel/author/chapter/tree")
    suspend fun chapterTree(
        @Query("articleid") articleid: Int
    ): Response<BaseResponse<AuthorChapterTreeData>>

    /**
     * The volume name goes in the query string and the cover goes in a multipart part; with the
     * default null cover, the request carries no cover part.
     */
    @Multipart
    @POST("client/bilinovel/author/volume/create")
    suspend fun createVolume(
        @Query("articleid") articleid: Int,
        @Query("volumeName") volumeName: String,
        @Part cover: MultipartBody.Part? = null
    ): Response<BaseResponse<AuthorChapterRow>>

    @POST("client/bilinovel/author/volume/update")
    suspend fun updateVolume(
        @Query("articleid") articleid: Int,
        @Query("volumeId") volumeId: Int,
        @Query("volumeName") volumeName: String
    ): Response<BaseResponse<Any?>>

    @POST("client/bilinovel/author/volume/delete")
    suspend fun deleteVolume(
        @Query("articleid") articleid: Int,
        @Query("volumeId") volumeId: Int
    ): Response<BaseResponse<Any?>>

    @Multipart
    @POST("client/bilinovel/author/volume/cover")
    suspend fun updateVolumeCover(
        @Query("articleid") articleid: Int,
        @Query("volumeId") volumeId: Int,
        @Part cover: MultipartBody.Part
    ): Response<BaseResponse<Any?>>

    /**
     * Publishes from a JSON AuthorChapterPublishBody, whereas publishFromDraft needs only a
     * draftid; both return an AuthorChapterRow.
     */
    @POST("client/bilinovel/author/chapter/publishDirect")
    suspend fun publishDirect(
        @Body body: AuthorChapterPublishBody
    ): Response<BaseResponse<AuthorChapterRow>>

    @POST("client/bilinovel/author/draft/list")
    suspend fun listDrafts(
        @Query("articleid") articleid: Int
    ): Response<BaseResponse<List<AuthorDraftItem>>>

    @POST("client/bilinovel/author/draft/delete")
    suspend fun deleteDraft(
        @Query("draftid") draftid: Int
    ): Response<BaseResponse<Any?>>

    @POST("client/bilinovel/author/chapter/publish")
    suspend fun publishFromDraft(
        @Query("draftid") draftid: Int
    ): Response<BaseResponse<AuthorChapterRow>>

    @POST("client/bilinovel/author/chapter/text")
    suspend fun getChapterText(
        @Query("articleid") articleid: Int,
        @Query("chapterid") chapterid: Int
    ): Response<BaseResponse<AuthorChapterTextData>>

    /**
     * Form-encoded, so the chapter name and content travel in the request body rather than in the
     * URL like the identifiers in the other calls.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/author/chapter/update")
    suspend fun updateChapter(
        @Field("articleid") articleid: Int,
        @Field("chapterid") chapterid: Int,
        @Field("chaptername") chaptername: String,
        @Field("content") content: String,
        @Field("isbody") isbody: Int
    ): Response<BaseResponse<Any?>>

    @POST("client/bilinovel/author/chapter/delete")
    suspend fun deleteChapter(
        @Query("articleid") articleid: Int,
        @Query("chapterid") chapterid: Int
    ): Response<BaseResponse<Any?>>

    @POST("client/bilinovel/author/chapter/move")
    suspend fun moveChapter(
        @Query("articleid") articleid: Int,
        @Query("chapterid") chapterid: Int,
        @Query("targetVolumeId") targetVolumeId: Int
    ): Response<BaseResponse<Any?>>

    /**
     * Returns the server's AuthorDraftItem for the saved draft; the other draft calls here refer
     * to drafts by draftid.
     */
    @POST("client/bilinovel/author/draft/save")
    suspend fun saveDraft(
        @Body body: AuthorDraftSaveBody
    ): Response<BaseResponse<AuthorDraftItem>>

    /**
     * chapterid and draftid both default to null, and Retrofit drops null query values, so the
     * caller passes whichever one the illustration belongs to; the file goes in a multipart part.
     */
    @Multipart
    @POST("client/bilinovel/author/chapter/attach/upload")
    suspend fun uploadChapterIllustration(
        @Query("articleid") articleid: Int,
        @Query("chapterid") chapterid: Int? = null,
        @Query("draftid") draftid: Int? = null,
        @Part file: MultipartBody.Part
    ): Response<BaseResponse<ChapterAttachUploadData>>

    /**
     * Uses the same chapterid-or-draftid scheme as uploadChapterIllustration, plus the attachid of
     * the illustration to remove.
     */
    @POST("client/bilinovel/author/chapter/attach/delete")
    suspend fun deleteChapterIllustration(
        @Query("articleid") articleid: Int,
        @Query("chapterid") chapterid: Int? = null,
        @Query("draftid") draftid: Int? = null,
        @Query("attachid") attachid: Int
    ): Response<BaseResponse<Any?>>
}
