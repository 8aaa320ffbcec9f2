/*
 * Converts text between Simplified and Traditional Chinese with opencc4j, following a mode held in
 * a volatile field and stored in the `settings` SharedPreferences. Call init first. It stores the
 * application context that TW mode needs to load TwPhraseDict, writes a locale-based default and
 * loads the mode. Until init runs, convert uses Simplified. For text containing Han characters,
 * convert serves strings of 64 chars or fewer from an LRU cache keyed by mode prefix plus text,
 * and otherwise calls convertRaw. convertRaw returns its input if conversion throws. setMode
 * persists the flag and clears the cache, and convertViewTree pushes convert through a view
 * hierarchy.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.github.houbb.opencc4j.util.ZhConverterUtil

import java.util.LinkedHashMap
import java.util.Locale

/**
 * 简繁转换工具（基于 opencc4j，TW 模式叠加 [TwPhraseDict] 词语层）。
 *
 * 实现要点：
 * 1. 只有含汉字的文本才调用 ZhConverterUtil；
 * 2. 短字符串的转换结果存入 LRU 缓存；
 * 3. 模式 [ChineseMode] 持久化于 `settings` SP；尚未保存模式时按系统 Locale 推断：
 *    繁体区域写入「繁体 TW」，其它区域保持默认简体；
 * 4. TW 模式先做繁体转换，再经 [TwPhraseDict] 重映射；其余模式直接转换；
 * 5. 转换失败时记录警告并返回原文。
 */
object ChineseConverter {
    private const val TAG = "ChineseConverter"
    private const val PREFS_NAME = "settings"
    private const val CACHE_MAX = 1024
    /**
     * Strings longer than this skip the cache entirely, so long passages never take cache entries.
     */
    private const val CACHE_KEY_MAX_LEN = 64

    /** 持久化模式所用的 SP 键。 */
    const val KEY_CHINESE_CONVERT_MODE = "chinese_convert_mode"

    /**
     * convert copies this into a local once, so the cache key prefix and the conversion always use
     * the same mode even if setMode runs concurrently.
     */
    @Volatile private var currentMode: ChineseMode = ChineseMode.SIMPLIFIED

    /**
     * Stays null until init; in TW mode convertRaw then remaps without calling ensureLoaded.
     */
    @Volatile private var appContext: Context? = null

    // 判定文本是否含汉字
    private val hanRegex = Regex("[\\u4e00-\\u9fff]")

    /**
     * The third constructor argument makes this access-ordered, so even a get reorders entries;
     * that is why reads are also synchronized. Once size exceeds 1024 the least recently used
     * entry is dropped.
     */
    private val cache = object : LinkedHashMap<String, String>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
            return size > CACHE_MAX
        }
    }

    /**
     * 从上下文读取当前偏好，并缓存到本地。
     */
    fun getMode(context: Context): ChineseMode {
        // Rereads the preference on every call and overwrites currentMode without clearing the
        // cache; entries of another mode stay unreachable because keys carry the mode prefix.
        currentMode = readMode(context)
        return currentMode
    }

    /**
     * 保存 applicationContext 供 TW 词典加载使用；尚未保存模式时按系统 Locale 写入默认值；
     * 随后读取当前模式。
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        // The default must be written before readMode runs, so a first launch on a zh-TW device
        // starts in TW mode; apply() updates the in-memory preferences at once, so readMode sees
        // "tw".
        applyLocaleDefaultIfUnset(context)
        currentMode = readMode(context)
    }

    /**
     * 当前模式对应的语言标签。
     */
    fun requestLanguageTag(): String = currentMode.languageTag

    /**
     * 写入新模式并清空转换缓存。
     */
    fun setMode(context: Context, mode: ChineseMode) {
        val flag = when (mode) {
            ChineseMode.TRADITIONAL -> "t"
            ChineseMode.TRADITIONAL_TW -> "tw"
            ChineseMode.SIMPLIFIED -> "s"
        }
        // commit() writes synchronously on the calling thread.
        getPrefs(context).edit().putString(KEY_CHINESE_CONVERT_MODE, flag).commit()
        currentMode = mode
        synchronized(cache) { cache.clear() }
    }

    private fun applyLocaleDefaultIfUnset(context: Context) {
        val prefs = getPrefs(context)
        // A user who chose Simplified has "s" stored, so the locale default never overrides an
        // explicit choice.
        if (prefs.contains(KEY_CHINESE_CONVERT_MODE)) return  // 已有保存的模式 → 不覆盖
        if (isTraditionalRegionLocale(primaryLocale(context))) {
            prefs.edit().putString(KEY_CHINESE_CONVERT_MODE, "tw").apply()
        }
        // 其它区域保持 readMode 的默认简体，不写入 SP
    }

    /** 语言为中文且地区为 TW/HK/MO，或脚本为 Hant 时视为繁体区域。 */
    private fun isTraditionalRegionLocale(locale: Locale): Boolean {
        // Examples: zh-TW → true, zh-Hant-CN → true through the script check, zh-CN → false, en-TW
        // → false because the language is not zh.
        if (!locale.language.equals("zh", ignoreCase = true)) return false
        return when (locale.country.uppercase()) {
            "TW", "HK", "MO" -> true
            else -> locale.script.equals("Hant", ignoreCase = true)
        }
    }

    private fun primaryLocale(context: Context): Locale =
        context.resources.configuration.locales[0]

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Distinct prefixes keep the same text apart per mode, for example "t:中文" and "tw:中文".
     */
    private fun cachePrefix(mode: ChineseMode): String = when (mode) {
        ChineseMode.TRADITIONAL -> "t:"
        ChineseMode.TRADITIONAL_TW -> "tw:"
        ChineseMode.SIMPLIFIED -> "s:"
    }

    private fun convertRaw(s: String, mode: ChineseMode): String {
        return try {
            when (mode) {
                ChineseMode.TRADITIONAL -> ZhConverterUtil.toTraditional(s)
                ChineseMode.TRADITIONAL_TW -> {
                    val intermediate = ZhConverterUtil.toTraditional(s)
                    appContext?.let { TwPhraseDict.ensureLoaded(it) }
                    TwPhraseDict.remap(intermediate)
                }
                ChineseMode.SIMPLIFIED -> ZhConverterUtil.toSimple(s)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "opencc4j convert failed (mode=$mode), fallback to original", t)
            s
        }
    }

    /**
     * 按当前模式转换文本；null 返回空串，空串或不含汉字时原样返回；短文本结果按模式缓存。
     */
    fun convert(text: CharSequence?): CharSequence {
        // null becomes "", while an empty input is returned as the same instance.
        if (text.isNullOrEmpty()) return text ?: ""
        val s = text.toString()
        // Only U+4E00–U+9FFF is checked, so text such as "Hello 123" is returned as the original
        // CharSequence, spans included.
        if (!hanRegex.containsMatchIn(s)) return text
        val mode = currentMode
        if (s.length <= CACHE_KEY_MAX_LEN) {
            val key = cachePrefix(mode) + s
            // Lookup and insert use separate locks, so two threads may both convert the same text;
            // both store the same result.
            val cached = synchronized(cache) { cache[key] }
            if (cached != null) return cached
            val converted = convertRaw(s, mode)
            synchronized(cache) { cache[key] = converted }
            return converted
        }
        return convertRaw(s, mode)
    }

    /**
     * 以最小样本预热 opencc4j 的简繁转换；TW 模式下同时加载词典 [TwPhraseDict]。
     * 失败只记录警告，不抛出。
     */
    fun warmUp() {
        try {
            ZhConverterUtil.toTraditional("预热")
            ZhConverterUtil.toSimple("預熱")
            if (currentMode == ChineseMode.TRADITIONAL_TW) {
                appContext?.let { TwPhraseDict.ensureLoaded(it) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "opencc4j warmUp failed — 简繁转换可能整体失效", t)
        }
    }

    private fun readMode(context: Context): ChineseMode {
        // Missing or unrecognised flags fall back to Simplified.
        val flag = getPrefs(context).getString(KEY_CHINESE_CONVERT_MODE, "s")
        return when (flag) {
            "t" -> ChineseMode.TRADITIONAL
            "tw" -> ChineseMode.TRADITIONAL_TW
            else -> ChineseMode.SIMPLIFIED
        }
    }

    /**
     * 递归遍历视图树，把 [TextView][android.widget.TextView] 的 text、[EditText](android.widget.EditText)
     * 与 [TextInputLayout](com.google.android.material.textfield.TextInputLayout) 的 hint 转为当前模式；
     * Spanned 文本不处理。
     */
    fun convertViewTree(root: android.view.View?) {
        if (root == null) return
        // EditText is tested before TextView because it is a subclass, so for an EditText only the
        // hint changes and typed text is left alone.
        if (root is com.google.android.material.textfield.TextInputLayout) {
            val hint = root.hint
            if (hint != null && hint !is android.text.Spanned && hint.isNotEmpty()) {
                val converted = convert(hint)
                // Assigns only when the result differs, which skips setting the view's hint to an
                // unchanged value.
                if (converted.toString() != hint.toString()) root.hint = converted
            }
        } else if (root is android.widget.EditText) {
            val hint = root.hint
            if (hint != null && hint !is android.text.Spanned && hint.isNotEmpty()) {
                val converted = convert(hint)
                if (converted.toString() != hint.toString()) root.hint = converted
            }
        } else if (root is android.widget.TextView) {
            val text = root.text
            // Spanned text is skipped because convert may return a plain String, which would drop
            // the spans.
            if (text != null && text !is android.text.Spanned && text.isNotEmpty()) {
                val converted = convert(text)
                if (converted.toString() != text.toString()) root.text = converted
            }
        }
        // TextInputLayout is itself a ViewGroup, so the EditText inside it is still visited by
        // this recursion.
        if (root is android.view.ViewGroup) {
            for (i in 0 until root.childCount) convertViewTree(root.getChildAt(i))
        }
    }
}
