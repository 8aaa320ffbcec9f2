/*
 * Maps a response object to its code, message or data by delegating to the extractors of five
 * PersonalContentRepository request types, chosen by kind. Kinds come in consecutive triples
 * ordered code, message, data: 0–2 chapters, 3–5 postReplies, 6–8 posts, 9–11 reviewReplies, 12–14
 * reviews. For example, kind 7 is 6 for posts plus 1 for message, which gives the posts
 * extractMessage. The argument is cast to the response type of its group, so pairing a kind with
 * the wrong response raises ClassCastException.
 */
package com.melvidex.bilinovel.cache;

import com.melvidex.bilinovel.NovelInfo.BookReviewListResponse;
import com.melvidex.bilinovel.NovelInfo.BookReviewRepliesResponse;
import com.melvidex.bilinovel.NovelRead.ChapterCommentListResponse;
import com.melvidex.bilinovel.http.Service.BaseResponse;

import w3.l_2;

public final class PersonalContentResponseMapper implements l_2 {
    public final int kind;

    public PersonalContentResponseMapper(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return PersonalContentRepository$chapters$2.extractCode((ChapterCommentListResponse) obj);
            case 1:
                return PersonalContentRepository$chapters$2.extractMessage((ChapterCommentListResponse) obj);
            case 2:
                return PersonalContentRepository$chapters$2.extractData((ChapterCommentListResponse) obj);
            case 3:
                return PersonalContentRepository$postReplies$2.extractCode((BaseResponse) obj);
            case 4:
                return PersonalContentRepository$postReplies$2.extractMessage((BaseResponse) obj);
            case 5:
                return PersonalContentRepository$postReplies$2.extractData((BaseResponse) obj);
            case 6:
                return PersonalContentRepository$posts$2.extractCode((BaseResponse) obj);
            case 7:
                return PersonalContentRepository$posts$2.extractMessage((BaseResponse) obj);
            case 8:
                return PersonalContentRepository$posts$2.extractData((BaseResponse) obj);
            case 9:
                return PersonalContentRepository$reviewReplies$2.extractCode((BookReviewRepliesResponse) obj);
            case 10:
                return PersonalContentRepository$reviewReplies$2.extractMessage((BookReviewRepliesResponse) obj);
            case 11:
                return PersonalContentRepository$reviewReplies$2.extractData((BookReviewRepliesResponse) obj);
            case 12:
                return PersonalContentRepository$reviews$2.extractCode((BookReviewListResponse) obj);
            case 13:
                return PersonalContentRepository$reviews$2.extractMessage((BookReviewListResponse) obj);
            // Kind 14 and any kind outside 0–13, including negatives or values above 14, fall to
            // the reviews data extractor rather than failing.
            default:
                return PersonalContentRepository$reviews$2.extractData((BookReviewListResponse) obj);
        }
    }
}
