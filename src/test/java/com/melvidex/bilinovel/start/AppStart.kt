package com.melvidex.bilinovel.start

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvidex.bilinovel.MainActivity
import com.melvidex.stubserver.StandInServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command: runs the stand-in server, launches the app under Robolectric (its host here),
 * prints the text of the visible views of the screen it reaches and saves a PNG of the window.
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        // Robolectric then instruments the Android jars at run time instead of using
        // preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // Falls back to the usual local Maven repository under the user's home.
        if (System.getProperty("maven.repo.local") == null) {
            System.setProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository")
        }
        // The app reads its base URL once, when the Application starts, so the server comes first.
        val server = StandInServer.start(0)
        System.setProperty("bilinovel.baseUrl", server.baseUrl())
        println("stand-in server: " + server.baseUrl())
        val result = try {
            JUnitCore.runClasses(HomeScreen::class.java)
        } finally {
            // Closed even if the run throws; failures are printed afterwards from the result.
            server.close()
        }
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreen {
    @Test
    fun show() {
        run {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Forty rounds of idling plus a 100 ms sleep give background work about four seconds
            // to post its results.
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            val root = activity.window.decorView
            printTexts(root, 0)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
                println("dialog:")
                printTexts(it, 1)
            }
            // coerceAtLeast(1) keeps createBitmap from throwing when the window has zero width or
            // height.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved: " + file.absolutePath)
        }
    }

    private fun printTexts(view: View, depth: Int) {
        // A hidden view stops the whole subtree, since isShown is false when the view or any
        // ancestor is not visible.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ".repeat(depth) + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), depth + 1)
    }
}
