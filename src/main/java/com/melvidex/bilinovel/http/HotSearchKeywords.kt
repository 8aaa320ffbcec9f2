/*
 * Fetches hot search keywords, trims each one, drops empty ones and passes the k3.h.X result to
 * onSuccess.
 */
package com.melvidex.bilinovel.http

suspend fun NetworkRequestUtil.loadHotSearchKeywords(
    onError: (String) -> Unit,
    limit: Int,
    onSuccess: (List<String>) -> Unit,
) {
    makeRequest(
        Unit,
        { hotSearchKeywordsRequest(limit) },
        { list -> onSuccess(k3.h.X(list.map { it.trim() }.filter { it.isNotEmpty() })) },
        onError
    )
}
