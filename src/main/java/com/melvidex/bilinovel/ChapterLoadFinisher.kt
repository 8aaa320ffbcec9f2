package com.melvidex.bilinovel

/**
 * Load state of one chapter request in the reader. The first finish() runs [onFinished]; later
 * calls, from a second result or error of the same request, do nothing.
 */
class ChapterLoadFinisher(private val onFinished: () -> Unit) {
    var isFinished = false
        private set

    fun finish() {
        if (isFinished) return
        isFinished = true
        onFinished()
    }
}
