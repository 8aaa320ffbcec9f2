package com.melvidex.bilinovel.http.Service

/** requireLogin 为 true 时需重新登录。 */
data class AccountChangeResult(
    val requireLogin: Boolean?,
)
