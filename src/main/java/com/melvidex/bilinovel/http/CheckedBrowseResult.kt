/*
 * Runs a browse request and returns its response only if the browse session still matches
 * afterwards.
 */
package com.melvidex.bilinovel.http

import retrofit2.Response

/**
 * 在 [request] 返回后校验登录会话是否与请求发起时一致，否则抛出异常。
 */
suspend fun <T> NetworkRequestUtil.checkedBrowseResult(
	request: suspend () -> Response<T>,
	session: String
): Response<T> {
	val response = request()
	if (session != getBrowseSession()) {
		throw IllegalStateException("登录状态已改变，请重试")
	}
	return response
}
