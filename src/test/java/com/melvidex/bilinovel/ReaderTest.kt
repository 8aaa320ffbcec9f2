/*
 * A single check that the reader shows server text. It builds NovelReadActivity for article 1,
 * chapter 1002, with the same extras that ReaderScreen.open uses, then waits until some text under
 * the decor view contains a phrase from that chapter.
 */
package com.melvidex.bilinovel

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    @Test
    fun readerShowsTheChapterTextFromTheServer() {
        val intent = Intent(RuntimeEnvironment.getApplication(), NovelReadActivity::class.java)
            .putExtra("articleId", 1).putExtra("chapterId", 1002).putExtra("articleName", "星屑图书馆")
        val activity = Robolectric.buildActivity(NovelReadActivity::class.java, intent).setup().get()
        val shown = StandIn.idleUntil { StandIn.texts(activity.window.decorView).any { "她愣在原地" in it } }
        // The failure message lists every text found, so a failed wait shows what the screen held
        // instead.
        assertTrue(StandIn.texts(activity.window.decorView).toString(), shown)
    }
}
