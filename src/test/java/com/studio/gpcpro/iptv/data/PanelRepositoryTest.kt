/*
 * Tests GerenciaAppRepository's licence check, DNS list and device registration against the panel
 * stub. It also covers LicenseStatus parsing from JSON answers and StudioLib's integrity check of
 * the panel URL. The panel address is read from the gpcpro.panel.url system property, and the
 * @After hook runs TestSupport.stubs() again after every test that changes it.
 */
package com.studio.gpcpro.iptv.data

import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.TestSupport.context
import com.studio.gpcpro.iptv.api.StudioLib
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PanelRepositoryTest {
    private fun panelAt(url: String) = System.setProperty("gpcpro.panel.url", url)

    @After fun restore() { TestSupport.stubs() }

    @Test fun licenceFromPanelAlwaysRefuses() = runBlocking<Unit> {
        TestSupport.stubs()
        val repo = GerenciaAppRepository(context)
        // The stub's answer for this device still gives an inactive, unpaid licence with no lists,
        // while echoing the device's MAC back.
        val s = repo.checkLicense(repo.getMacHeaderDeviceId())
        assertFalse(s.isActive)
        assertFalse(s.isExpired)
        assertFalse(s.macRegistered || s.isPaid || s.isGooglePaid)
        assertTrue(s.urls.isEmpty())
        assertEquals(repo.getCurrentMac(), s.returnedMacAddress)
        // The MAC is six upper-case hex pairs separated by colons. The header device id stays the
        // same across repository instances.
        assertTrue(repo.getCurrentMac().matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertEquals(repo.getMacHeaderDeviceId(), GerenciaAppRepository(context).getMacHeaderDeviceId())
    }

    @Test fun licenceRulesFromAnswer() {
        val ok = arrayOf<Pair<String, Any>>("is_paid" to true, "is_google_paid" to 1, "mac_registered" to "true", "status" to "active")
        // Each case starts from a fully active answer and overrides single keys, so the changed
        // field alone decides the result.
        fun lic(vararg kv: Pair<String, Any>) = LicenseStatus.fromJson(JSONObject(mapOf(*ok, *kv)))
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        assertTrue(lic().isActive)
        // Expiry is compared by day, so a date of today still counts as active. A date that cannot
        // be parsed is ignored.
        assertTrue(lic("expire_date" to today).isActive)
        assertTrue(lic("expire_date" to "sem data").isActive)
        // A past date string, a numeric value of 1000 or an "Expired" status each make the licence
        // expired and inactive.
        for (expired in listOf(lic("expire_date" to "2020-01-01 10:00:00"), lic("expire_date" to 1000), lic("status" to "Expired"))) {
            assertTrue(expired.isExpired)
            assertFalse(expired.isActive)
        }
        // A date without a time is kept as given.
        assertEquals("2020-01-01", lic("expire_date" to "2020-01-01").expireDate)
        // Flags are read from booleans, numbers or strings. Turning any one of them off makes the
        // licence inactive, but not expired.
        for (off in listOf("mac_registered" to false, "is_paid" to 0, "is_google_paid" to "false", "status" to "inactive")) {
            assertFalse(lic(off).isActive)
            assertFalse(lic(off).isExpired)
        }
        val urls = JSONArray().put(JSONObject().put("name", "Lista").put("url", "http://h/get.php"))
        assertEquals(listOf(LicenseUrl("Lista", "http://h/get.php")), lic("urls" to urls).urls)
    }

    @Test fun unreachablePanelThrows() {
        // A port taken from a just-closed ServerSocket has no listener, so every panel call fails
        // to connect.
        panelAt("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        val repo = GerenciaAppRepository(context)
        assertThrows(IOException::class.java) { runBlocking { repo.checkLicense("x") } }
        assertThrows(IOException::class.java) { runBlocking { repo.getDnsList("x", "", "demo", "demo123") } }
        // Unlike the two calls above, registration reports failure by returning false instead of
        // throwing.
        assertFalse(runBlocking { repo.registrarDispositivo("x", "", "demo", "demo123", DnsServer(1, "h")) })
    }

    @Test fun dnsListAndRegistration() = runBlocking<Unit> {
        val st = TestSupport.stubs()
        val repo = GerenciaAppRepository(context)
        val id = repo.getMacHeaderDeviceId()
        val dns = repo.getDnsList(id, "", "demo", "demo123")
        assertEquals(listOf(DnsServer(1, st.iptvUrl(), "GPC Principal")), dns)
        // A region filter narrows the list, here to the server with id 2.
        assertEquals(listOf(2), repo.getDnsList(id, "norte", "demo", "demo123").map { it.id })
        assertTrue(repo.registrarDispositivo(id, "", "demo", "demo123", dns[0]))
        val r = st.panelStub.registrations().last()
        // The stub records the form fields it received. Device id and header id carry the same
        // value, and the DNS id is sent as text.
        assertEquals(listOf(id, id, "1", "demo"), listOf(r["device_id"], r["header_device_id"], r["dns_id"], r["usuario"]))
        val count = st.panelStub.registrations().size
        // Registering with a DNS id the panel does not list returns false and records nothing.
        assertFalse(repo.registrarDispositivo(id, "", "demo", "demo123", DnsServer(99, st.iptvUrl())))
        assertEquals(count, st.panelStub.registrations().size)
    }

    @Test fun integrityCheckOfPanelUrl() {
        val panel = TestSupport.stubs().panelUrl()
        StudioLib.checkIntegrity()
        // A panel URL without its trailing slash, a non-HTTP scheme or a relative path each make
        // the check throw IllegalStateException.
        for (bad in listOf(panel.trimEnd('/'), "ftp://127.0.0.1/", "painel/")) {
            panelAt(bad)
            assertThrows(IllegalStateException::class.java) { StudioLib.checkIntegrity() }
        }
    }
}
