package com.melvidex.bilinovel

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvidex.bilinovel.http.Retrofit.AuthorizationInterceptor
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.stubserver.StandInServer
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One stand-in server per JVM; started before the Application reads `bilinovel.baseUrl`. Never closed mid-run. */
object StandIn {
    val server: StandInServer by lazy {
        // The app's crash handler ends the JVM unless an earlier handler exists; this one reports and goes on.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in ${t.name}: $e"); e.printStackTrace() }
        }
        StandInServer.start(0).also { System.setProperty("bilinovel.baseUrl", it.baseUrl()) }
    }

    /** Puts a token for [uname] (and its uid) where TokenUtils, ShelfSession and the shared client read them. */
    fun logIn(uname: String, uid: Int) {
        tokenFromThisTest()
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
            .putString("token", server.tokenFor(uname)).putInt("uid", uid).commit()
    }

    /**
     * The shared client (RetrofitClient, built once per JVM) keeps the first test's Application in its
     * AuthorizationInterceptor; from now on it reads the token from this test's "user" prefs, also
     * where the app itself stores the token (the login and register screens).
     */
    fun tokenFromThisTest() {
        val auth = (RetrofitClient.getInstance().callFactory() as OkHttpClient).interceptors
            .filterIsInstance<AuthorizationInterceptor>().first()
        AuthorizationInterceptor::class.java.getDeclaredField("context").apply { isAccessible = true }
            .set(auth, object : ContextWrapper(RuntimeEnvironment.getApplication()) {
                override fun getSharedPreferences(name: String?, mode: Int) =
                    RuntimeEnvironment.getApplication().getSharedPreferences(name, mode)
            })
    }

    /** Idles the paused main looper until [done] holds (IO coroutines finish meanwhile), at most ~5 s. */
    fun idleUntil(done: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** Text of every TextView under [view], shown or not. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
