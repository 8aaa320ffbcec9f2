/*
 * Records app events in a local log store and uploads batches of them to the server. install runs
 * once: it wraps the process-wide uncaught exception handler and registers activity lifecycle
 * callbacks, so app start, activity creation and activity resume become "action" records and
 * uncaught exceptions become "crash" records. logAction and recordCrash both build an
 * AppOperationLogRecord and insert it through AppOperationLogStore.getInstance on the application
 * context. uploadLogs and uploadCrashLogsIfNeeded load at most 200 records off the main thread and
 * send them with the shared sessionId. Records are marked uploaded only after a successful
 * response whose code is 200.
 */
package com.melvidex.bilinovel.logging

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.google.gson.Gson
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AppLogUploadRequest
import com.melvidex.bilinovel.utlis.TokenUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object AppOperationLogger {

    private const val EVENT_TYPE_ACTION = "action"

    private const val EVENT_TYPE_CRASH = "crash"

    /**
     * Caps each batch; records that are not loaded into the batch are not marked uploaded by this
     * call.
     */
    private const val MAX_UPLOAD_COUNT = 200

    /**
     * Generated once when the object is first initialized, so every upload from the same process
     * carries the same id.
     */
    internal val sessionId: String = UUID.randomUUID().toString()

    private val installed = AtomicBoolean(false)

    private val gson = Gson()

    /**
     * Kept so the crash handler can chain to whatever default handler existed before install.
     */
    private var previousCrashHandler: Thread.UncaughtExceptionHandler? = null

    fun install(application: Application) {
        // compareAndSet makes any later install call a no-op, so the crash handler is not wrapped
        // twice and lifecycle callbacks are not registered twice, which would log each activity
        // event twice.
        if (!installed.compareAndSet(false, true)) {
            return
        }

        AppOperationLogStore.getInstance(application).pruneExpired()

        previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                recordCrash(application, thread, throwable)
            }
            // With no earlier handler, the process kills itself and exits with status 10 instead
            // of returning to a crashed thread.
            previousCrashHandler?.uncaughtException(thread, throwable) ?: kotlin.run {
                android.os.Process.killProcess(android.os.Process.myPid())
                kotlin.system.exitProcess(10)
            }
        }

        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                logAction(activity, "activity_created")
            }

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityResumed(activity: Activity) {
                logAction(activity, "activity_resumed")
            }

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })

        // Passing the application makes activityName the simple class name of the Application
        // subclass.
        logAction(application, "app_start")
    }

    fun logAction(
        context: Context,
        eventName: String,
        extra: Map<String, String> = emptyMap()
    ) {
        // The store gets the application context, but activityName uses the class of the context
        // passed in, such as an activity name.
        val appContext = context.applicationContext
        AppOperationLogStore.getInstance(appContext).insert(
            AppOperationLogRecord(
                eventId = UUID.randomUUID().toString(),
                eventType = EVENT_TYPE_ACTION,
                eventName = eventName,
                eventTimeMs = System.currentTimeMillis(),
                activityName = context.javaClass.simpleName,
                extraJson = if (extra.isEmpty()) null else gson.toJson(extra)
            )
        )
    }

    fun uploadCrashLogsIfNeeded(
        context: Context,
        scope: CoroutineScope
    ) {
        val appContext = context.applicationContext
        // Returns silently with no callback, unlike uploadLogs, which reports a missing token.
        if (!TokenUtils.hasToken(appContext)) {
            return
        }
        // Skips launching a coroutine at all when the store reports no pending crash.
        if (!AppOperationLogStore.getInstance(appContext).hasPendingCrash()) {
            return
        }
        uploadLogs(
            context = appContext,
            scope = scope,
            reason = "auto_crash",
            includeUploadedWhenPendingEmpty = false,
            autoCrashOnly = true
        )
    }

    fun uploadLogs(
        context: Context,
        scope: CoroutineScope,
        reason: String = "manual",
        includeUploadedWhenPendingEmpty: Boolean = false,
        autoCrashOnly: Boolean = false,
        onResult: ((Boolean, String) -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        // Without a token, onResult gets false with a login prompt and no coroutine is launched.
        if (!TokenUtils.hasToken(appContext)) {
            onResult?.invoke(false, "请先登录后再上传操作日志")
            return
        }

        // Runs in the caller's scope; store reads and the network call move to the IO dispatcher,
        // so onResult is invoked on the scope's own dispatcher.
        scope.launch {
            val store = AppOperationLogStore.getInstance(appContext)
            val logs = withContext(Dispatchers.IO) {
                if (autoCrashOnly) {
                    store.loadCrashUploadBatch(MAX_UPLOAD_COUNT)
                } else {
                    store.loadUploadBatch(
                        includeUploaded = false,
                        limit = MAX_UPLOAD_COUNT
                    ).ifEmpty {
                        if (includeUploadedWhenPendingEmpty) {
                            store.loadUploadBatch(
                                includeUploaded = true,
                                limit = MAX_UPLOAD_COUNT
                            )
                        } else {
                            emptyList()
                        }
                    }
                }
            }
            if (logs.isEmpty()) {
                onResult?.invoke(false, "暂无可上传的操作日志")
                return@launch
            }

            try {
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.userService.uploadAppLogs(
                        AppLogUploadRequest(
                            uploadReason = reason,
                            sessionId = sessionId,
                            appVersionName = "1.77.8",
                            appVersionCode = 64,
                            deviceBrand = Build.BRAND.orEmpty(),
                            deviceModel = Build.MODEL.orEmpty(),
                            osVersion = Build.VERSION.RELEASE.orEmpty(),
                            logs = logs.map { it.toRequest() }
                        )
                    )
                }
                val body = response.body()
                // Counts as failure if the HTTP status is unsuccessful, the body is missing or
                // body.code is not 200; the server message is preferred for the callback.
                if (!response.isSuccessful || body == null || body.code != 200) {
                    onResult?.invoke(false, body?.message ?: "操作日志上传失败")
                    return@launch
                }

                withContext(Dispatchers.IO) {
                    // Records whose id is null cannot be marked and are skipped by mapNotNull.
                    store.markUploaded(logs.mapNotNull { it.id })
                    store.pruneExpired()
                }
                // A blank server message is replaced by a default success text.
                onResult?.invoke(true, body.message.ifBlank { "操作日志已上传" })
            } catch (exception: Exception) {
                onResult?.invoke(false, "操作日志上传失败: ${exception.message ?: "网络异常"}")
            }
        }
    }

    private fun recordCrash(
        context: Context,
        thread: Thread,
        throwable: Throwable
    ) {
        // Crash records set no activityName; the thread name and id go both into message and into
        // extraJson.
        AppOperationLogStore.getInstance(context.applicationContext).insert(
            AppOperationLogRecord(
                eventId = UUID.randomUUID().toString(),
                eventType = EVENT_TYPE_CRASH,
                eventName = "uncaught_exception",
                eventTimeMs = System.currentTimeMillis(),
                message = "thread=${thread.name}",
                throwableClass = throwable.javaClass.name,
                throwableMessage = throwable.message,
                stackTrace = throwable.stackTraceString(),
                extraJson = gson.toJson(
                    mapOf(
                        "threadName" to thread.name,
                        "threadId" to thread.id.toString()
                    )
                )
            )
        )
    }

    /**
     * Printing into a StringWriter captures the full trace, including any cause chain
     * printStackTrace writes.
     */
    private fun Throwable.stackTraceString(): String {
        return java.io.StringWriter().also { writer ->
            printStackTrace(java.io.PrintWriter(writer))
        }.toString()
    }
}
