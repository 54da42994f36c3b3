/*
 * Exercises each section of the settings screen on a signed-in session: account details, player
 * and language choices, PIN change, D-pad focus, cache clearing and logout. A small helper clicks
 * a view by id, another checks whether it is visible, and a third reads a selection dot from the
 * drawable it was inflated from. Player and language choices live in their own "settings_prefs"
 * file, while the session is read through the shared prefs helper. The logout test installs a
 * temporary security manager so that the screen's process exit and its "pm" command are refused
 * and recorded instead of ending the test JVM.
 */
package com.studio.gpcpro.iptv.ui.settings

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.ParentalManager
import com.studio.gpcpro.iptv.ui.launch
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.nextScreen
import com.studio.gpcpro.iptv.ui.prefs
import com.studio.gpcpro.iptv.ui.target
import com.studio.gpcpro.iptv.ui.text
import java.io.File
import java.security.Permission
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val ctx get() = TestSupport.context
    /**
     * This file holds only player type and language. The logout test requires it to be empty
     * afterwards.
     */
    private val settingsPrefs get() = ctx.getSharedPreferences("settings_prefs", 0)

    @Before fun setUp() { TestSupport.signIn() }

    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun SettingsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * A dot counts as selected when its background was inflated from anything other than
     * bg_icon_circle, which is the unselected look.
     */
    private fun SettingsActivity.dotOn(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId != R.drawable.bg_icon_circle

    @Test fun accountSectionShowsTheSessionAndDevice() {
        var a = launch(SettingsActivity::class.java)
        assertTrue(a.shown(R.id.sectionAccount))
        // The expected row values are the user, the active status string, the expiry as
        // dd/MM/yyyy, active over maximum connections, and the device MAC in upper case.
        assertEquals(listOf("demo", a.getString(R.string.settings_account_active),
            SimpleDateFormat("dd/MM/yyyy").format(Date(1893456000_000L)), "0 / 2", GerenciaAppRepository(ctx).getCurrentMac().uppercase()),
            listOf(R.id.tvAccountUser, R.id.tvAccountStatus, R.id.tvAccountExpiry, R.id.tvAccountConnections, R.id.tvAccountMac).map { a.text(it) })
        assertEquals(a.getColor(R.color.accent_green), a.findViewById<TextView>(R.id.tvAccountStatus).currentTextColor)
        // The other test account is expired. A new launch reads the new session, and its status
        // turns to "Expired" in red.
        TestSupport.signIn("vencido", "vencido123")
        a = launch(SettingsActivity::class.java)
        assertEquals("Expired", a.text(R.id.tvAccountStatus))
        assertEquals(a.getColor(R.color.accent_red), a.findViewById<TextView>(R.id.tvAccountStatus).currentTextColor)
    }

    @Test fun tabsPlayerAndLanguageChoices() {
        var a = launch(SettingsActivity::class.java)
        a.click(R.id.tabPlayer)
        assertTrue(a.shown(R.id.sectionPlayer) && !a.shown(R.id.sectionAccount))
        // With nothing saved yet, the internal player is selected.
        assertTrue(a.dotOn(R.id.dotInternal) && !a.dotOn(R.id.dotExternal))
        a.click(R.id.optPlayerExternal)
        assertTrue(a.dotOn(R.id.dotExternal) && !a.dotOn(R.id.dotInternal))
        a.click(R.id.tabLanguage)
        assertTrue(a.shown(R.id.sectionLanguage) && !a.shown(R.id.sectionPlayer))
        a.click(R.id.optLangEs)
        assertEquals(listOf(false, false, true), listOf(R.id.dotPt, R.id.dotEn, R.id.dotEs).map { a.dotOn(it) })
        // Choices are written as soon as they are clicked, with no save step, so the relaunch
        // below restores both.
        assertEquals("external" to "es", settingsPrefs.getString("player_type", null) to settingsPrefs.getString("language", null))
        a = launch(SettingsActivity::class.java)
        assertTrue(a.dotOn(R.id.dotExternal) && a.dotOn(R.id.dotEs) && !a.dotOn(R.id.dotPt))
    }

    @Test fun pinChangeChecks() {
        val a = launch(SettingsActivity::class.java)
        a.click(R.id.tabPin)
        assertEquals(a.getString(R.string.settings_pin_status_locked), a.text(R.id.tvPinStatus))
        val fields = listOf(R.id.etCurrentPin, R.id.etNewPin, R.id.etConfirmPin).map { a.findViewById<EditText>(it) }
        // Fills current, new and confirm in that order, then taps save. Every outcome, success
        // included, is shown in tvPinError.
        fun change(vararg pins: String): String {
            fields.zip(pins).forEach { (f, p) -> f.setText(p) }
            a.click(R.id.btnPinSave)
            assertTrue(a.shown(R.id.tvPinError))
            return a.text(R.id.tvPinError)
        }
        // The stored PIN starts as 0000. The checks run in order: a wrong current PIN, then a new
        // PIN that is not 4 digits, then a mismatched confirmation, then a new PIN equal to the
        // current one.
        assertEquals("Senha atual incorreta", change("1111", "1234", "1234"))
        // A wrong current PIN clears that field.
        assertEquals("", fields[0].text.toString())
        assertEquals("Nova senha deve ter 4 dígitos", change("0000", "123", "123"))
        assertEquals("As senhas não conferem", change("0000", "1234", "4321"))
        assertEquals("Nova senha deve ser diferente da atual", change("0000", "0000", "0000"))
        // None of the failed attempts changed the stored PIN.
        assertTrue(ParentalManager(ctx).verifyPin("0000"))
        assertEquals("Senha alterada com sucesso!", change("0000", "1234", "1234"))
        assertEquals("Senha alterada com sucesso!", ShadowToast.getTextOfLatestToast())
        assertTrue(ParentalManager(ctx).verifyPin("1234") && !ParentalManager(ctx).verifyPin("0000"))
        // After a successful change all three fields are emptied.
        assertTrue(fields.all { it.text.isEmpty() })
    }

    @Test fun dpadUpDownInPinSectionMovesOneStep() {
        val a = launch(SettingsActivity::class.java)
        a.click(R.id.tabPin)
        // The view root drops key events while its window lacks focus, so window focus is granted
        // before any key is sent.
        Shadow.extract<ShadowViewRootImpl>(a.window.decorView.viewRootImpl).callWindowFocusChanged(true)
        // Keys go through the view root, which moves focus itself on an unhandled key down, and
        // the host's currentFocus follows the real focus, as on a device.
        fun press(code: Int): Int {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                shadowOf(a).setCurrentFocus(a.window.decorView.findFocus())
                a.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(action, code))
                // Idling after each half of the press lets posted focus work finish before the
                // next event.
                ShadowLooper.idleMainLooper()
            }
            return a.window.decorView.findFocus().id
        }
        ShadowLooper.idleMainLooper()
        a.findViewById<View>(R.id.etCurrentPin).requestFocus()
        // Each down or up press moves exactly one field, in both directions.
        assertEquals(R.id.etNewPin, press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(R.id.etConfirmPin, press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(R.id.etNewPin, press(KeyEvent.KEYCODE_DPAD_UP))
        a.findViewById<View>(R.id.btnBack).requestFocus()
        // Pressing down from the back button lands on the first tab.
        assertEquals(R.id.tabAccount, press(KeyEvent.KEYCODE_DPAD_DOWN))
    }

    @Test fun cacheSizeAndClear() {
        // 2,621,440 bytes is 2.5 × 1024 × 1024, which the screen shows as "2,5 MB": units of 1024
        // with a comma as the decimal separator.
        val junk = File(ctx.cacheDir, "junk.bin").apply { writeBytes(ByteArray(2_621_440)) }
        val a = launch(SettingsActivity::class.java)
        assertEquals("2,5 MB", a.text(R.id.tvCacheSize))
        a.click(R.id.btnClearCache)
        assertFalse(junk.exists())
        // After clearing, the size is measured again and shows "0 B".
        assertEquals("0 B", a.text(R.id.tvCacheSize))
        assertEquals(a.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test fun logoutClearsSessionMarksManualLogoutThenExits() {
        val a = launch(SettingsActivity::class.java)
        // A saved player choice gives the check that settings_prefs is empty something to prove.
        settingsPrefs.edit().putString("player_type", "external").commit()
        val saved = System.getSecurityManager()
        var pmClear = false
        // Refuses any exit permission and any exec of "pm". The pm refusal is recorded before it
        // is thrown.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(p: Permission) { if (p.name.startsWith("exitVM")) throw SecurityException(p.name) }
            override fun checkPermission(p: Permission, c: Any?) = checkPermission(p)
            override fun checkExec(cmd: String) { if (cmd == "pm") { pmClear = true; throw SecurityException(cmd) } }
        })
        // Clicking logout propagates the exit refusal, and the finally restores the saved manager
        // before any assertion can fail. Because the result must be the exit message, the logout
        // code has to survive the refused pm exec.
        val stop = try { a.click(R.id.tabLogout); null } catch (e: SecurityException) { e.message } finally { System.setSecurityManager(saved) }
        // Java names the exit permission "exitVM." followed by the status, so this means exit
        // status 0.
        assertEquals("exitVM.0", stop)
        assertTrue(pmClear)
        // SplashRoutingTest shows that this flag makes the splash screen go straight to login.
        assertTrue(prefs.getBoolean("manual_logout", false))
        assertFalse(prefs.getBoolean("is_logged_in", false))
        assertNull(prefs.getString("username", null))
        assertTrue(settingsPrefs.all.isEmpty())
        assertTrue(a.isFinishing)
        val login = nextScreen()
        assertEquals(LoginActivity::class.java.name, login.target())
        // The login intent must clear the task so nothing from the old session stays behind it.
        assertTrue(login!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
