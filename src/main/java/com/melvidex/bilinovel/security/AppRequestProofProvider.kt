package com.melvidex.bilinovel.security

import java.io.IOException

/**
 * 生成请求证明。
 */
interface AppRequestProofProvider {
    /**
     * 为给定的 HTTP 请求值创建证明。
     */
    @Throws(IOException::class)
    fun createProof(
        method: String,
        path: String,
        query: String?,
        bodyHash: String,
        authorizationHash: String
    ): AppRequestProof

    /**
     * 在密钥被拒绝后尝试恢复注册。
     *
     * @return 恢复成功时返回 true，否则返回 false。
     */
    fun recoverRegistration(rejectedKeyId: String): Boolean

    /**
     * 以服务器报告的 Unix 毫秒同步时间。
     */
    fun syncServerTime(serverTimeMs: Long): Boolean
}
