/*
 * Implements OneArgCallback once for six callbacks. Three captured values and a kind choose a
 * static handler. invoke appends its single argument, cast to the type that handler takes, and
 * returns the handler's result. Kinds 3 and 4 and the default branch receive a Throwable.
 */
package com.melvidex.bilinovel

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import com.melvidex.bilinovel.Bookshelf.ShelfSession
import com.melvidex.bilinovel.MainFragmentPager.BookshelfFragment
import com.melvidex.bilinovel.MainFragmentPager.CirclePublishActivity
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.catalogFragment.BottomSheetFragment
import com.melvidex.bilinovel.catalogFragment.CatalogRefreshLayout
import com.melvidex.bilinovel.catalogFragment.ChapterFragment
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import callbacks.OneArgCallback
import java.util.ArrayList
import kotlin.jvm.internal.r_2

class SwitchFunction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : OneArgCallback {
    /**
     * Any kind other than 0 to 4 runs the ChapterFragment branch, and a p1 of the wrong type
     * throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> LoginActivity.onUserInfoLoaded(first as SharedPreferences, second as String, third as LoginActivity, p1 as UserEntity)
            1 -> BookshelfFragment.applyShelfItem(first as ShelfSession, second as BookshelfFragment, third as BookshelfItem, p1 as String)
            2 -> CirclePublishActivity.onSectionChosen(first as CirclePublishActivity, second as ArrayList<*>, third as FrostedSheetDialog, p1 as Int)
            3 -> NovelInfoActivity.handleInitialLoadError(first as NovelInfoActivity, second as r_2, third as MultiCallback, p1 as Throwable)
            4 -> BottomSheetFragment.onCatalogLoadError(first as BottomSheetFragment, second as View, third as TextView, p1 as Throwable)
            else -> ChapterFragment.onChapterLoadFailed(first as CatalogRefreshLayout, second as RecyclerView, third as ChapterFragment, p1 as Throwable)
        }
    }
}
