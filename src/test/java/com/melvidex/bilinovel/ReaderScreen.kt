/*
 * Shared helpers for the reader tests. open stores the scroll mode in the "settings" preferences,
 * then builds NovelReadActivity through setup() with article, chapter and name extras. list and
 * footer look up the page RecyclerView and the footer text. tap sends a down/up pair to the decor
 * view and then drains the main looper.
 */
package com.melvidex.bilinovel

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The reader as its tests open and use it: its page list, page footer and a finger's tap. */
object ReaderScreen {
    fun open(chapterId: Int, mode: String = "horizontal", articleId: Int = 1): ActivityController<NovelReadActivity> {
        val app = RuntimeEnvironment.getApplication()
        // commit() stores the mode synchronously, before setup() creates the activity that reads
        // it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("reader_scroll_mode", mode).commit()
        val intent = Intent(app, NovelReadActivity::class.java)
            .putExtra("articleId", articleId).putExtra("chapterId", chapterId).putExtra("articleName", "星屑图书馆")
        return Robolectric.buildActivity(NovelReadActivity::class.java, intent).setup()
    }

    fun list(a: NovelReadActivity): RecyclerView = a.findViewById(R.id.readerScrollViewport)

    fun footer(a: NovelReadActivity) = a.findViewById<TextView>(R.id.readerInlineFooter).text.toString()

    /** A tap at [xFraction] of the screen's width, as a finger gives it. */
    fun tap(a: NovelReadActivity, xFraction: Float) {
        val root = a.window.decorView
        val x = root.width * xFraction
        // Taps at a quarter of the height. The tests pass 0.9 to turn forward, 0.1 to turn back
        // and 0.5 to open the menu.
        val y = root.height / 4f
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The up event follows the down by 40 ms, so it arrives as a short tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        // Runs the work posted on the main looper, so the page turn has happened by the time tap
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
