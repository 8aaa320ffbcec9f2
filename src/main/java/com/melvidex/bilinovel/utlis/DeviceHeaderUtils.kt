/*
 * Builds a device description and a cached User-Agent header value from Build fields and system
 * properties. deviceModel takes the first non-blank market-name property, swaps a known raw model
 * code for its mapped name, rewrites edition words through the replacement table and keeps only
 * printable ASCII. If no useful market name is found, it falls back to brand plus model. userAgent
 * joins the app version, osVersion and deviceModel once, then returns the cached sanitized string
 * on every later call.
 */
package com.melvidex.bilinovel.utlis

import android.annotation.SuppressLint
import android.os.Build
import java.util.Locale

object DeviceHeaderUtils {
    /**
     * These are read in this order, and systemMarketName returns the first non-blank value.
     */
    private val MARKET_NAME_PROPERTIES = listOf(
        "ro.product.marketname",
        "ro.product.vendor.marketname",
        "ro.product.odm.marketname",
        "ro.product.system.marketname",
        "ro.product.product.marketname",
        "ro.vivo.market.name",
        "ro.config.marketing_name"
    )

    /**
     * Keys are uppercase because marketName looks them up with model.uppercase(Locale.ROOT).
     */
    private val MODEL_MARKET_NAMES = mapOf("V2425A" to "iQOO Neo10")

    /**
     * Entries apply in list order. Every earlier key ends with the last key's single character, so
     * that entry must stay last: it strips leftovers without splitting the longer matches first.
     */
    private val MARKET_NAME_REPLACEMENTS = listOf(
        "\u9752\u6625\u6d3b\u529b\u7248" to "Lite",
        "\u9752\u6625\u7248" to "Lite",
        "\u6d3b\u529b\u7248" to "Lite",
        "\u8f7b\u91cf\u7248" to "Lite",
        "\u8f7b\u4eab\u7248" to "Lite",
        "\u81f3\u5c0a\u7248" to "Ultimate",
        "\u5c0a\u4eab\u7248" to "Premium",
        "\u65d7\u8230\u7248" to "Flagship",
        "\u6807\u51c6\u7248" to "Standard",
        "\u666e\u901a\u7248" to "Standard",
        "\u57fa\u7840\u7248" to "Base",
        "\u4e13\u4e1a\u7248" to "Pro",
        "\u9ad8\u914d\u7248" to "Pro",
        "\u589e\u5f3a\u7248" to "Plus",
        "\u52a0\u5f3a\u7248" to "Plus",
        "\u7ade\u901f\u7248" to "Racing",
        "\u6781\u901f\u7248" to "Speed",
        "\u63a2\u7d22\u7248" to "Explorer",
        "\u6e38\u620f\u7248" to "Gaming",
        "\u7535\u7ade\u7248" to "Gaming",
        "\u5178\u85cf\u7248" to "Collector",
        "\u7eaa\u5ff5\u7248" to "Anniversary",
        "\u9650\u91cf\u7248" to "Limited",
        "\u8054\u540d\u7248" to "CoBrand",
        "\u5b9a\u5236\u7248" to "Custom",
        "\u7248" to ""
    )

    /**
     * Matches runs outside space through tilde, keeping the header text to printable ASCII.
     */
    private val UNSAFE_HEADER_TEXT = "[^\\u0020-\\u007E]+".toRegex()

    private val EXTRA_WHITESPACE = "\\s+".toRegex()

    @Volatile
    private var cachedUserAgent: String? = null

    fun deviceModel(): String {
        val brand = firstNonBlank(Build.BRAND, Build.MANUFACTURER)
        val productModel = Build.MODEL.orEmpty().trim()
        val displayModel = marketName(brand = brand, model = productModel).ifBlank { productModel }
        // Example: brand "acme", model "X1" and market name "acme X1" stay "acme X1". With no
        // market name, the display model is "X1" and becomes "acme X1". A name that already starts
        // with the brand is never prefixed twice.
        val model = when {
            brand.isBlank() -> displayModel
            displayModel.isBlank() -> brand
            displayModel.startsWith(
                prefix = brand,
                ignoreCase = true
            ) -> displayModel

            else -> "$brand $displayModel"
        }
        // When every part is blank, the result is "other".
        return normalizeMarketName(model).ifBlank { "other" }
    }

    fun osVersion(): String {
        val release = Build.VERSION.RELEASE.orEmpty()
        return if (release.isBlank()) "Android" else "Android $release"
    }

    fun userAgent(): String {
        // The value is built once and then reused, and @Volatile makes the cached string visible
        // to other threads.
        cachedUserAgent?.let { return it }
        val value = sanitizeHeaderValue("Bilinovel/${appVersionName()} (${osVersion()}; ${deviceModel()})")
        cachedUserAgent = value
        return value
    }

    fun appDistribution(): String = "direct"

    fun appVersionName(): String = "1.77.8"

    /**
     * Rejects "unknown" and any name equal to the bare model or brand, since these add nothing
     * over the raw Build data.
     */
    private fun isUsefulMarketName(value: String, brand: String, model: String): Boolean {
        return value.isNotBlank() &&
            !value.equals("unknown", ignoreCase = true) &&
            !value.equals(model, ignoreCase = true) &&
            !value.equals(brand, ignoreCase = true)
    }

    private fun firstNonBlank(vararg values: String?): String {
        return values.firstOrNull { value -> !value.isNullOrBlank() }.orEmpty().trim()
    }

    private fun marketName(
        brand: String,
        model: String
    ): String {
        // An unmapped model gives an empty mapped name. That empty name is also the fallback when
        // the system name is rejected, which lets deviceModel use the raw model.
        val modelMarketName = MODEL_MARKET_NAMES.getOrDefault(model.uppercase(Locale.ROOT), "")
        return normalizeMarketName(
            replaceKnownModelCode(
                value = systemMarketName(),
                model = model,
                mappedName = modelMarketName
            )
        ).takeIf { isUsefulMarketName(it, brand, model) }.orEmpty().ifBlank { modelMarketName }
    }

    private fun normalizeMarketName(value: String): String {
        var result = value
        MARKET_NAME_REPLACEMENTS.forEach { (from, to) ->
            result = result.replace(from, " $to ")
        }
        // Any non-ASCII run left after the replacements becomes the word "other". For example,
        // "Phone" followed by an unmapped non-ASCII run gives "Phone other".
        result = UNSAFE_HEADER_TEXT.replace(result, " other ")
        return result.replace(EXTRA_WHITESPACE, " ").trim()
    }

    @SuppressLint("PrivateApi")
    private fun readSystemProperty(name: String): String {
        return runCatching {
            // Reaches the hidden platform class through reflection. Any failure or non-String
            // result yields an empty string.
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, name) as? String ?: ""
        }.getOrDefault("").trim()
    }

    // Swaps a trailing raw model code in the system market name for the known market name.
    private fun replaceKnownModelCode(
        value: String,
        model: String,
        mappedName: String
    ): String {
        if (value.isBlank() || model.isBlank() || mappedName.isBlank()) return value
        if (value.equals(model, ignoreCase = true)) return mappedName
        val suffix = " $model"
        return if (value.endsWith(suffix, ignoreCase = true)) {
            // dropLast keeps the separating space, so "Brand V2425A" becomes "Brand " followed by
            // the mapped name.
            val prefix = value.dropLast(model.length)
            "$prefix$mappedName"
        } else {
            value
        }
    }

    private fun sanitizeHeaderValue(value: String): String {
        return value
            .replace(UNSAFE_HEADER_TEXT, " ")
            .replace(EXTRA_WHITESPACE, " ")
            .trim()
    }

    private fun systemMarketName(): String {
        MARKET_NAME_PROPERTIES.forEach { property ->
            val value = readSystemProperty(property)
            if (value.isNotBlank()) return value
        }
        return ""
    }
}
