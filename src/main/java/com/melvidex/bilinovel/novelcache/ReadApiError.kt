package com.melvidex.bilinovel.novelcache

/**
 * 阅读接口返回的错误。
 *
 * @property code 接口返回的数字状态码。
 */
class ReadApiError(
    val code: Int,
    message: String,
) : Exception(message) {
    /**
     * 状态码属于拒绝访问类，或消息中含有“未找到”时返回 true。
     */
    val invalidatesAccess: Boolean
        get() = code in listOf(401, 403, 404, 501, 666) || "未找到" in (message ?: "")
}
