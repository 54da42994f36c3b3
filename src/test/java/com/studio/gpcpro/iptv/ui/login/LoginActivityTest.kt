/*
 * Drives LoginActivity against the stub panel and IPTV servers. A valid sign-in registers the
 * device with the panel, saves the session and an active profile, then opens SplashActivity in
 * sync mode. Blank or wrong credentials are refused and leave no session. The device MAC can be
 * shown, copied and checked, and the check reports that it is not released.
 */
package com.studio.gpcpro.iptv.ui.login

import android.content.ClipboardManager
import android.view.View
import android.widget.EditText
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.ui.launch
import com.studio.gpcpro.iptv.ui.nextScreen
import com.studio.gpcpro.iptv.ui.splash.SplashActivity
import com.studio.gpcpro.iptv.ui.target
import com.studio.gpcpro.iptv.ui.text
import com.studio.gpcpro.iptv.ui.waitText
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val ctx get() = TestSupport.context
    /**
     * The panel stub keeps every registration, so the count taken before the login isolates the
     * single new one.
     */
    private val panel get() = TestSupport.stubs().panelStub

    @Before fun setUp() { TestSupport.stubs() }

    private fun LoginActivity.enter(user: String, pass: String) {
        findViewById<EditText>(R.id.etUsername).setText(user)
        findViewById<EditText>(R.id.etPassword).setText(pass)
        findViewById<View>(R.id.btnLogin).performClick()
    }

    @Test fun signInRegistersTheDeviceSavesSessionAndProfileThenSyncs() {
        val before = panel.registrations().size
        val a = launch(LoginActivity::class.java)
        a.enter("demo", "demo123")
        val next = nextScreen()
        assertEquals(SplashActivity::class.java.name, next.target())
        assertTrue(next!!.getBooleanExtra("sync_mode", false))
        assertTrue(a.isFinishing)
        val deviceId = GerenciaAppRepository(ctx).getMacHeaderDeviceId()
        val reg = panel.registrations().drop(before).single()
        // Both device fields carry the MAC-header device id, alongside the credentials and dns_id
        // "1".
        assertEquals(listOf(deviceId, deviceId, "demo", "demo123", "1"),
            listOf("device_id", "header_device_id", "usuario", "senha", "dns_id").map { reg[it] })
        val s = SessionManager(ctx)
        assertTrue(s.isLoggedIn)
        assertEquals(listOf("demo", TestSupport.stubs().iptvUrl(), deviceId, "Active"),
            listOf(s.username, s.serverUrl, s.deviceId, s.authResponse?.userInfo?.status))
        assertEquals(1, s.dnsId)
        val p = ProfileManager(ctx).getActiveProfile()!!
        // The profile is named after the cached server label "GPC Principal", not the username.
        assertEquals(listOf("GPC Principal", "demo", s.serverUrl), listOf(p.name, p.username, p.serverUrl))
    }

    @Test fun emptyFieldsAndWrongPasswordAreRefused() {
        val a = launch(LoginActivity::class.java)
        // A whitespace-only password counts as empty: a toast is shown and the status line stays
        // hidden.
        a.enter("demo", "  ")
        assertEquals(a.getString(R.string.login_error_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvLoginStatus).visibility)
        // A wrong password shows the auth error in the status line and re-enables the button. No
        // session is stored and no screen is started.
        a.enter("demo", "errada")
        assertTrue(a.waitText(R.id.tvLoginStatus, a.getString(R.string.login_error_auth)))
        assertTrue(a.findViewById<View>(R.id.btnLogin).isEnabled)
        assertFalse(SessionManager(ctx).isLoggedIn)
        assertNull(nextScreen(500))
    }

    @Test fun macIsShownAndCopiedToTheClipboard() {
        val a = launch(LoginActivity::class.java)
        val mac = a.text(R.id.tvDeviceMac)
        // Six uppercase hex pairs, equal to the repository's current MAC in uppercase.
        assertTrue(mac, mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertEquals(GerenciaAppRepository(ctx).getCurrentMac().uppercase(), mac)
        a.findViewById<View>(R.id.btnCopyMac).performClick()
        assertEquals(mac, ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals(a.getString(R.string.login_mac_copied), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The check reports "not released" in the status line and re-enables its button. It starts no
     * screen and the login stays open.
     */
    @Test fun macCheckShowsNotReleased() {
        val a = launch(LoginActivity::class.java)
        a.findViewById<View>(R.id.btnMacCheck).performClick()
        assertTrue(a.waitText(R.id.tvLoginStatus, a.getString(R.string.login_mac_not_released)))
        assertTrue(TestSupport.waitUntil { a.findViewById<View>(R.id.btnMacCheck).isEnabled })
        assertNull(nextScreen(500))
        assertFalse(a.isFinishing)
    }
}
