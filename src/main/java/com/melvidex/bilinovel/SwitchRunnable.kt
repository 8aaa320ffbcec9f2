/*
 * Packs three deferred actions into one Runnable: run casts target and value according to kind and
 * calls the matching static handler, and every kind other than 0 and 1 goes to the search submit.
 */
package com.melvidex.bilinovel

import android.view.View
import kotlin.jvm.internal.q_2

class SwitchRunnable(
    val target: Any?,
    val kind: Int,
    val value: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> NovelReadActivity.handleReaderCallback(target as NovelReadActivity, value as q_2)
            // Kind 1 expects a NovelSupplierTask as target, not the activity.
            1 -> NovelReadActivity.handleRepaginateTransitionClick(target as NovelSupplierTask, value as View)
            else -> SearchActivityOnCreate5.onSearchSubmit(target as SearchActivity, value as String)
        }
    }
}
