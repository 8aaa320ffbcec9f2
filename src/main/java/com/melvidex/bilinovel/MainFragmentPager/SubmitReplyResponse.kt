/*
 * Builds a multipart reply from text and picked images and posts it under topicId, as a nested
 * reply when a parent is given.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.net.Uri
import com.melvidex.bilinovel.author.AuthorMultipartHelper
import com.melvidex.bilinovel.http.Service.BaseResponse
import okhttp3.MultipartBody

/**
 * 发布评论的网络请求。
 */
internal suspend fun CirclePostDetailActivity.submitReplyResponse(
    content: String,
    parent: CircleReplyItem?,
    imageUris: List<Uri>
): retrofit2.Response<BaseResponse<CircleReplyResult>> {
    // 构建表单参数
    val contentBody = AuthorMultipartHelper.textPart(content)
    val imageParts: MutableList<MultipartBody.Part> = mutableListOf()

    // 添加选中的图片
    imageUris.forEachIndexed { index, uri ->
        val timestamp = System.currentTimeMillis()
        val extension = extensionForUri(uri)
        // The index keeps names unique within one millisecond, giving for example
        // circle_0_<ms>.<ext> and circle_1_<ms>.<ext>.
        val fileName = "circle_${index}_$timestamp.$extension"

        val imagePart = AuthorMultipartHelper.imagePart(
            contentResolver, cacheDir, "images",
            uri, fileName
        )
        imageParts.add(imagePart)
    }

    // parent?.postid is null for a top-level reply.
    return apiService.addCircleReply(topicId, contentBody, parent?.postid, imageParts)
}
