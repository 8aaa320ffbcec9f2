/*
 * Fetches and binds creator profiles on the novel page, each in its own coroutine in the caller's
 * scope, so one slow or failing request does not hold up the others. The author is always
 * requested, the translator only when hasTranslator is set, and the proofreader only for a
 * positive id.
 */
package com.melvidex.bilinovel

import android.widget.ImageView
import android.widget.TextView
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.UserDetailRequest
import com.melvidex.bilinovel.utlis.loadUserAvatar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun NovelInfoActivity.loadCreatorProfiles(scope: CoroutineScope, book: BookItem) {
    scope.launch { bindProfile(book.authorId, R.id.sameAuthorSignature, sameAuthorAvatar) }
    if (book.hasTranslator) scope.launch { bindProfile(book.translatorId, R.id.sameTranslatorSignature, sameTranslatorAvatar) }
    if (book.proofreaderId > 0) scope.launch { bindProfile(book.proofreaderId, R.id.sameProofreaderSignature, sameProofreaderAvatar) }
}

// Fills in the signature text and avatar of one creator; any failure leaves the views untouched.
private suspend fun NovelInfoActivity.bindProfile(
    userId: Int,
    signatureViewId: Int,
    view: android.widget.ImageView
) {
    // The author launch has no guard, so an author id of 0 is dropped here.
    if (userId <= 0) return
    try {
        val response = RetrofitClient.userService.getUserDetail(UserDetailRequest(userId.toLong()))
        val data = response.body()?.data ?: return
        // The uid match keeps a response for another user from being bound.
        if (!response.isSuccessful || response.body()?.code != 200 || data.uid != userId) return
        // A null or blank signature shows a placeholder instead.
        findViewById<TextView>(signatureViewId).text = data.sign.orEmpty().trim().ifBlank { "还没有留下个人签名～" }
        view.loadUserAvatar(userId.toLong(), data.avatar, data.avatarUrl, R.drawable.noauthor_author)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (_: Exception) {
        return
    }
}
