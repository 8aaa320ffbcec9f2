/*
 * Wraps two callbacks as one-argument functions: type 0 passes subject and a Throwable to
 * applyError, and any other type compares subject and value as RankingRequests.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.http.Service.RankingRequest
import kotlin.jvm.internal.r_2

class BrowseFunction(
    val subject: Any?,
    val type: Int
) : Function1<Any?, Any?> {
    override operator fun invoke(value: Any?): Any? = when (type) {
        0 -> `NetworkRequestUtil$loadBrowseResult$2`.applyError(subject as r_2, value as Throwable)
        else -> NetworkRequestUtil.isSameRankingRequest(subject as RankingRequest, value as RankingRequest)
    }
}
