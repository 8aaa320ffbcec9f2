/*
 * Opens the submission guide in a browser, choosing the page by the app's Chinese script mode.
 */
package com.melvidex.bilinovel.User

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.ChineseMode
import com.melvidex.bilinovel.utlis.ToastUtils

object SubmissionGuide {
    const val TITLE = "投稿指南"

    private val url: Uri = Uri.parse("https://guide.example/submission-guide.html")

    /**
     * Both traditional modes keep the same path and query and swap only the host.
     */
    private fun urlFor(mode: ChineseMode): Uri = when (mode) {
        ChineseMode.SIMPLIFIED -> url
        ChineseMode.TRADITIONAL,
        ChineseMode.TRADITIONAL_TW -> url.buildUpon()
            .authority("traditional.guide.example")
            .build()
    }

    fun open(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, urlFor(ChineseConverter.getMode(context))))
        } catch (_: ActivityNotFoundException) {
            ToastUtils.showToast(context, "未找到可打开投稿指南的浏览器")
        }
    }
}
