package com.melvidex.bilinovel.utlis

/**
 * 简繁转换模式；持久化为 SP `settings.chinese_convert_mode`：
 * - "s": 简体（默认）
 * - "t": 繁体
 * - "tw": 繁体（台湾正体），繁体转换后叠加 [TwPhraseDict] 词语层
 *
 * [languageTag] 为该模式对应的语言标签。
 */
enum class ChineseMode(val languageTag: String) {
    /**
     * Tags use BCP 47 script subtags: Hans for simplified, Hant for traditional.
     */
    SIMPLIFIED("zh-Hans"),
    TRADITIONAL("zh-Hant"),
    /** 繁体（台湾正体）：繁体转换后叠加台湾词语层 [TwPhraseDict]。 */
    TRADITIONAL_TW("zh-Hant-TW"),
}
