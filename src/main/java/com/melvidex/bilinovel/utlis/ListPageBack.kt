@file:JvmName("ListPageBackKt")

package com.melvidex.bilinovel.utlis

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.addCallback

/**
 * Routes back presses (button and gesture) of a list page to [onBack], which decides whether to
 * close something first or to leave with [finishToList].
 */
fun ComponentActivity.installListBack(onBack: () -> Unit) {
    onBackPressedDispatcher.addCallback(this) { onBack() }
}

/** Leaves the page and returns to the list it was opened from. */
fun Activity.finishToList() {
    finish()
}
