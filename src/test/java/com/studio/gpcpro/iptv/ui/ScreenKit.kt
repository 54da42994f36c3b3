/*
 * Shared helpers for Robolectric UI tests: they launch an activity through its full lifecycle and
 * poll for the next started activity, a TextView's text or the latest toast, using
 * TestSupport.waitUntil.
 */
package com.studio.gpcpro.iptv.ui

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.studio.gpcpro.TestSupport
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

fun <T : Activity> launch(c: Class<T>, i: Intent = Intent(TestSupport.context, c)): T = Robolectric.buildActivity(c, i).setup().get()

/**
 * Polls the application's queue of started activities. Each intent is consumed when returned, and
 * null means nothing started within the timeout.
 */
fun nextScreen(timeoutMs: Long = 10_000): Intent? {
    var i: Intent? = null
    TestSupport.waitUntil(timeoutMs) { i = shadowOf(TestSupport.context as android.app.Application).nextStartedActivity; i != null }
    return i
}

fun Intent?.target() = this?.component?.className

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.waitText(id: Int, s: String) = TestSupport.waitUntil { text(id) == s }

fun waitToast(s: String) = TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == s }

/**
 * A getter, so each use reads the "iptv_session" preference file afresh.
 */
val prefs get() = TestSupport.context.getSharedPreferences("iptv_session", 0)
