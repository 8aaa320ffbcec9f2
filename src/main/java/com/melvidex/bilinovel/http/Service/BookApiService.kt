/*
 * Declares the HTTP contract the novel client uses to talk to its backend: each suspend method is
 * one POST endpoint under client/bilinovel, covering catalogue and ranking queries, chapter text,
 * ratings, book reviews, chapter comments, content moderation and editing, and the circle feed.
 * Retrofit turns each annotated method into a call. Callers invoke the methods from a coroutine
 * and get back a Response, so HTTP status and body must be checked on the result rather than
 * caught as exceptions. Arguments travel in four ways, chosen per method by annotation: URL query
 * parameters, a converted @Body, form fields, or multipart parts.
 */
package com.melvidex.bilinovel.http.Service

import okhttp3.MultipartBody
import okhttp3.RequestBody
import com.melvidex.bilinovel.MainFragmentPager.CircleFeedData
import com.melvidex.bilinovel.MainFragmentPager.CircleFeedItem
import com.melvidex.bilinovel.MainFragmentPager.CirclePublishResult
import com.melvidex.bilinovel.MainFragmentPager.CircleReactionResult
import com.melvidex.bilinovel.MainFragmentPager.CircleRepliesData
import com.melvidex.bilinovel.MainFragmentPager.CircleReplyResult
import com.melvidex.bilinovel.MainFragmentPager.CircleSectionItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.CarouselItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.NovelInfo.AddBookReviewReplyResponse
import com.melvidex.bilinovel.NovelInfo.AddBookReviewResponse
import com.melvidex.bilinovel.NovelInfo.BookFansResponse
import com.melvidex.bilinovel.NovelInfo.BookReactionResult
import com.melvidex.bilinovel.NovelInfo.BookReviewDetailResponse
import com.melvidex.bilinovel.NovelInfo.BookReviewListResponse
import com.melvidex.bilinovel.NovelInfo.BookReviewRepliesResponse
import com.melvidex.bilinovel.NovelInfo.DeleteBookReviewResponse
import com.melvidex.bilinovel.NovelInfo.MyBookReviewStatsResponse
import com.melvidex.bilinovel.NovelInfo.RatingRequest
import com.melvidex.bilinovel.NovelInfo.RatingResponse
import com.melvidex.bilinovel.NovelRead.AddChapterCommentResponse
import com.melvidex.bilinovel.NovelRead.ChapterCommentListResponse
import com.melvidex.bilinovel.NovelRead.ChapterCommentLocation
import com.melvidex.bilinovel.NovelRead.ChapterCommentVolume
import com.melvidex.bilinovel.NovelRead.ChapterRepliesResponse
import com.melvidex.bilinovel.NovelRead.DeleteChapterCommentResponse
import com.melvidex.bilinovel.NovelRead.Entity.TextRequestEntity
import com.melvidex.bilinovel.NovelRead.LikeChapterCommentResponse
import com.melvidex.bilinovel.utlis.EditableContent
import com.melvidex.bilinovel.utlis.ReplyDeletionResult
import com.melvidex.bilinovel.utlis.TopicManagementResult
import com.melvidex.bilinovel.utlis.TopicManagementState
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them against the configured base URL. That URL
 * must end in a slash for the client/bilinovel prefix to be appended rather than replace its last
 * segment.
 */
interface BookApiService {
    @POST("client/bilinovel/novel/tags")
    suspend fun getArticleTags(): Response<BaseResponse<List<String>>>

    @POST("client/bilinovel/novel/getCarousel")
    suspend fun getCarousel(): Response<BaseResponse<List<CarouselItem>>>

    @POST("client/bilinovel/system/loginAnnouncement")
    suspend fun getLoginAnnouncement(): Response<BaseResponse<AppStartupAnnouncement>>

    @POST("client/bilinovel/system/startupAnnouncement")
    suspend fun getStartupAnnouncement(): Response<BaseResponse<AppStartupAnnouncement>>

    /**
     * The default of 12 is applied on the Kotlin side, so a call without an argument still sends
     * limit=12 in the query.
     */
    @POST("client/bilinovel/novel/hotSearch")
    suspend fun getHotSearchKeywords(@Query("limit")limit:Int = 12): Response<BaseResponse<List<String>>>

    /**
     * The request object is converted into the body by whichever converter the Retrofit instance
     * was built with.
     */
    @POST("client/bilinovel/novel/getweekhot")
    suspend fun getWeekHot(@Body request:WeekHotRequest): Response<BaseResponse<List<NovelResponseEntity>>>

    @POST("client/bilinovel/novel/getRanking")
    suspend fun getRanking(@Body request: RankingRequest): Response<BaseResponse<List<NovelResponseEntity>>>

    /**
     * Takes the same RankingRequest type as getRanking, so one request object can drive either
     * list.
     */
    @POST("client/bilinovel/novel/getNewBookRanking")
    suspend fun getNewBookRanking(@Body request: RankingRequest): Response<BaseResponse<List<NovelResponseEntity>>>

    /**
     * Filters travel in the body while paging goes in the URL. For example, pageNum=2 and
     * pageSize=20 produce ?pageNum=2&pageSize=20 next to the same body.
     */
    @POST("client/bilinovel/novel/searchNovel")
    suspend fun getNovelList(@Body request: GetNovelListRequest,@Query("pageNum") pageNum:Int,@Query("pageSize") pageSize:Int): Response<BaseResponse<List<NovelResponseEntity>>>

    /**
     * Booleans are sent as their text form, so the default still puts countVisit=false in the
     * query on every call.
     */
    @POST("client/bilinovel/novel/getNovelInfo")
    suspend fun getNovel(@Body request: GetNovelRequest,@Query("countVisit") countVisit:Boolean = false): Response<BaseResponse<NovelResponseEntity>>

    /**
     * Has no defaults: every call must supply countVisit and all three Long timestamps, each sent
     * as its own query value.
     */
    @POST("client/bilinovel/novel/state")
    suspend fun getBookState(
        @Body request: GetNovelRequest,
        @Query("countVisit") countVisit: Boolean,
        @Query("postdate") postdate: Long,
        @Query("lastupdate") lastupdate: Long,
        @Query("infoupdate") infoupdate: Long,
    ): Response<BaseResponse<NovelResponseEntity>>

    @POST("client/bilinovel/novel/sameAuthor")
    suspend fun getSameAuthorNovels(@Body request: GetNovelRequest): Response<BaseResponse<List<NovelResponseEntity>>>

    @POST("client/bilinovel/novel/sameTranslator")
    suspend fun getSameTranslatorNovels(@Body request: GetNovelRequest): Response<BaseResponse<List<NovelResponseEntity>>>

    @POST("client/bilinovel/novel/getchapter")
    suspend fun getChapter(@Body request: GetChapterRequest): Response<BaseResponse<ChapterData>>

    /**
     * The query names here are lowercase (articleid, chapterid), unlike the camelCase names in the
     * review and comment calls, and are sent exactly as written. The two known* values default to
     * null, and Retrofit leaves null query values out, so a call without them sends only articleid
     * and chapterid.
     */
    @POST("client/bilinovel/novel/getNovelText")
    suspend fun getNovelText(
        @Query("articleid") articleid: Int,
        @Query("chapterid") chapterid: Int,
        @Query("knownPostdate") knownPostdate: Long? = null,
        @Query("knownLastupdate") knownLastupdate: Long? = null
    ): Response<BaseResponse<TextRequestEntity>>

    @POST("client/bilinovel/novel/alsoReading")
    suspend fun getAlsoReadingNovels(@Body request: GetNovelRequest): Response<BaseResponse<List<NovelResponseEntity>>>

    @POST("client/bilinovel/rating/myRating")
    suspend fun getMyRating(@Body request: GetNovelRequest): Response<BaseResponse<RatingResponse>>

    /**
     * Both rating calls return RatingResponse inside BaseResponse, so a submit result can be read
     * the same way as a lookup.
     */
    @POST("client/bilinovel/rating/submit")
    suspend fun submitRating(@Body request: RatingRequest): Response<BaseResponse<RatingResponse>>

    /**
     * The review text goes in the URL as a query parameter, which Retrofit percent-encodes.
     * isSpoiler is an Int flag defaulting to 0. The response type is not wrapped in BaseResponse.
     */
    @POST("client/bilinovel/book_review/add")
    suspend fun addBookReview(
        @Query("articleId") articleId: Int,
        @Query("content") content: String,
        @Query("isSpoiler") isSpoiler: Int = 0
    ): Response<AddBookReviewResponse>

    /**
     * sortBy is a plain string defaulting to "time". With all defaults the query reads
     * pageNum=1&pageSize=10&sortBy=time.
     */
    @POST("client/bilinovel/book_review/list")
    suspend fun getBookReviewList(
        @Query("articleId") articleId: Int,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 10,
        @Query("sortBy") sortBy: String = "time"
    ): Response<BookReviewListResponse>

    /**
     * The book is identified by the body, while paging goes in the query, defaulting to 20 per
     * page.
     */
    @POST("client/bilinovel/novel/fans")
    suspend fun getBookFans(
        @Body request: GetNovelRequest,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Response<BookFansResponse>

    /**
     * Reviews are addressed by a Long topicId, while books use an Int articleId.
     */
    @POST("client/bilinovel/book_review/delete")
    suspend fun deleteBookReview(
        @Query("topicId") topicId: Long
    ): Response<DeleteBookReviewResponse>

    @POST("client/bilinovel/book_review/my")
    suspend fun getMyBookReview(
        @Query("articleId") articleId: Int
    ): Response<BookReviewDetailResponse>

    /**
     * countTotal and countOnly are separate flags sent on every call. With the defaults the query
     * carries pageNum=1&pageSize=30&sortBy=time&countTotal=true&countOnly=false.
     */
    @POST("client/bilinovel/book_review/my_list")
    suspend fun getMyBookReviewList(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
        @Query("sortBy") sortBy: String = "time",
        @Query("countTotal") countTotal: Boolean = true,
        @Query("countOnly") countOnly: Boolean = false
    ): Response<BookReviewListResponse>

    /**
     * Uses the same paging and count flags as getMyBookReviewList but has no sortBy.
     */
    @POST("client/bilinovel/book_review/my_replies")
    suspend fun getMyBookReviewReplyList(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
        @Query("countTotal") countTotal: Boolean = true,
        @Query("countOnly") countOnly: Boolean = false
    ): Response<BookReviewRepliesResponse>

    @POST("client/bilinovel/book_review/my_stats")
    suspend fun getMyBookReviewStats(): Response<MyBookReviewStatsResponse>

    @POST("client/bilinovel/book_review/detail")
    suspend fun getBookReviewDetail(
        @Query("topicId") topicId: Long
    ): Response<BookReviewDetailResponse>

    @POST("client/bilinovel/book_review/replies")
    suspend fun getBookReviewReplies(
        @Query("topicId") topicId: Long,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 10
    ): Response<BookReviewRepliesResponse>

    /**
     * When replyPid is null it is omitted from the URL, so this request differs from one aimed at
     * a specific post only by that parameter's presence.
     */
    @POST("client/bilinovel/book_review/reply")
    suspend fun addBookReviewReply(
        @Query("topicId") topicId: Long,
        @Query("posttext") posttext: String,
        @Query("replyPid") replyPid: Long? = null
    ): Response<AddBookReviewReplyResponse>

    /**
     * type is passed through unchanged as an Int. This call and likeBookReviewReply share
     * BookReactionResult; a review is addressed by topicId and a reply by postId.
     */
    @POST("client/bilinovel/book_review/like")
    suspend fun likeBookReview(
        @Query("topicId") topicId: Long,
        @Query("type") type: Int
    ): Response<BaseResponse<BookReactionResult>>

    @POST("client/bilinovel/book_review/reply_like")
    suspend fun likeBookReviewReply(
        @Query("postId") postId: Long,
        @Query("type") type: Int
    ): Response<BaseResponse<BookReactionResult>>

    /**
     * Both ids are required; paging defaults to page 1 with 10 items.
     */
    @POST("client/bilinovel/chapter_comment/list")
    suspend fun getChapterCommentList(
        @Query("articleId") articleId: Int,
        @Query("chapterId") chapterId: Int,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 10
    ): Response<ChapterCommentListResponse>

    /**
     * parentId is a non-null Long defaulting to 0, so unlike replyPid it is always in the query,
     * as parentId=0 when not given.
     */
    @POST("client/bilinovel/chapter_comment/add")
    suspend fun addChapterComment(
        @Query("articleId") articleId: Int,
        @Query("chapterId") chapterId: Int,
        @Query("content") content: String,
        @Query("isSpoiler") isSpoiler: Int = 0,
        @Query("parentId") parentId: Long = 0
    ): Response<AddChapterCommentResponse>

    /**
     * Returns the same ChapterCommentListResponse type as the public list, so one parsing path
     * serves both.
     */
    @POST("client/bilinovel/chapter_comment/my")
    suspend fun getMyChapterComment(
        @Query("articleId") articleId: Int,
        @Query("chapterId") chapterId: Int
    ): Response<ChapterCommentListResponse>

    /**
     * Form-encoded, so the parameters travel in the body as key=value pairs. The Kotlin names page
     * and size are sent under the field names pageNum and pageSize. replies has no default, so
     * every caller must choose it.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/chapter_comment/my_list")
    suspend fun getMyChapterComments(
        @Field("replies") replies: Boolean,
        @Field("pageNum") page: Int = 1,
        @Field("pageSize") size: Int = 30,
        @Field("countTotal") countTotal: Boolean = true,
        @Field("countOnly") countOnly: Boolean = false
    ): Response<ChapterCommentListResponse>

    /**
     * Posts to the same path as deleteOwnedChapterComment but reads the reply as
     * DeleteChapterCommentResponse instead of BaseResponse<ReplyDeletionResult>.
     */
    @POST("client/bilinovel/chapter_comment/delete")
    suspend fun deleteChapterComment(
        @Query("commentId") commentId: Long
    ): Response<DeleteChapterCommentResponse>

    /**
     * Sends all three ids as form fields rather than query parameters.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/chapter_comment/locate")
    suspend fun locateChapterComment(
        @Field("articleId") articleId: Int,
        @Field("chapterId") chapterId: Int,
        @Field("commentId") commentId: Long
    ): Response<BaseResponse<ChapterCommentLocation>>

    @POST("client/bilinovel/chapter_comment/volumes")
    suspend fun getCommentVolumes(
        @Query("articleId") articleId: Int
    ): Response<BaseResponse<List<ChapterCommentVolume>>>

    /**
     * Pages by offset instead of pageNum, with a default pageSize of 20. rootId selects which
     * thread's replies are returned.
     */
    @POST("client/bilinovel/chapter_comment/replies")
    suspend fun getChapterCommentReplies(
        @Query("articleId") articleId: Int,
        @Query("chapterId") chapterId: Int,
        @Query("rootId") rootId: Long,
        @Query("offset") offset: Int,
        @Query("pageSize") pageSize: Int = 20
    ): Response<ChapterRepliesResponse>

    /**
     * Every parameter, including sort, is required here. The chapter-level
     * getChapterCommentThreads instead defaults sort to "hot".
     */
    @POST("client/bilinovel/chapter_comment/volume_threads")
    suspend fun getVolumeThreads(
        @Query("articleId") articleId: Int,
        @Query("volumeId") volumeId: Int,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sort") sort: String
    ): Response<ChapterCommentListResponse>

    @POST("client/bilinovel/chapter_comment/threads")
    suspend fun getChapterCommentThreads(
        @Query("articleId") articleId: Int,
        @Query("chapterId") chapterId: Int,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 10,
        @Query("sort") sort: String = "hot"
    ): Response<ChapterCommentListResponse>

    /**
     * Sends no pageSize, so how many replies follow the given offset is decided by the server.
     */
    @POST("client/bilinovel/chapter_comment/volume_replies")
    suspend fun getVolumeReplies(
        @Query("articleId") articleId: Int,
        @Query("volumeId") volumeId: Int,
        @Query("rootId") rootId: Long,
        @Query("offset") offset: Int
    ): Response<ChapterRepliesResponse>

    /**
     * Returns its own response type rather than a BaseResponse, unlike the review and circle like
     * calls.
     */
    @POST("client/bilinovel/chapter_comment/like")
    suspend fun likeChapterComment(
        @Query("commentId") commentId: Long,
        @Query("type") type: Int
    ): Response<LikeChapterCommentResponse>

    /**
     * The same type and id form fields identify the content in this call and in manageTopic,
     * deleteOwnedTopic, getEditableContent and editContent.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/content/manage_info")
    suspend fun getTopicManagement(
        @Field("type") type: String,
        @Field("id") id: Long
    ): Response<BaseResponse<TopicManagementState>>

    /**
     * action is a free string; nothing in this signature restricts its value.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/content/manage")
    suspend fun manageTopic(
        @Field("type") type: String,
        @Field("id") id: Long,
        @Field("action") action: String
    ): Response<BaseResponse<TopicManagementResult>>

    /**
     * Returns ReplyDeletionResult, the same payload as deleteManagedReply and
     * deleteOwnedChapterComment.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/content/delete_topic")
    suspend fun deleteOwnedTopic(
        @Field("type") type: String,
        @Field("id") id: Long
    ): Response<BaseResponse<ReplyDeletionResult>>

    /**
     * Pairs with editContent: a caller can load EditableContent for a type and id, then send the
     * changed values back.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/content/edit_info")
    suspend fun getEditableContent(
        @Field("type") type: String,
        @Field("id") id: Long
    ): Response<BaseResponse<EditableContent>>

    /**
     * All five fields are required. The payload type is Unit, so the outcome is read from the
     * BaseResponse wrapper itself.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/content/edit")
    suspend fun editContent(
        @Field("type") type: String,
        @Field("id") id: Long,
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("isSpoiler") isSpoiler: Int
    ): Response<BaseResponse<Unit>>

    /**
     * Needs the parent topicId in addition to the reply's own id.
     */
    @FormUrlEncoded
    @POST("client/bilinovel/content/delete_reply")
    suspend fun deleteManagedReply(
        @Field("type") type: String,
        @Field("id") id: Long,
        @Field("topicId") topicId: Long
    ): Response<BaseResponse<ReplyDeletionResult>>

    /**
     * Same path as deleteChapterComment, parsed into the wrapped ReplyDeletionResult. The Kotlin
     * name id is sent as commentId.
     */
    @POST("client/bilinovel/chapter_comment/delete")
    suspend fun deleteOwnedChapterComment(
        @Query("commentId") id: Long
    ): Response<BaseResponse<ReplyDeletionResult>>

    /**
     * sectionId and keyword default to null and are dropped from the URL when null. The default
     * call therefore sends only category=latest&pageNum=1&pageSize=10.
     */
    @POST("client/bilinovel/circle/list")
    suspend fun getCircleList(
        @Query("category") category: String = "latest",
        @Query("sectionId") sectionId: Int? = null,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 10,
        @Query("keyword") keyword: String? = null
    ): Response<BaseResponse<CircleFeedData>>

    @POST("client/bilinovel/circle/sections")
    suspend fun getCircleSections(): Response<BaseResponse<List<CircleSectionItem>>>

    @POST("client/bilinovel/circle/detail")
    suspend fun getCirclePostDetail(
        @Query("topicId") topicId: Long
    ): Response<BaseResponse<CircleFeedItem>>

    /**
     * Title and content go in the query here, whereas editContent sends them as form fields.
     */
    @POST("client/bilinovel/circle/edit")
    suspend fun editCirclePost(
        @Query("topicId") topicId: Long,
        @Query("title") title: String,
        @Query("content") content: String
    ): Response<BaseResponse<CircleFeedItem>>

    @POST("client/bilinovel/circle/replies")
    suspend fun getCircleReplies(
        @Query("topicId") topicId: Long,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): Response<BaseResponse<CircleRepliesData>>

    /**
     * Posts are addressed by topicId and replies, in likeCirclePostReply, by postId. Both return
     * CircleReactionResult.
     */
    @POST("client/bilinovel/circle/like")
    suspend fun likeCirclePost(
        @Query("topicId") topicId: Long,
        @Query("type") type: Int
    ): Response<BaseResponse<CircleReactionResult>>

    @POST("client/bilinovel/circle/reply_like")
    suspend fun likeCirclePostReply(
        @Query("postId") postId: Long,
        @Query("type") type: Int
    ): Response<BaseResponse<CircleReactionResult>>

    @Multipart
    @POST("client/bilinovel/circle/publish")
    suspend fun publishCirclePost(
        @Query("sectionId") sectionId: Int,
        @Query("title") title: String,
        @Part("content") content: RequestBody,
        @Part images: List<MultipartBody.Part> = emptyList()
    ): Response<BaseResponse<CirclePublishResult>>

    @Multipart
    @POST("client/bilinovel/user/avatar/upload")
    suspend fun uploadAvatar(
        @Part avatar: MultipartBody.Part
    ): Response<BaseResponse<AvatarUpdateResult>>

    /**
     * Uses the same split as publishCirclePost: text in the posttext part, images as pre-named
     * parts, ids in the query. replyPid is left out of the URL when null.
     */
    @Multipart
    @POST("client/bilinovel/circle/reply")
    suspend fun addCircleReply(
        @Query("topicId") topicId: Long,
        @Part("posttext") posttext: RequestBody,
        @Query("replyPid") replyPid: Long? = null,
        @Part images: List<MultipartBody.Part> = emptyList()
    ): Response<BaseResponse<CircleReplyResult>>

    /**
     * Defaults match the other my_* lists: 30 per page, with countTotal=true and countOnly=false
     * always sent.
     */
    @POST("client/bilinovel/circle/my_list")
    suspend fun getMyCirclePostList(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
        @Query("countTotal") countTotal: Boolean = true,
        @Query("countOnly") countOnly: Boolean = false
    ): Response<BaseResponse<CircleFeedData>>

    /**
     * Returns CircleRepliesData, the same payload type getCircleReplies uses for one post's
     * replies.
     */
    @POST("client/bilinovel/circle/my_replies")
    suspend fun getMyCircleReplyList(
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
        @Query("countTotal") countTotal: Boolean = true,
        @Query("countOnly") countOnly: Boolean = false
    ): Response<BaseResponse<CircleRepliesData>>
}
