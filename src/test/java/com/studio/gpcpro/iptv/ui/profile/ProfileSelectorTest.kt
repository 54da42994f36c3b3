/*
 * Tests ProfileSelectorActivity on a landscape screen against the stub servers. It covers how
 * stored profiles are listed and how picking one re-authenticates it and hands off to
 * SplashActivity in sync mode. It also checks that expired accounts are marked, that an
 * unreachable server falls back to a stored session only if unexpired, and that profiles can be
 * added and deleted. The selector helper writes profiles and the active id before the activity is
 * set up. assertSyncFor checks the resulting screen, session and active profile together.
 */
package com.studio.gpcpro.iptv.ui.profile

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.UserProfile
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.nextScreen
import com.studio.gpcpro.iptv.ui.splash.SplashActivity
import com.studio.gpcpro.iptv.ui.target
import com.studio.gpcpro.iptv.ui.waitToast
import java.net.ServerSocket
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.RunApp

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class ProfileSelectorTest {
    private val pm get() = ProfileManager(TestSupport.context)
    private val iptv get() = TestSupport.stubs().iptvUrl()
    /**
     * Each access builds a new UserProfile, so tests keep one in a local where its id is compared
     * later.
     */
    private val demo get() = UserProfile(name = "Sala", avatarIndex = 2, username = "demo", password = "demo123", serverUrl = iptv)
    private val vencido get() = UserProfile(name = "", avatarIndex = 6, username = "vencido", password = "vencido123", serverUrl = iptv)

    @Before fun setUp() { TestSupport.stubs() }

    /**
     * Profiles and the active id are stored before setup so the activity reads them when it is
     * created.
     */
    private fun selector(vararg ps: UserProfile, active: String? = null) = Robolectric.buildActivity(ProfileSelectorActivity::class.java).also {
        ps.forEach { pm.saveProfile(it) }
        pm.activeProfileId = active
        it.setup()
    }

    /**
     * Idles the main looper for 50 ms so the RecyclerView has laid out the row; the !! fails if
     * that position is not bound.
     */
    private fun ProfileSelectorActivity.row(i: Int) = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS).let { findViewById<RecyclerView>(R.id.rvProfiles).findViewHolderForAdapterPosition(i)!!.itemView }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.avatar() = shadowOf(findViewById<ImageView>(R.id.ivAvatar).drawable).createdFromResId
    private fun ProfileSelectorActivity.count() = findViewById<RecyclerView>(R.id.rvProfiles).adapter!!.itemCount

    private fun assertSyncFor(p: UserProfile) {
        val next = nextScreen()
        assertEquals(SplashActivity::class.java.name, next.target())
        // The sync hand-off must both set sync_mode and clear the task.
        assertTrue(next!!.getBooleanExtra("sync_mode", false) && next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val s = SessionManager(TestSupport.context)
        assertEquals(listOf(true, p.username, p.serverUrl), listOf(s.isLoggedIn, s.username, s.serverUrl))
        assertEquals(p.id, pm.activeProfileId)
    }

    /**
     * vencido is saved first, so it is row 0. Its empty name shows the server label and avatar 6
     * shows perfil8. Its status stays blank despite the stored Active auth JSON. The active demo
     * row reads "Em uso" and is the selected one. Picking it shows progress, re-authenticates,
     * stores fresh auth JSON and syncs.
     */
    @Test fun listsProfilesAndPickReauthenticatesThenSyncs() {
        val d = demo
        val a = selector(vencido.copy(authResponseJson = """{"user_info":{"status":"Active"}}"""), d, active = d.id).get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvNoProfiles).visibility)
        assertEquals(listOf(R.drawable.perfil8, iptv.removePrefix("http://"), "vencido", ""),
            a.row(0).let { listOf(it.avatar(), it.text(R.id.tvProfileName), it.text(R.id.tvProfileUser), it.text(R.id.tvProfileStatus)) })
        assertEquals(listOf(R.drawable.perfil2, "Sala", "demo", "Em uso"),
            a.row(1).let { listOf(it.avatar(), it.text(R.id.tvProfileName), it.text(R.id.tvProfileUser), it.text(R.id.tvProfileStatus)) })
        assertTrue(a.row(1).isSelected && !a.row(0).isSelected)
        a.row(1).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progressProfiles).visibility)
        assertSyncFor(d)
        assertTrue(pm.getActiveProfile()!!.authResponseJson.contains("Active"))
        assertTrue(a.isFinishing)
    }

    /**
     * The stub reports this account as expired. The row turns "Vencido", the stored JSON records
     * Expired, progress is hidden, and no session or screen follows.
     */
    @Test fun inactiveAccountIsMarkedExpired() {
        val a = selector(vencido).get()
        assertEquals("", a.row(0).text(R.id.tvProfileStatus))
        a.row(0).performClick()
        assertTrue(waitToast("Usuário vencido"))
        assertEquals("Vencido", a.row(0).text(R.id.tvProfileStatus))
        assertTrue(pm.getProfiles().single().authResponseJson.contains("Expired"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressProfiles).visibility)
        assertFalse(SessionManager(TestSupport.context).isLoggedIn)
        assertNull(nextScreen(300))
    }

    @Test fun unreachableServerUsesTheSavedSessionOnlyIfNotExpired() {
        // Opening and closing a socket on port 0 yields a local port with nothing listening, so
        // both profiles point at a server that is down.
        val down = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        val ok = demo.copy(serverUrl = down, authResponseJson = """{"user_info":{"status":"Active","exp_date":"4102444800"}}""")
        // The two profiles differ in exp_date. The test expects only the one with "1000" to be
        // treated as expired. It is marked "Vencido" on load and gives a connection error when
        // picked, while the other falls back to its saved session.
        val old = vencido.copy(serverUrl = down, authResponseJson = """{"user_info":{"status":"Active","exp_date":"1000"}}""")
        val a = selector(old, ok).get()
        assertEquals("Vencido", a.row(0).text(R.id.tvProfileStatus))
        a.row(0).performClick()
        assertTrue(waitToast("Erro de conexão. Tente novamente."))
        assertFalse(SessionManager(TestSupport.context).isLoggedIn)
        assertNull(nextScreen(300))
        a.row(1).performClick()
        assertSyncFor(ok)
    }

    /**
     * With avatars 0 and 1 taken, Add opens LoginActivity in add-profile mode with avatar 2. That
     * login finishes without starting another screen, and pause/resume reloads a third row, which
     * becomes the one in use. Deleting the active row clears the active id. Deleting v leaves only
     * far, and deleting that shows the empty-state text.
     */
    @Test fun addOpensLoginWithNextAvatarAndDeleteRemoves() {
        val v = vencido.copy(avatarIndex = 0)
        val far = demo.copy(avatarIndex = 1, serverUrl = "http://outro.invalid")
        val c = selector(v, far, active = v.id)
        val a = c.get()
        a.findViewById<View>(R.id.btnAddProfile).performClick()
        val add = nextScreen()!!
        assertEquals(LoginActivity::class.java.name, add.target())
        assertTrue(add.getBooleanExtra(LoginActivity.EXTRA_ADD_PROFILE, false))
        assertEquals(2, add.getIntExtra(LoginActivity.EXTRA_AVATAR_INDEX, -1))
        val login = RunApp.start(add) as LoginActivity
        login.findViewById<EditText>(R.id.etUsername).setText("demo")
        login.findViewById<EditText>(R.id.etPassword).setText("demo123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertTrue(TestSupport.waitUntil { login.isFinishing })
        assertNull(nextScreen(300))
        c.pause().resume()
        assertEquals(3, a.count())
        assertEquals(listOf(R.drawable.perfil2, "GPC Principal", "Em uso"),
            a.row(2).let { listOf(it.avatar(), it.text(R.id.tvProfileName), it.text(R.id.tvProfileStatus)) })
        a.row(2).findViewById<View>(R.id.btnDeleteProfile).performClick()
        assertNull(pm.activeProfileId)
        a.row(0).findViewById<View>(R.id.btnDeleteProfile).performClick()
        assertEquals(listOf(far.id), pm.getProfiles().map { it.id })
        assertEquals(1, a.count())
        a.row(0).findViewById<View>(R.id.btnDeleteProfile).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvNoProfiles).visibility)
    }
}
