package com.melvidex.bilinovel.http.Service

/** 账号邮箱状态；emailFlowVersion 低于 3 时客户端不提供邮箱操作。 */
data class AccountSecurityState(
    val email: String,
    val emailVerified: Boolean,
    val available: Boolean,
    val emailFlowVersion: Int,
)
