/*
 * Wraps the activity's hideKeyboard call as a no-argument function object.
 */
package com.melvidex.bilinovel.NovelInfo

private class HideKeyboardFunction(
    private val receiver: BookReviewDetailActivity
) : Function0<Unit> {
    override fun invoke() {
        receiver.hideKeyboard()
    }
}
