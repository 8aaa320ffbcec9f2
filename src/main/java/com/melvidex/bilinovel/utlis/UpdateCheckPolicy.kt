/*
 * Decides when a version check may start and whether a prompt may be shown, using timestamps kept
 * in a host-supplied Store and an injectable clock. tryStartCheck and finishCheck bracket one
 * check: the first sets the in-memory inFlight flag, and the second stores the outcome and time
 * and then clears it.
 */
package com.melvidex.bilinovel.utlis

/**
 * 更新检查调度策略：业务请求触发、成功后每小时检查一次、失败 60 秒重试。
 *
 * 持久化的键名带 "later:" / "shown:" 等版本前缀，"canPrompt" 同时检查稍后再说和最近提示两层抑制。
 */
class UpdateCheckPolicy(
    private val store: Store,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /** 持久化键值存储，由宿主侧实现 */
    interface Store {
        fun read(key: String): Long
        fun write(key: String, value: Long)
    }

    companion object {
        /** 成功检查后、以及提示同一版本后的最小间隔：1h */
        const val CHECK_INTERVAL_MS = 60L * 60L * 1000L

        /** 稍后再说 → 24h 内不再弹同一版本 */
        const val REMIND_LATER_MS = 24L * 60L * 60L * 1000L

        /** 失败 60 秒后再重试 */
        const val FAILURE_RETRY_MS = 60L * 1000L

        /** 业务请求判定：/client/bilinovel/ 下的路径算业务请求，版本接口本身除外 */
        fun isBusinessRequest(path: String): Boolean {
            // substringAfter returns the whole path when the prefix is missing, so both
            // "/phone/api/client/bilinovel/x" and "/client/bilinovel/x" count.
            val normalized = path.substringAfter("/phone/api")
            return normalized.startsWith("/client/bilinovel/") &&
                !normalized.startsWith("/client/bilinovel/version/")
        }
    }

    var inFlight: Boolean = false
        private set

    /** timestamp 距今是否在 [0, duration) 内；0 占位或时钟回拨视为不在窗内 */
    private fun isRecent(timestamp: Long, duration: Long): Boolean {
        val delta = now() - timestamp
        // For example, with a one-hour duration, a stamp written 30 minutes ago gives a delta of
        // 1,800,000 ms, which is inside the window. A stamp ahead of now gives a negative delta
        // and falls outside.
        return timestamp > 0L && delta >= 0L && delta < duration
    }

    /** 是否允许对 [version] 弹提示。稍后再说/最近已提示任一命中即拒绝。 */
    fun canPrompt(version: String): Boolean =
        !isRecent(store.read("later:$version"), REMIND_LATER_MS) &&
            !isRecent(store.read("shown:$version"), CHECK_INTERVAL_MS)

    /** 尝试开启一次版本检查；正在请求中 → 拒绝；非启动时上次成功 1h 内、上次失败 60s 内 → 拒绝。 */
    @Synchronized
    fun tryStartCheck(startup: Boolean = false): Boolean {
        if (inFlight) return false
        // Only a stored 1 counts as success. Any other value selects the 60-second retry window.
        val lastSuccess = store.read("last_check_success") == 1L
        val interval = if (lastSuccess) CHECK_INTERVAL_MS else FAILURE_RETRY_MS
        // A startup check skips the time windows but still respects inFlight.
        if (!startup && isRecent(store.read("last_check_at"), interval)) return false
        inFlight = true
        return true
    }

    /** 完成一次检查（无论成功/失败）·清 in-flight 标志并记时间戳。 */
    @Synchronized
    fun finishCheck(success: Boolean) {
        store.write("last_check_success", if (success) 1L else 0L)
        store.write("last_check_at", now())
        inFlight = false
    }

    /** 用户看到 [version] 的弹窗后标记，1h 内不再弹同一版本。 */
    fun markShown(version: String) = store.write("shown:$version", now())

    /** 用户对 [version] 选「稍后再说」后调用，24h 内不再弹同一版本。 */
    fun remindLater(version: String) = store.write("later:$version", now())
}
