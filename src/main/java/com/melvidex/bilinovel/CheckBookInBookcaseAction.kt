/*
 * Asks the server whether the current article is in the user's bookcase. The answer is copied into
 * isInBookcase, currentBookcaseCaseId and bookcaseReadChapterId, and both buttons are then
 * refreshed on the UI thread. Failures are only logged, and earlier state is kept.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.Bookshelf.Entity.CheckBookcaseRequest
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient

/**
 * 检查书籍是否在书架中
 */
internal suspend fun NovelInfoActivity.checkBookInBookcaseAction() {
    try {
        val request = CheckBookcaseRequest(articleId)
        val response = RetrofitClient.userService.checkBookInBookcase(request)
        val body = response.body()
        
        if (response.raw().isSuccessful && body != null && body.code == 200) {
            val data = body.data as Map<*, *>?
            isInBookcase = data?.get("inBookcase") as? Boolean ?: false
            
            if (isInBookcase) {
                val bookcaseData = data?.get("bookcase") as? Map<*, *>
                currentBookcaseCaseId = (bookcaseData?.get("caseid") as? Number)?.toInt()
                val chapterId = (bookcaseData?.get("chapterid") as? Number)?.toInt()
                // A missing, zero or negative chapter id is stored as -1; for example, chapterid 0
                // gives -1.
                bookcaseReadChapterId = if (chapterId != null && chapterId > 0) chapterId else -1
            } else {
                // Reset so that no case id or read chapter from an earlier check survives.
                currentBookcaseCaseId = null
                bookcaseReadChapterId = -1
            }
            
            runOnUiThread {
                updateAddToBookcaseButton(isInBookcase)
                updateStartReadButtonText()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
