/*
 * Wraps one of three static NovelReadActivity handlers as a one-argument function, so a single
 * class can serve as several callbacks. The constructor that takes an IntArray always builds kind
 * 0, and the other constructor passes its kind through. On each call, invoke casts the stored
 * fields and the argument to the types the chosen handler expects, so an argument of the wrong
 * type fails with a cast error.
 */
package com.melvidex.bilinovel

import android.view.View
import android.widget.TextView

import java.io.Serializable
import java.util.ArrayList

/** One-argument action shared by several handlers; [kind] picks the activity handler that receives the value. */
class NovelReadActionFunction private constructor(
    private val kind: Int,
    private val state: Any,
    private val activity: NovelReadActivity,
    private val target: Any?,
    private val view: View?,
    private val items: ArrayList<*>,
) : (Any?) -> Any? {

    constructor(
        ref: kotlin.jvm.internal.o_2,
        activity: NovelReadActivity,
        target: Serializable,
        view: View,
        items: ArrayList<*>,
        kind: Int,
    ) : this(kind, ref, activity, target, view, items)

    /**
     * Stores the selection array as state, the first text view as target and the second as view.
     */
    constructor(
        selection: IntArray,
        items: ArrayList<*>,
        first: TextView,
        second: TextView,
        activity: NovelReadActivity,
    ) : this(0, selection, activity, first, second, items)

    override fun invoke(p1: Any?): Any? {
        // Kind 1 goes to openChapterFromCatalog, and every value other than 0 or 1 falls through
        // to handleTextInput.
        return when (kind) {
            0 -> NovelReadActivity.applySelectedIndex(state as IntArray, items, target as TextView, view as TextView, activity, p1 as Int)
            1 -> NovelReadActivity.openChapterFromCatalog(state as kotlin.jvm.internal.o_2, activity, target as kotlin.jvm.internal.q_2, view, items, p1 as String)
            else -> NovelReadActivity.handleTextInput(state as kotlin.jvm.internal.o_2, activity, target as kotlin.jvm.internal.r_2, view, items, p1 as String)
        }
    }

}
