package com.studio.gpcpro

import android.content.Context
import com.studio.gpcpro.iptv.api.ApiClient
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.StubServers
import java.util.concurrent.TimeUnit

/** Shared test setup: the stub servers, a signed-in session, and a host clock that runs with the real one. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the stubs (once) and empties the content cache that lives between screens. */
    fun stubs(): StubServers = StubServers.start().also { IptvRepository.clearContentCache() }

    /** Saves a session on the IPTV stub, as a sign-in does. */
    fun signIn(username: String = "demo", password: String = "demo123"): SessionManager {
        val url = stubs().iptvUrl()
        val auth = runBlocking { ApiClient.createXtreamApi(url).authenticate(username, password) }
        return SessionManager(context).apply { saveSession(url, username, password, "", auth) }
    }

    /** Runs the main looper, its clock moving with real time, until [done] holds or [timeoutMs] passes. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
