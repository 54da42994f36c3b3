/*
 * Checks where the splash screen routes a signed-in session with an active profile "p1", and what
 * it leaves behind. Each test launches the splash screen, optionally with the sync_mode extra, and
 * reads the next started intent. With default stubs it goes to login and wipes the session and
 * profile. With the manual-logout flag it goes to login and keeps both. In sync mode it opens home
 * with catalogue counts and resets the live-channel pending flag.
 */
package com.studio.gpcpro.iptv.ui.splash

import android.content.Intent
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.ui.home.HomeActivity
import com.studio.gpcpro.iptv.ui.launch
import com.studio.gpcpro.iptv.ui.live.LiveChannelsActivity
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.nextScreen
import com.studio.gpcpro.iptv.ui.prefs
import com.studio.gpcpro.iptv.ui.target
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {
    @Before fun setUp() {
        TestSupport.signIn()
        // Setting a profile lets each test show whether routing clears it or keeps it.
        ProfileManager(TestSupport.context).activeProfileId = "p1"
    }

    private fun splash(sync: Boolean = false) =
        launch(SplashActivity::class.java, Intent(TestSupport.context, SplashActivity::class.java).putExtra("sync_mode", sync))

    @Test fun refusedLicenceClearsSessionAndOpensLogin() {
        val s = splash()
        assertEquals(LoginActivity::class.java.name, nextScreen().target())
        assertTrue(s.isFinishing)
        // The session flag, the username and the active profile are all wiped.
        assertFalse(prefs.getBoolean("is_logged_in", false))
        assertNull(prefs.getString("username", null))
        assertNull(ProfileManager(TestSupport.context).activeProfileId)
    }

    @Test fun manualLogoutGoesToLoginWithoutAskingThePanel() {
        prefs.edit().putBoolean("manual_logout", true).commit()
        val s = splash()
        assertEquals(LoginActivity::class.java.name, nextScreen().target())
        assertTrue(s.isFinishing)
        // This path keeps the session and the profile untouched.
        assertTrue(prefs.getBoolean("is_logged_in", false))
        assertEquals("p1", ProfileManager(TestSupport.context).activeProfileId)
    }

    @Test fun syncModeLoadsTheCatalogueThenOpensHome() {
        // The flag is preset so the test can show that sync mode resets it.
        LiveChannelsActivity.sTransferToPlayerPending = true
        splash(sync = true)
        val home = nextScreen()
        assertEquals(HomeActivity::class.java.name, home.target())
        // The counts 5, 4 and 2 are the stub catalogue's channels, films and series. A default of
        // -1 separates a missing extra from zero.
        assertEquals(listOf(5, 4, 2), listOf("channels_count", "movies_count", "series_count").map { home!!.getIntExtra(it, -1) })
        assertFalse(LiveChannelsActivity.sTransferToPlayerPending)
        assertTrue(prefs.getBoolean("is_logged_in", false))
    }
}
