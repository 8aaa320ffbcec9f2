/*
 * Shows the bundled privacy policy HTML in a WebView with JavaScript turned off. onCreate colours
 * the system bars from the effective dark mode, wires the back button and then calls renderPolicy.
 * renderPolicy reads the asset, runs it through HtmlTextLanguage.convert, and rewrites the opening
 * html tag to carry the requested language tag and a night or light class. It then loads the
 * result against the asset base URL so relative links still resolve. If the asset cannot be read,
 * the raw asset URL is loaded instead, with no conversion or theme class. The version check runs
 * only while the activity is resumed.
 */
package com.melvidex.bilinovel.User

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.HtmlTextLanguage
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.setupVersionCheck

class PrivacyPolicyActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isDarkMode = ThemeUtils.isEffectiveDarkMode(this)
        applyOpaqueSystemBars(
            ContextCompat.getColor(this, AppResources.color.app_background),
            lightStatusBar = !isDarkMode
        )
        setContentView(AppResources.layout.activity_privacy_policy)

        findViewById<ImageView>(AppResources.id.ivBack).setOnClickListener {
            finish()
        }

        webView = findViewById(AppResources.id.privacyWebView)
        webView.settings.javaScriptEnabled = false
        renderPolicy(isDarkMode)
    }

    private fun renderPolicy(isDarkMode: Boolean) {
        val html = runCatching {
            assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
        }.getOrNull()
        if (html == null) {
            webView.loadUrl("$ASSET_BASE_URL$ASSET_NAME")
            return
        }
        val convertedHtml = HtmlTextLanguage.convert(html)
        // Only the exact text <html lang="zh-CN"> is replaced, and only its first occurrence; if
        // the asset's tag differs, the page keeps its own lang and gets no theme class.
        val themedHtml = convertedHtml.replaceFirst(
            "<html lang=\"zh-CN\">",
            "<html lang=\"${ChineseConverter.requestLanguageTag()}\" class=\"${if (isDarkMode) "night" else "light"}\">"
        )
        // Paints the WebView itself to match the chosen class, so its background follows the theme
        // as well as the page's styles.
        webView.setBackgroundColor(if (isDarkMode) Color.parseColor("#121316") else Color.WHITE)
        webView.loadDataWithBaseURL(ASSET_BASE_URL, themedHtml, "text/html", "UTF-8", null)
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy while the view reference is still held by this
        // activity.
        webView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        clearVersionCheck()
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
    }

    private companion object {
        const val ASSET_NAME = "privacy_policy.html"
        const val ASSET_BASE_URL = "file:///android_asset/"
    }
}
