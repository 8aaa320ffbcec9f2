package com.melvidex.bilinovel

import com.melvidex.stubserver.StandInServer

/**
 * One stand-in server for all test classes: RetrofitClient reads bilinovel.baseUrl once, and the
 * Robolectric sandbox (with RetrofitClient in it) is shared by the test classes, so a server closed
 * by one class would leave the next one talking to a dead port. It stops with the test JVM.
 */
object StandInForTests {
    val server: StandInServer by lazy {
        StandInServer.start(0).also { System.setProperty("bilinovel.baseUrl", it.baseUrl()) }
    }
}
