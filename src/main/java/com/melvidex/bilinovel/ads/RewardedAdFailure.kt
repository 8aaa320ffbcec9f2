/*
 * Kinds of rewarded ad failure, each carrying the user-facing Chinese message shown for it.
 */
package com.melvidex.bilinovel.ads

enum class RewardedAdFailure(
    val userMessage: String,
) {
    SERVICE("广告服务暂时不可用，请稍后重试。"),
    REQUEST("广告请求未被接受，请复制诊断信息并反馈。"),
    NETWORK("广告网络连接失败，请检查网络后重试。"),
    NO_FILL("暂时没有可播放的广告，请稍后再试。"),
    TIMEOUT("广告加载超时，请检查网络后重试。"),
    INITIALIZATION("广告服务尚未准备好，请稍后重试。"),
    SHOW("广告播放失败，请重新加载后再试。"),
}
