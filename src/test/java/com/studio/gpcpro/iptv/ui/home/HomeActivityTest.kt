/*
 * Tests HomeActivity with a signed-in session and "p1" as the active profile. The stub backend
 * refuses the licence, so every launch ends in a redirect to LoginActivity. The first test checks
 * that redirect and what must not load before it. The others filter the redirect out while
 * checking sidebar navigation and collapsing. The last test checks that recycled row holders in
 * ChannelAdapter and ContentAdapter drop an earlier image.
 */
package com.studio.gpcpro.iptv.ui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.model.VodStream
import com.studio.gpcpro.iptv.ui.home.adapter.ChannelAdapter
import com.studio.gpcpro.iptv.ui.home.adapter.ContentAdapter
import com.studio.gpcpro.iptv.ui.launch
import com.studio.gpcpro.iptv.ui.live.LiveChannelsActivity
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.nextScreen
import com.studio.gpcpro.iptv.ui.prefs
import com.studio.gpcpro.iptv.ui.profile.ProfileSelectorActivity
import com.studio.gpcpro.iptv.ui.search.SearchActivity
import com.studio.gpcpro.iptv.ui.settings.SettingsActivity
import com.studio.gpcpro.iptv.ui.target
import com.studio.gpcpro.iptv.ui.text
import com.studio.gpcpro.iptv.ui.vod.SeriesBrowserActivity
import com.studio.gpcpro.iptv.ui.vod.VodBrowserActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before fun setUp() {
        TestSupport.signIn()
        ProfileManager(TestSupport.context).activeProfileId = "p1"
    }

    /**
     * The user name is shown at once, then the refusal clears the session and active profile. It
     * starts LoginActivity with NEW_TASK and CLEAR_TASK and finishes the home screen.
     */
    @Test fun refusedLicenceClearsSessionAndSendsToLoginBeforeAnyRowLoads() {
        val h = launch(HomeActivity::class.java)
        assertEquals("demo", h.text(R.id.tvUserName))
        val login = nextScreen()
        assertEquals(LoginActivity::class.java.name, login.target())
        val clear = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(clear, login!!.flags and clear)
        assertTrue(h.isFinishing)
        assertFalse(prefs.getBoolean("is_logged_in", false))
        assertNull(ProfileManager(TestSupport.context).activeProfileId)
        // An always-false condition just idles for 1.5 s. Any row load that starts late would have
        // time to set an adapter or the banner.
        TestSupport.waitUntil(1500) { false }
        for (id in listOf(R.id.rvTopChannels, R.id.rvRecentMovies, R.id.rvRecentSeries))
            assertNull(h.findViewById<RecyclerView>(id).adapter)
        assertEquals(View.GONE, h.findViewById<View>(R.id.bannerContainer).visibility)
        assertEquals("", h.text(R.id.tvFeaturedTitle))
    }

    @Test fun sidebarEntriesOpenTheirScreens() {
        val h = launch(HomeActivity::class.java)
        val entries = listOf(R.id.navChannels, R.id.navMovies, R.id.navSeries, R.id.navSearch, R.id.navSettings, R.id.navUserProfile)
        entries.forEach { h.findViewById<View>(it).performClick() }
        // The sequence stops at the first null, and the login redirect is dropped.
        // nextStartedActivity returns the most recent launch first, so the list is reversed to
        // match click order.
        val opened = generateSequence { nextScreen(1500) }.filter { it.target() != LoginActivity::class.java.name }.toList().reversed()
        assertEquals(listOf(LiveChannelsActivity::class, VodBrowserActivity::class, SeriesBrowserActivity::class,
            SearchActivity::class, SettingsActivity::class, ProfileSelectorActivity::class).map { it.java.name },
            opened.map { it.target() })
        // Only the last entry, the profile selector, is checked for the from_home flag.
        assertTrue(opened.last().getBooleanExtra("from_home", false))
    }

    /**
     * The header toggles the sidebar between 56 dp and 140 dp, converted to pixels with the screen
     * density. The text labels are hidden when collapsed and shown when expanded.
     */
    @Test fun sidebarHeaderCollapsesAndExpands() {
        val h = launch(HomeActivity::class.java)
        val sidebar = h.findViewById<View>(R.id.sidebar)
        val d = h.resources.displayMetrics.density
        val labels = listOf(R.id.tvNavHome, R.id.tvNavChannels, R.id.tvNavUserProfile, R.id.userInfoTexts).map { h.findViewById<View>(it) }
        h.findViewById<View>(R.id.sidebarHeader).performClick()
        assertTrue(TestSupport.waitUntil { sidebar.layoutParams.width == (56 * d).toInt() })
        assertTrue(labels.all { it.visibility == View.GONE })
        h.findViewById<View>(R.id.sidebarHeader).performClick()
        assertTrue(TestSupport.waitUntil { sidebar.layoutParams.width == (140 * d).toInt() })
        assertTrue(labels.all { it.visibility == View.VISIBLE })
    }

    /**
     * One holder per adapter is bound first to an item with a logo URL, then to an item without
     * one. After image loads have had 2 s, the channel holder shows the ic_channels placeholder
     * and the poster is empty, so the first item's image never lands on the reused view.
     */
    @Test fun reusedRowsDropTheEarlierImage() {
        val logo = TestSupport.stubs().panelUrl() + "api/logo.php"
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val row = FrameLayout(a).also { a.setContentView(it) }
        val channels = ChannelAdapter(listOf(LiveStream(name = "A", streamIcon = logo), LiveStream(name = "B")))
        val movies = ContentAdapter(listOf(VodStream(name = "A", streamIcon = logo), VodStream(name = "B")))
        val ch = channels.onCreateViewHolder(row, 0).also { row.addView(it.itemView) }
        val mv = movies.onCreateViewHolder(row, 0).also { row.addView(it.itemView) }
        for (i in 0..1) { channels.onBindViewHolder(ch, i); movies.onBindViewHolder(mv, i) }
        TestSupport.waitUntil(2000) { false }
        assertEquals(R.drawable.ic_channels, shadowOf(ch.binding.ivChannelIcon.drawable).createdFromResId)
        assertNull(mv.binding.ivPoster.drawable)
    }
}
