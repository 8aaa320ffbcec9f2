package com.melvidex.bilinovel

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app against the stand-in server and checks that the bookstore home lists the books
 * the server ranks in its first section.
 */
@RunWith(RobolectricTestRunner::class)
class HomeBookstoreTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // One stand-in per JVM: RetrofitClient reads its URL once, when the Application starts.
            StandIn.server
        }
    }

    @Test
    fun bookstoreHomeShowsBooksFromTheServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        var titles = emptyList<String>()
        // The sections load on IO coroutines: run the main looper and lay the window out until
        // the first section has bound its books, for at most 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            root.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY)
            )
            root.layout(0, 0, 1080, 2200)
            titles = bookTitles(activity.findViewById(R.id.recommendedPanel))
            if (titles.any { it.isNotBlank() }) break
            Thread.sleep(50)
        }
        assertTrue("bookstore titles: $titles", titles.contains("星屑图书馆"))
        assertTrue("bookstore titles: $titles", titles.contains("银河便利店"))
    }

    private fun bookTitles(view: View): List<String> {
        if (view.id == R.id.bookTitle && view is TextView) return listOf(view.text.toString().trim())
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { bookTitles(view.getChildAt(it)) }
    }
}
