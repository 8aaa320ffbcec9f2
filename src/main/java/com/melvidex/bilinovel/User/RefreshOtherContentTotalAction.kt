/*
 * Stores a fetched total on the user menu page and then rebinds its content stats, unless the page
 * is finishing or destroyed.
 */
package com.melvidex.bilinovel.User

internal class RefreshOtherContentTotalAction(
    private val activity: UserMenuPageActivity,
    private val loadedReplies: Boolean,
    private val total: Long?
) {
    fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        // True writes myContentTotal and false writes myOwnReplyTotal, and a null total is stored
        // as given.
        if (loadedReplies) {
            activity.myContentTotal = total
        } else {
            activity.myOwnReplyTotal = total
        }
        activity.bindMyContentStats()
    }
}
