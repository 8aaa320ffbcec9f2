package com.melvidex.bilinovel.security

/**
 * 一次请求证明的各字段。
 */
data class AppRequestProof(
    val installationId: String,
    val keyId: String,
    val timestamp: String,
    val nonce: String,
    val signature: String
)
