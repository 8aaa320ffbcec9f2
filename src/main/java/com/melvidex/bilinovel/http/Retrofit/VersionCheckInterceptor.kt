/*
 * Watches each response for a required-update signal and, when one is found, shows
 * VersionUpdateDialog over the Activity last registered through setCurrentActivity. The signal is
 * HTTP status 501, a JSON "code" of 501 in the peeked body, or a ClientUpgradeRequiredException
 * thrown further down the chain. Successful responses without the signal are reported to
 * AppUpdateChecks, and the response is always returned unchanged.
 */
package com.melvidex.bilinovel.http.Retrofit

import okhttp3.Interceptor
import okhttp3.Response

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.melvidex.bilinovel.http.ClientUpgradeRequiredException
import com.melvidex.bilinovel.utlis.AppUpdateChecks
import com.melvidex.bilinovel.utlis.VersionCheckLog
import com.melvidex.bilinovel.utlis.VersionUpdateDialog

import org.json.JSONObject

import java.util.Locale

/**
 * 版本校验拦截器
 *
 * 描述：拦截请求，检测版本信息与更新信号
 *
 * 触发条件：
 * - HTTP 状态码或业务 code 为 501 时弹出更新对话框
 */
class VersionCheckInterceptor : Interceptor {

    @Suppress("SwallowedException")
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = try {
            chain.proceed(request)
        } catch (e: ClientUpgradeRequiredException) {
            notifyUpdateRequired(e.message)
            // The exception is rethrown after the dialog is scheduled, so callers still see the
            // failure.
            throw e
        }

        val snippet = peekBodySnippet(response)
        val businessCode = parseBusinessCode(response, snippet)
        val needUpdate = requiresUpdate(response, businessCode)

        VersionCheckLog.d(
            "响应 ${request.method} ${request.url.encodedPath} | " +
                "http=${response.code} businessCode=$businessCode needUpdate=$needUpdate | " +
                "activity=${currentActivity?.javaClass?.simpleName ?: "null"} | body=$snippet"
        )

        if (needUpdate) {
            val serverMsg = runCatching {
                // Prefers "msg" and falls back to "message"; a non-JSON snippet or blank text
                // gives null, so the dialog gets no server message.
                JSONObject(snippet).optString("msg").ifBlank {
                    JSONObject(snippet).optString("message")
                }
            }.getOrNull()
            notifyUpdateRequired(serverMsg?.takeIf { it.isNotBlank() })
        } else if (response.isSuccessful) {
            AppUpdateChecks.onBusinessResponse(request.url.encodedPath)
        }
        return response
    }

    private fun peekBodySnippet(response: Response): String {
        val body = response.body ?: return "<empty>"
        val mediaType = body.contentType()
        val subtype = mediaType?.subtype?.lowercase(Locale.ROOT).orEmpty()
        if (!subtype.contains("json") && !subtype.contains("text") && subtype.isNotEmpty()) {
            return "<non-text content-type=$subtype>"
        }
        return runCatching {
            // peekBody reads up to 8 KiB without consuming the body, so the caller can still read
            // it in full.
            response.peekBody(PEEK_BODY_MAX_BYTES)
                .string()
                .replace("\n", " ")
                .take(LOG_BODY_MAX_CHARS)
        }.getOrElse { "peek failed: ${it.message}" }
    }

    private fun parseBusinessCode(response: Response, bodySnippet: String): Int? {
        if (response.code == UPDATE_REQUIRED_CODE) return UPDATE_REQUIRED_CODE
        return runCatching {
            // The logged snippet is parsed, not the full body, so a marker like "<empty>" or JSON
            // cut at 2048 chars gives null, as does a missing or zero code.
            JSONObject(bodySnippet).optInt("code").takeIf { it != 0 }
        }.getOrNull()
    }

    private fun requiresUpdate(response: Response, businessCode: Int?): Boolean {
        return response.code == UPDATE_REQUIRED_CODE ||
            (businessCode != null && businessCode == UPDATE_REQUIRED_CODE)
    }

    private fun notifyUpdateRequired(message: String? = null) {
        // Reading the volatile field once means a concurrent clear cannot null it between the
        // check and the post.
        val activity = currentActivity
        if (activity == null) {
            VersionCheckLog.w("检测到需要更新，但 currentActivity 为 null，无法弹窗")
            return
        }
        VersionCheckLog.d("准备弹出 VersionUpdateDialog, activity=${activity.javaClass.simpleName}")
        // Showing is posted to the main looper because intercept can run on a background thread.
        Handler(Looper.getMainLooper()).post {
            VersionUpdateDialog.show(activity, message)
        }
    }

    companion object {
        private const val UPDATE_REQUIRED_CODE = 501
        private const val PEEK_BODY_MAX_BYTES = 8 * 1024L
        private const val LOG_BODY_MAX_CHARS = 2048

        @Volatile
        private var currentActivity: Activity? = null

        fun setCurrentActivity(activity: Activity?) {
            currentActivity = activity
            AppUpdateChecks.onActivityChanged(activity)
            VersionCheckLog.d(
                "VersionCheckInterceptor.setCurrentActivity: ${activity?.javaClass?.simpleName ?: "null"}"
            )
        }

        fun clearCurrentActivity(activity: Activity) {
            // A closing Activity clears the field only if it is still the registered one, so a
            // newer Activity that has already registered is kept.
            if (currentActivity === activity) {
                setCurrentActivity(null)
            }
        }
    }
}
