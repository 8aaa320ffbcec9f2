/*
 * Fills the RecyclerView pool with holders of one view type, spreading creation across posted runs
 * so that no single frame builds them all.
 */
package com.melvidex.bilinovel.utlis

import androidx.recyclerview.widget.RecyclerView

/**
 * 预热 RecyclerView 的 ViewHolder 池，每帧创建少量 Holder
 */
fun RecyclerView.prewarmRecycledPool(viewType: Int, count: Int, perFrame: Int = 3) {
    if (count <= 0) return
    post(object : Runnable {
        private var remaining = count
        private var initialized = false

        override fun run() {
            // If there is no adapter yet, the run ends without reposting.
            val adapter = this@prewarmRecycledPool.adapter ?: return
            val pool = this@prewarmRecycledPool.recycledViewPool
            if (!initialized) {
                // Pool capacity is at least 16, set once on the first run: a count of 5 gives 16
                // and a count of 30 gives 30.
                pool.setMaxRecycledViews(viewType, count.coerceAtLeast(16))
                initialized = true
            }
            var createdThisFrame = 0
            // With a count of 10 and perFrame of 3, the runs create 3, 3, 3, then 1.
            while (remaining > 0 && createdThisFrame < perFrame) {
                try {
                    val holder = adapter.createViewHolder(this@prewarmRecycledPool, viewType)
                    pool.putRecycledView(holder)
                } catch (_: Exception) {
                    remaining = 0
                    return
                }
                remaining--
                createdThisFrame++
            }
            if (remaining > 0) {
                post(this)
            }
        }
    })
}
