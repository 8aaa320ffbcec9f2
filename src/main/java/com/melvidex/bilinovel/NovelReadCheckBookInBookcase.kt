/*
 * Asks the server whether the current article is in the bookcase and copies the answer into the
 * activity's isInBookcase and currentCaseid. When the book is present, it also calls
 * syncCurrentBookcaseProgress(true), then posts a button refresh to the UI thread. An unsuccessful
 * reply changes nothing, and exceptions are only logged.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.Bookshelf.Entity.CheckBookcaseRequest
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient

internal object NovelReadCheckBookInBookcase {
    suspend fun checkBookInBookcase(activity: NovelReadActivity) {
        try {
            val request = CheckBookcaseRequest(articleid = activity.articleId)
            val response = RetrofitClient.userService.checkBookInBookcase(request)
            if (response.isSuccessful && response.body()?.code == 200) {
                val data = response.body()?.data
                // A missing or non-Boolean inBookcase value counts as false.
                activity.isInBookcase = data?.get("inBookcase") as? Boolean ?: false
                if (activity.isInBookcase) {
                    val bookcase = data?.get("bookcase") as? Map<*, *>
                    // Any Number is accepted and truncated to Int, and a missing caseid leaves
                    // null.
                    activity.currentCaseid = (bookcase?.get("caseid") as? Number)?.toInt()
                    activity.syncCurrentBookcaseProgress(true)
                } else {
                    activity.currentCaseid = null
                }
                activity.runOnUiThread { refreshBookcaseStatus(activity) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun refreshBookcaseStatus(activity: NovelReadActivity) {
        activity.updateBookcaseStatusButton()
    }
}
