/*
 * Exercises ProfileManager and SessionManager against Robolectric's shared preferences: how
 * profiles are merged and cleaned, how display names are chosen, how avatars are mapped, what
 * delete does, how the DNS cache is keyed, and how a session is saved and cleared. The managers
 * are rebuilt on almost every call, so state lives in the "webplayer_profiles" and "iptv_session"
 * preference files rather than in any object. That makes each assertion a check of what was
 * actually persisted.
 */
package com.studio.gpcpro.iptv.data

import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.TestSupport.context
import com.studio.gpcpro.iptv.data.ProfileManager.Companion.getAvatarResource
import com.studio.gpcpro.iptv.data.ProfileManager.Companion.resolveDisplayName
import com.studio.gpcpro.iptv.model.UserProfile
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileSessionTest {
    /**
     * A getter, so every use constructs a new ProfileManager and reads from storage instead of
     * reusing an in-memory list.
     */
    private val pm get() = ProfileManager(context)
    /**
     * Name defaults to empty and avatar to 0, so tests only spell out what they compare.
     */
    private fun p(id: String, user: String, url: String, name: String = "", avatar: Int = 0) =
        UserProfile(id = id, name = name, username = user, serverUrl = url, avatarIndex = avatar)

    /**
     * Profiles match on username ignoring case plus server URL ignoring scheme, case and a
     * trailing slash. So "b" (DEMO, HTTPS, no slash) replaces "a"'s entry, keeping id "a" but
     * taking the name "Sala".
     */
    @Test fun profilesUpsertAndDedupe() {
        pm.saveProfile(p("a", "demo", "http://127.0.0.1:1/", "Casa"))
        pm.saveProfile(p("b", "DEMO", "HTTPS://127.0.0.1:1", "Sala"))
        assertEquals(listOf("a" to "Sala"), pm.getProfiles().map { it.id to it.name })
        // Port 2 makes "c" a new profile. "d" matches "c" under the same normalisation, even
        // without a scheme, so saveProfileIfNew adds nothing.
        pm.saveProfile(p("c", "demo", "http://127.0.0.1:2"))
        pm.saveProfileIfNew(p("d", "Demo", "127.0.0.1:2/", "Novo"))
        assertEquals(listOf("a", "c"), pm.getProfiles().map { it.id })
        // Saving an existing id replaces that entry in place, so the order stays a then c even
        // though the username changed.
        pm.saveProfile(p("a", "outro", "http://x:3"))
        assertEquals(listOf("outro", "demo"), pm.getProfiles().map { it.username })
        // Raw JSON with a null entry, a duplicate of "e" by user and server ("f") and a repeated
        // id "e" loads as a single "e".
        context.getSharedPreferences("webplayer_profiles", 0).edit().putString("profiles_list",
            """[{"id":"e","username":"u","serverUrl":"http://h:1"},null,{"id":"f","username":"U","serverUrl":"h:1/"},{"id":"e","username":"v"}]""").commit()
        assertEquals(listOf("e"), pm.getProfiles().map { it.id })
        // The entry "g" stores avatarIndex as a string; after saving "h" it does not survive,
        // while "e" stays and "h" is appended.
        context.getSharedPreferences("webplayer_profiles", 0).edit().putString("profiles_list",
            """[{"id":"e","username":"u","serverUrl":"http://h:1"},{"id":"g","username":"w","avatarIndex":"perfil1"}]""").commit()
        pm.saveProfile(p("h", "demo", "http://h:1"))
        assertEquals(listOf("e", "h"), pm.getProfiles().map { it.id })
    }

    /**
     * With no DNS cache the name falls back to the URL without its scheme. Once a cached server
     * matches the URL (trailing slash and all), generic names are replaced by the server's name:
     * empty, "Perfil 2", "gpc" or the bare label. A real name is trimmed and kept.
     */
    @Test fun displayNamesFromDnsCache() {
        val url = TestSupport.stubs().iptvUrl()
        val label = url.removePrefix("http://")
        assertEquals(label, resolveDisplayName(context, "", url))
        SessionManager(context).saveDnsCache("guim_dns", listOf(CachedDnsServer(1, "$url/", "GPC Principal")))
        for (generic in listOf("", "Perfil 2", "gpc", label)) assertEquals("GPC Principal", resolveDisplayName(context, generic, url))
        assertEquals("Casa", resolveDisplayName(context, " Casa ", url))
        assertEquals("Sala", ProfileManager.resolveServerLabel(context, url, "Sala"))
        // Scheme, port 443 and path are all stripped here, giving "h.com"; a null URL gives
        // "Perfil".
        assertEquals("h.com", ProfileManager.serverLabelFromUrl("https://h.com:443/x"))
        assertEquals("Perfil", ProfileManager.serverLabelFromUrl(null))
        // Clearing the session also drops the DNS cache, so the name goes back to the URL label.
        SessionManager(context).clearSession()
        assertEquals(label, resolveDisplayName(context, "", url))
    }

    /**
     * Avatar index 6 maps to perfil8, not perfil6, and out-of-range indices 7 and -1 both fall
     * back to perfil0.
     */
    @Test fun avatarFallbackAndNextFree() {
        assertEquals(R.drawable.perfil8, getAvatarResource(6))
        assertEquals(listOf(R.drawable.perfil0, R.drawable.perfil0), listOf(getAvatarResource(7), getAvatarResource(-1)))
        // With 0, 1 and 3 taken the lowest free index, 2, is returned; once 0 to 6 are all taken
        // the result wraps to 0.
        listOf(0, 1, 3).forEach { pm.saveProfile(p("p$it", "u$it", "http://h:1", avatar = it)) }
        assertEquals(2, pm.getNextAvailableAvatarIndex())
        listOf(2, 4, 5, 6).forEach { pm.saveProfile(p("p$it", "u$it", "http://h:1", avatar = it)) }
        assertEquals(0, pm.getNextAvailableAvatarIndex())
    }

    /**
     * Deleting another profile leaves the active id alone, while deleting the active profile
     * clears it.
     */
    @Test fun deleteClearsActiveOnlyForItself() {
        pm.saveProfile(p("a", "demo", "http://h:1"))
        pm.saveProfile(p("b", "vencido", "http://h:1"))
        pm.activeProfileId = "a"
        pm.deleteProfile("b")
        assertEquals("a", pm.getActiveProfile()?.id)
        pm.deleteProfile("a")
        assertNull(pm.activeProfileId)
        assertNull(pm.getActiveProfile())
        assertFalse(pm.hasProfiles())
    }

    /**
     * The cache is keyed by a signature, so another key reads as empty. The name is optional and
     * comes back null when omitted, and reading does not consume entries, since a second read
     * still returns 2.
     */
    @Test fun dnsCacheSignature() {
        val s = SessionManager(context)
        assertTrue(s.getDnsCache("sig").isEmpty())
        s.saveDnsCache("sig", listOf(CachedDnsServer(1, "http://h:1", "A"), CachedDnsServer(2, "http://h:2")))
        assertEquals(listOf(1 to "A", 2 to null), s.getDnsCache("sig").map { it.id to it.name })
        assertTrue(SessionManager(context).getDnsCache("outra").isEmpty())
        assertEquals(2, s.getDnsCache("sig").size)
    }

    /**
     * The manual_logout flag is cleared by saveSession. Values are read back through a fresh
     * SessionManager.
     */
    @Test fun sessionSaveAndClear() {
        val s = TestSupport.signIn()
        val prefs = context.getSharedPreferences("iptv_session", 0)
        s.setManualLogout(true)
        assertTrue(prefs.getBoolean("manual_logout", false))
        s.dnsId = 1
        s.saveDnsCache("sig", listOf(CachedDnsServer(1, s.serverUrl, "A")))
        s.saveSession(s.serverUrl, "demo", "demo123", "", s.authResponse!!)
        assertFalse(prefs.getBoolean("manual_logout", false))
        val again = SessionManager(context)
        assertTrue(again.isLoggedIn)
        assertEquals("Active", again.authResponse?.userInfo?.status)
        // The clear goes through "again" yet is seen through "s", so these properties come from
        // preferences. After it, URL and username read "" and dnsId reads -1.
        again.clearSession()
        assertFalse(s.isLoggedIn)
        assertEquals(listOf("", "", -1), listOf(s.serverUrl, s.username, s.dnsId))
        assertNull(s.authResponse)
        assertTrue(s.getDnsCache("sig").isEmpty())
    }
}
