/*
 * Checks that theme colours reach the login and settings screens. A fixed accent set is loaded
 * first. Then each screen is launched and the tints on its widgets, along with the values
 * AppThemeColors reports, are compared to a blue set.
 */
package com.studio.gpcpro.iptv.ui.theme

import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.launch
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.settings.SettingsActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelThemeTest {
    private val blue = 0xFF1E88E5.toInt()

    @Before fun setUp() {
        TestSupport.signIn()
        // The accent preloaded here differs from the expected blue, so the assertions pass only
        // once the launched screens have applied another colour set.
        AppThemeColors.loadFromJson("""{"accent":"#E5A00D","accent_dark":"#C48800","focus":"#33E5A00D"}""")
    }

    @Test fun panelColoursReachTheScreens() {
        val login = launch(LoginActivity::class.java)
        val bar = login.findViewById<ProgressBar>(R.id.progressLogin)
        // The progress bar tint arrives asynchronously, hence the polling.
        assertTrue(TestSupport.waitUntil { bar.indeterminateTintList?.defaultColor == blue })
        // The text highlight is the focus fill, which is the blue's RGB with alpha 0x40.
        assertEquals(0x401E88E5, login.findViewById<EditText>(R.id.etUsername).highlightColor)
        assertEquals(listOf(blue, 0xFF1565C0.toInt(), 0x401E88E5), listOf(AppThemeColors.getAccent(), AppThemeColors.getAccentDark(), AppThemeColors.getFocusFill()))
        val settings = launch(SettingsActivity::class.java)
        assertEquals(blue, settings.findViewById<TextView>(R.id.btnPinSave).currentTextColor)
    }
}
