/*
 * Runs the in-app update flow: it asks the version service for an APK address, downloads the file
 * with the system DownloadManager into the app's external downloads folder, then opens the package
 * installer through a FileProvider URI. Three volatile fields carry state between calls: a cached
 * address that fetchDownloadUrl reuses, a busy flag that blocks a second checkVersionAndDownload
 * while a request or download runs, and an APK path parked when install permission is missing.
 * After the user returns from the permission page, resumePendingInstall or the next
 * checkVersionAndDownload picks that path up. If the in-app download fails, the code falls back to
 * copying the link and opening a browser.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

object VersionManager {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    /**
     * Sent with the Referer, Accept and Accept-Language headers on every DownloadManager request
     * built in downloadApk.
     */
    private const val DOWNLOAD_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 13; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
    private const val REFERER_BILINOVEL_URL = "https://www.bilinovel.com/"
    private const val REFERER_MELVIDEX_URL = "https://www.melvidex.com/"
    /**
     * The same name is used for the File that createApkFile checks and for the DownloadManager
     * destination, so waitForDownload inspects exactly the file being written.
     */
    private const val UPDATE_APK_FILE_NAME = "BiliNovel-update.apk"

    // 缓存版本接口返回的下载地址，避免重复请求
    @Volatile
    private var cachedDownloadUrl: String? = null

    // 防止重复触发下载
    @Volatile
    private var isDownloading = false

    // 保存已下载完成的 APK 路径，用于权限授权后回来自动触发安装
    @Volatile
    private var pendingInstallPath: String? = null

    // 复制下载链接并尝试跳转浏览器
    fun copyLinkAndOpenBrowser(context: Context, downloadUrl: String): Boolean {
        // The scheme is compared case-insensitively, so an uppercase HTTPS prefix also passes; a
        // string with no scheme parses to a null scheme and is rejected.
        if (!isHttpUrl(downloadUrl)) {
            ToastUtils.showToast(context, "下载地址格式不正确")
            return false
        }
        copyDownloadLink(context, downloadUrl)
        // The clipboard copy always happens, and the return value only reports whether the browser
        // Intent started.
        return openBrowser(context, downloadUrl)
    }

    // 获取下载地址后复制链接并跳转浏览器
    fun copyLinkAndOpenBrowser(context: Context, callback: (Boolean) -> Unit) {
        // With a cached address the callback runs synchronously; otherwise it runs later on the
        // main thread after a network request.
        fetchDownloadUrl(context) { url ->
            copyLinkAndOpenBrowserIfValid(callback, context, url)
        }
    }

    // 校验 URL 后复制链接并跳转浏览器；url 为 null 或空串时回调 false
    private fun copyLinkAndOpenBrowserIfValid(callback: (Boolean) -> Unit, context: Context, url: String?) {
        if (url.isNullOrEmpty()) {
            callback.invoke(false)
            return
        }
        callback.invoke(copyLinkAndOpenBrowser(context, url))
    }

    // 检查是否已允许本应用安装未知应用
    private fun canRequestPackageInstalls(activity: Activity): Boolean {
        // Reports the per-app unknown-sources toggle that the user changes on the page opened by
        // openUnknownSourcesSettings.
        return activity.packageManager.canRequestPackageInstalls()
    }

    // 复制下载链接
    private fun copyDownloadLink(context: Context, downloadUrl: String) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("BiliNovel APK", downloadUrl)
        clipboardManager.setPrimaryClip(clipData)
    }

    // 在应用私有的外部下载目录中创建 APK 文件
    private fun createApkFile(context: Context): File {
        // When shared storage is unavailable this returns null, and the exception thrown then is
        // caught by runCatching in downloadApk, which turns it into a failed Result.
        val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IllegalStateException("无法创建下载目录")
        if (!downloadDir.exists()) {
            // DownloadManager writes into this same directory because
            // setDestinationInExternalFilesDir uses the same type and file name.
            downloadDir.mkdirs()
        }
        return File(downloadDir, UPDATE_APK_FILE_NAME)
    }

    // 下载更新包并调起 APK 安装页
    private fun downloadAndInstall(activity: Activity, downloadUrl: String, callback: (Boolean) -> Unit) {
        // Set again here because checkVersionAndDownload clears the flag on the main thread just
        // before calling in; it stays true until the download result comes back.
        isDownloading = true
        ToastUtils.showToast(activity, "开始下载更新包")
        // This scope is not tied to the activity's lifecycle, so polling continues after the
        // activity finishes and the callback still receives that activity.
        CoroutineScope(Dispatchers.IO).launch {
            // The application context is passed so that the system services and file paths used
            // during the long poll do not hold on to the activity.
            val downloadResult = downloadApk(activity.applicationContext, downloadUrl)
            withContext(Dispatchers.Main) {
                isDownloading = false
                downloadResult.onSuccess { apkFile ->
                    val started = openInstaller(activity, apkFile)
                    callback.invoke(started)
                }.onFailure { throwable ->
                    copyDownloadLink(activity, downloadUrl)
                    val fallbackOpened = openBrowser(activity, downloadUrl)
                    val message = if (fallbackOpened) {
                        "应用内下载失败，已复制链接并跳转浏览器"
                    } else {
                        throwable.message ?: "更新包下载失败"
                    }
                    ToastUtils.showToast(activity, message, Toast.LENGTH_LONG)
                    callback.invoke(fallbackOpened)
                }
            }
        }
    }

    // 使用系统下载器下载 APK
    private suspend fun downloadApk(context: Context, downloadUrl: String): Result<File> {
        return runCatching {
            val uri = Uri.parse(downloadUrl)
            val downloadScheme = uri.scheme?.lowercase(Locale.US)
            // The isHttpUrl check is repeated inside runCatching so that a bad address becomes a
            // failed Result rather than an exception escaping the coroutine.
            require(downloadScheme == "http" || downloadScheme == "https") { "下载地址格式不正确" }
            val apkFile = createApkFile(context)
            // Deleting the old APK first keeps a stale file from passing the exists and length
            // check in waitForDownload.
            if (apkFile.exists() && !apkFile.delete()) {
                throw IllegalStateException("无法覆盖旧更新包")
            }

            val request = DownloadManager.Request(uri)
                .setTitle("BiliNovel 更新包")
                .setDescription("正在下载新版安装包")
                .setMimeType(APK_MIME_TYPE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    UPDATE_APK_FILE_NAME
                )
                .addRequestHeader("Referer", refererFor(downloadUrl))
                .addRequestHeader("User-Agent", DOWNLOAD_USER_AGENT)
                .addRequestHeader("Accept", "*/*")
                .addRequestHeader("Accept-Language", "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7")

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = downloadManager.enqueue(request)
            // Suspends until the download reaches success or failure; anything thrown there is
            // captured by the surrounding runCatching.
            waitForDownload(downloadManager, downloadId, apkFile)
        }
    }

    private fun isHttpUrl(url: String): Boolean {
        // Uri.parse does not validate the string, so only the scheme is checked, lower-cased with
        // Locale.US so the result does not depend on the device language.
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.US)
        return scheme == "http" || scheme == "https"
    }

    // 尝试用浏览器打开下载链接
    private fun openBrowser(context: Context, downloadUrl: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
            // If no app can view the URI, startActivity throws; that exception, or any other,
            // turns into false.
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // 尝试直接拉起 APK 安装页
    // 未授权时只写 pendingInstallPath 并跳权限设置，授权回来由 resumePendingInstall 接力
    private fun openInstaller(activity: Activity, apkFile: File): Boolean {
        // Without permission the path is parked and true is returned even though no installer
        // opened, so callers treat the update as still under way.
        if (!canRequestPackageInstalls(activity)) {
            pendingInstallPath = apkFile.absolutePath
            ToastUtils.showToast(activity, "请先允许本应用安装更新包", Toast.LENGTH_LONG)
            openUnknownSourcesSettings(activity)
            return true
        }
        return try {
            // The authority must match the FileProvider declared in the manifest, and the file
            // must lie under its configured paths; otherwise an exception is thrown and caught
            // below.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                // Gives the installer temporary read access to the content URI; without this flag
                // it cannot open the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showToast(activity, "启动安装失败: ${e.message}")
            false
        }
    }

    // 打开系统设置中允许本应用安装未知应用的页面，依次尝试候选 Intent
    private fun openUnknownSourcesSettings(activity: Activity) {
        // The candidates run from most specific to most general: the per-app unknown-sources page,
        // the app details page, the security settings, then the main settings screen.
        val candidates = buildList {
            add(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
            add(Intent(Settings.ACTION_SECURITY_SETTINGS))
            add(Intent(Settings.ACTION_SETTINGS))
        }
        for (intent in candidates) {
            // Intents with no matching activity are skipped so that devices lacking a page move on
            // to the next candidate instead of throwing.
            if (intent.resolveActivity(activity.packageManager) == null) continue
            try {
                activity.startActivity(intent)
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached only when no candidate both resolved and started.
        ToastUtils.showToast(activity, "请到系统设置中手动允许本应用安装未知应用", Toast.LENGTH_LONG)
    }

    private fun refererFor(downloadUrl: String): String {
        return when {
            // Each test is a case-insensitive substring match on the whole address, so a match in
            // the path or query also counts; any other address gets the same referer as the second
            // branch.
            downloadUrl.contains("bilinovel.com", ignoreCase = true) -> REFERER_BILINOVEL_URL
            downloadUrl.contains("melvidex.com", ignoreCase = true) -> REFERER_MELVIDEX_URL
            else -> REFERER_MELVIDEX_URL
        }
    }

    // 若存在未安装完成的更新包则尝试继续安装
    private fun tryHandlePendingInstall(activity: Activity): Boolean {
        // Unlike resumePendingInstall, this neither checks permission first nor clears the path,
        // so openInstaller either launches the installer or re-parks the path and reopens
        // settings, and the path stays set after a launch.
        val pendingPath = pendingInstallPath ?: return false
        val apkFile = File(pendingPath)
        // A deleted file drops the pending state, so checkVersionAndDownload falls through to a
        // fresh download.
        if (!apkFile.exists()) {
            pendingInstallPath = null
            return false
        }
        return openInstaller(activity, apkFile)
    }

    // 轮询等待下载完成
    private suspend fun waitForDownload(
        downloadManager: DownloadManager,
        downloadId: Long,
        apkFile: File
    ): File {
        // Polls once a second with no time limit; pending, running and paused states simply loop
        // until the download succeeds or fails.
        val query = DownloadManager.Query().setFilterById(downloadId)
        while (true) {
            val cursor = downloadManager.query(query)
                ?: throw IllegalStateException("无法读取下载状态")
            // use closes each cursor before the delay, even when a return or throw leaves the
            // block.
            cursor.use {
                if (!it.moveToFirst()) {
                    throw IllegalStateException("下载任务不存在")
                }
                val statusIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                when (it.getInt(statusIndex)) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // Success counts only if the expected file exists and is not empty; a
                        // 0-byte file throws instead of reaching the installer.
                        if (apkFile.exists() && apkFile.length() > 0) {
                            return apkFile
                        }
                        throw IllegalStateException("更新包保存失败")
                    }

                    DownloadManager.STATUS_FAILED -> {
                        val reasonIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                        val reason = it.getInt(reasonIndex)
                        // The reason is DownloadManager's ERROR_ code or the HTTP status, and the
                        // user sees it only when the browser fallback also fails.
                        throw IllegalStateException("更新包下载失败（$reason）")
                    }
                }
            }
            delay(1000)
        }
    }

    // 检查版本并下载更新包（应用内下载失败时复制链接并引导浏览器）
    fun checkVersionAndDownload(context: Context, callback: (Boolean) -> Unit) {
        // Installing needs an Activity for startActivity and the permission page, so any other
        // context ends here with false.
        val activity = context as? Activity
        if (activity == null) {
            ToastUtils.showToast(context, "无法启动安装流程")
            callback.invoke(false)
            return
        }
        // 优先尝试安装已下载完成的更新包
        if (tryHandlePendingInstall(activity)) {
            callback.invoke(true)
            return
        }
        // 防止重复触发下载
        if (isDownloading) {
            ToastUtils.showToast(activity, "更新包正在下载中")
            callback.invoke(true)
            return
        }
        // Set before the coroutine starts so that a second tap during the version request is
        // rejected by the check above.
        isDownloading = true
        // 获取下载链接
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.versionService.checkVersion()
                withContext(Dispatchers.Main) {
                    // Cleared just before downloadAndInstall sets it again on the same main
                    // thread, so no other tap can slip in between.
                    isDownloading = false
                    if (response.raw().isSuccessful) {
                        val body = response.body()
                        if (body?.code == 200) {
                            // The address comes from the appUrl key of the data map; a value that
                            // is not a String becomes null and takes the failure branch.
                            val downloadUrl = body.data?.get("appUrl") as? String
                            if (!downloadUrl.isNullOrEmpty()) {
                                // 缓存下载地址，避免重复请求
                                cachedDownloadUrl = downloadUrl
                                downloadAndInstall(activity, downloadUrl, callback)
                            } else {
                                ToastUtils.showToast(activity, "获取下载地址失败")
                                callback.invoke(false)  // 下载地址为空
                            }
                        } else {
                            val message = body?.message ?: "获取下载地址失败"
                            ToastUtils.showToast(activity, message)
                            callback.invoke(false)  // 服务端返回失败
                        }
                    } else {
                        ToastUtils.showToast(activity, "网络请求失败")
                        callback.invoke(false)  // 网络失败
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    isDownloading = false
                    ToastUtils.showToast(activity, "获取下载地址失败: ${e.message}")
                    callback.invoke(false)  // 异常
                }
            }
        }
    }

    // 仅获取下载地址，不触发下载
    fun fetchDownloadUrl(context: Context, callback: (String?) -> Unit) {
        // 已有缓存地址时直接返回
        cachedDownloadUrl?.let {
            callback(it)
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // Every failure stage collapses to null: an HTTP error, a code other than 200, a
            // missing or non-String appUrl, blank text, or a thrown exception.
            val downloadUrl = runCatching {
                RetrofitClient.versionService.checkVersion()
                    .takeIf { it.raw().isSuccessful }
                    ?.body()
                    ?.takeIf { it.code == 200 }
                    ?.data?.get("appUrl") as? String
            }.getOrNull()?.takeIf { it.isNotBlank() }
            if (!downloadUrl.isNullOrBlank()) {
                // 成功拿到地址才写入缓存
                cachedDownloadUrl = downloadUrl
            }
            withContext(Dispatchers.Main) {
                if (downloadUrl.isNullOrEmpty()) {
                    ToastUtils.showToast(context, "获取下载地址失败")
                }
                // The callback runs on the main thread whether or not an address was found, and
                // null signals failure.
                callback(downloadUrl)
            }
        }
    }

    // 用 market:// 打开 Google Play 商店详情页，失败时用浏览器打开网页版
    fun openPlayStore(context: Context): Boolean {
        return try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.melvidex.bilinovel")
            ).apply {
                // Restricting the Intent to the store package makes startActivity throw when that
                // app is missing, which sends control to the web-page fallback.
                setPackage("com.android.vending")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            val opened = openBrowser(
                context,
                "https://play.google.com/store/apps/details?id=com.melvidex.bilinovel"
            )
            if (!opened) {
                ToastUtils.showToast(context, "无法打开 Google Play")
            }
            opened
        }
    }

    // 若存在待安装的更新包且已获安装权限，则继续拉起安装页
    fun resumePendingInstall(activity: Activity): Boolean {
        // Meant for when the activity returns from settings: without permission the path is kept
        // for a later retry, and with permission it is cleared before launching, so each parked
        // APK opens the installer at most once here.
        val pendingPath = pendingInstallPath ?: return false
        val apkFile = File(pendingPath)
        if (!apkFile.exists()) {
            pendingInstallPath = null
            return false
        }
        if (!canRequestPackageInstalls(activity)) {
            return false
        }
        pendingInstallPath = null
        return openInstaller(activity, apkFile)
    }
}
