package com.melvidex.bilinovel.utlis

/**
 * A null author never equals a positive uid, so only administrators pass then.
 */
object ContentDeletePolicy {
    /** 可删除 = uid 不为空且 > 0，且为作者本人或管理员。 */
    fun canDelete(uid: Long?, author: Long?, administrator: Boolean = false): Boolean =
        uid != null && uid > 0L && (uid == author || administrator)
}
