package com.melvidex.bilinovel.MainFragmentPager

interface AutoRetryableTab {

    /**
     * 尝试重新加载当前 tab。
     * 只有当数据为空时才允许触发，避免在有内容时误重刷。
     */
    fun retryIfIdleAndEmpty()

    /**
     * 网络恢复后触发的重试。
     * 默认与 retryIfIdleAndEmpty 相同，如果 tab 需要特殊处理可以在子类重写
     */
    fun retryAfterNetworkRecovery() {
        // Recovery retries inherit the same only-when-empty rule unless overridden.
        retryIfIdleAndEmpty()
    }
}
