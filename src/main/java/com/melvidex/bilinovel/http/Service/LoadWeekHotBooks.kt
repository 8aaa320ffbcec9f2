/*
 * Loads a ranking page and turns each returned entry into a BookItem for display. loadWeekHotBooks
 * builds a RankingRequest from page, limit and type, and lets NetworkRequestUtil.makeRequest
 * decide whether onSuccess or onError fires. On success, mapBookItems copies the fields of each
 * entity, computes its average rating and splits its keywords into tags. The whole list then goes
 * to onSuccess in one call.
 */
package com.melvidex.bilinovel.http.Service

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.RankingRequest
import java.util.Locale

suspend fun loadWeekHotBooks(
    page: Int,
    limit: Int,
    type: Int,
    util: NetworkRequestUtil,
    onError: (Throwable) -> Unit,
    onSuccess: (List<BookItem>) -> Unit
) {
    val request = RankingRequest(page, limit, type)
    util.makeRequest(
        request = request,
        apiCall = { RetrofitClient.instance.getRanking(request) },
        onSuccess = { list: List<NovelResponseEntity> -> mapBookItems(list, onSuccess) },
        onError = onError
    )
}

private fun mapBookItems(
    list: List<NovelResponseEntity>,
    onSuccess: (List<BookItem>) -> Unit
) {
    // Sized to list.size because each entity maps to exactly one BookItem, and an empty list is
    // still delivered.
    val rawValue = list.mapTo(ArrayList<BookItem>(list.size)) { dto ->
        // Average rating, rounded to one decimal place
        val rateNum = if (dto.rateNum > 0) {
            String.format(Locale.ROOT, "%.1f", dto.rateSum.toDouble() / dto.rateNum).toDouble()
        } else 0.0

        BookItem(
            articleId = dto.articleId,
            imageUrl = dto.cover,
            title = dto.articleName,
            author = dto.author,
            translator = dto.translator,
            desc = dto.intro,
            rating = rateNum,
            tags = ArrayList(dto.keywords.split(" ")),
            allVote = dto.allVote,
            dayVote = dto.dayVote,
            monthVote = dto.monthVote,
            lastVote = dto.lastVote,
            anime = dto.anime,
            authorId = dto.authorId,
            translatorId = dto.translatorId,
            goodNum = dto.goodNum,
            allFlower = dto.allFlower,
            allVisit = dto.allVisit,
            weekVisit = dto.weekVisit,
            weekVote = dto.weekVote,
            hot = dto.hot,
            rateNum = dto.rateNum,
            lastUpdates = dto.lastUpdates,
            words = dto.words,
            rGroup = dto.rGroup ?: 0,
            fullFlag = dto.fullFlag
        )
    }
    onSuccess.invoke(rawValue)
}
