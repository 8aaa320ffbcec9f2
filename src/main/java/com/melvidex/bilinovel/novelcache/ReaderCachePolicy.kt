/*
 * Decides whether a cached book needs refreshing and folds newer statistics into it. fresh tests a
 * check time against a window, one day by default, and merge copies counters, ratings, votes and
 * cover from a newer state onto the cached book.
 */
package com.melvidex.bilinovel.novelcache

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity

/**
 * 确定是否应刷新缓存的书籍。
 *
 * 此处的元数据合并只更新可变的统计字段，同时保持书籍身份和发布元数据不变。
 */
object ReaderCachePolicy {
    const val HOUR = 60 * 60_000L
    const val DAY = 24 * HOUR

    /**
     * 如果缓存检查时间存在、不晚于当前时间且距今短于 ttl，则返回 true。
     */
    fun fresh(checkedAt: Long, now: Long, ttl: Long = DAY): Boolean =
        checkedAt > 0 && now >= checkedAt && now - checkedAt < ttl

    /**
     * 使用最新的可变字段更新缓存，同时保留规范的标识和发布字段。
     */
    fun merge(book: NovelResponseEntity, state: NovelResponseEntity): NovelResponseEntity {
        // Throws IllegalArgumentException unless state has the same articleId, postdate,
        // lastUpdate and infoupdate as book.
        require(
            state.articleId == book.articleId && state.postdate == book.postdate &&
                state.lastUpdate == book.lastUpdate && state.infoupdate == book.infoupdate
        )
        // rGroup and translatorCredit keep the cached values when state has null; every other
        // listed field, cover included, is taken from state as is.
        return book.copy(
            allFlower = state.allFlower,
            allEgg = state.allEgg,
            goodNum = state.goodNum,
            rGroup = state.rGroup ?: book.rGroup,
            rateNum = state.rateNum,
            rateSum = state.rateSum,
            rate1 = state.rate1,
            rate2 = state.rate2,
            rate3 = state.rate3,
            rate4 = state.rate4,
            rate5 = state.rate5,
            allVisit = state.allVisit,
            weekVisit = state.weekVisit,
            weekVote = state.weekVote,
            dayVote = state.dayVote,
            monthVote = state.monthVote,
            lastVote = state.lastVote,
            allVote = state.allVote,
            cover = state.cover,
            translatorCredit = state.translatorCredit ?: book.translatorCredit
        )
    }
}
