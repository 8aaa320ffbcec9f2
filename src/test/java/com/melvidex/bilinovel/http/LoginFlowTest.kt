package com.melvidex.bilinovel.http

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.melvidex.bilinovel.StandIn
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // One stand-in per JVM: RetrofitClient reads its URL once, when the Application starts.
            StandIn.server
        }
    }

    @Test
    fun logsInThenReadsUserInfoAndRefusesAWrongPassword() {
        val context = RuntimeEnvironment.getApplication()
        RetrofitClient.init(context)
        // Unconfined starts each request's coroutine on the calling thread rather than on the main
        // looper, which this test never idles.
        val util = NetworkRequestUtil(CoroutineScope(Dispatchers.Unconfined), context)

        val token = CompletableFuture<String>()
        util.login("reader", "reader-pass-1", { token.complete(it) }, { token.completeExceptionally(it) })
        // commit() writes synchronously, so the token is in place before getUserInfo below reads
        // it.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
            .putString("token", token.get(10, TimeUnit.SECONDS)).commit()

        val user = CompletableFuture<UserEntity>()
        util.getUserInfo(true, { user.complete(it) }, { user.completeExceptionally(it) })
        assertEquals("reader", user.get(10, TimeUnit.SECONDS).uname)

        val refused = CompletableFuture<Throwable>()
        // Success completes with null, so assertNotNull fails if the wrong password is accepted.
        util.login("reader", "wrong-pass", { refused.complete(null) }, { refused.complete(it) })
        assertNotNull("a wrong password must be refused", refused.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun aUtilLeavesTheProcessLifecycleWhenItsScopeEnds() {
        // The cast is needed to read observerCount, which only LifecycleRegistry exposes.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val before = lifecycle.observerCount
        val scope = CoroutineScope(Job())
        NetworkRequestUtil(scope, RuntimeEnvironment.getApplication())
        scope.cancel()
        // Runs any work the cancellation posted to the main looper before the counts are compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, lifecycle.observerCount)
    }
}
