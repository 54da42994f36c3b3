/*
 * Exercises IptvRepository and AuthRepository against the local IPTV stub. It covers sign-in
 * results, each content call, the shared content cache, the short EPG and the built stream URLs.
 * The cache test points the session at a closed port to show which calls are served from memory
 * and which go to the network.
 */
package com.studio.gpcpro.iptv.data

import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.api.ApiClient
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class IptvRepositoryTest {
    @Test fun xtreamAuthentication() = runBlocking<Unit> {
        val url = TestSupport.stubs().iptvUrl()
        val auth = AuthRepository()
        // A valid sign-in returns the user info fields as strings, exactly as the stub sends them.
        val ok = auth.authenticate(url, "demo", "demo123", "")
        assertEquals(listOf("Active", "1893456000", "2", "0"), ok.userInfo!!.run { listOf(status, expDate, maxConnections, activeCons) })
        // A trailing slash on the server URL still works. A wrong password returns a user info
        // object with no status instead of throwing.
        val bad = auth.authenticate("$url/", "demo", "errada", "").userInfo
        assertNotNull(bad)
        assertNull(bad!!.status)
        assertEquals("Expired", auth.authenticate(url, "vencido", "vencido123", "").userInfo?.status)
    }

    @Test fun contentCallsAndCache() = runBlocking<Unit> {
        val s = TestSupport.signIn()
        val repo = IptvRepository(s)
        val cats = repo.getLiveCategories()
        assertEquals(listOf("Notícias", "Esportes", "Adultos +18"), cats.map { it.categoryName })
        val sport = repo.getLiveStreamsByCategory("2")
        assertEquals(listOf(201, 202), sport.map { it.streamId })
        val all = repo.getLiveStreams()
        assertEquals(5, all.size)
        val vod = repo.getVodStreams()
        assertTrue(vod.any { it.name == "Vingadores Ultimato (2019) [DUB]" && it.containerExtension == "mp4" })
        val series = repo.getSeries()
        assertEquals(listOf(7001, 7002), series.map { it.seriesId })
        assertEquals(10860, repo.getVodInfo(5001).info?.durationSecs)
        val eps = repo.getSeriesInfo(7001).episodes!!
        assertEquals(setOf("1", "2"), eps.keys)
        // Episode numbers come back in the order the server lists them, duplicates included.
        assertEquals(listOf(1, 2, 2, 3), eps["1"]!!.map { it.episodeNum })

        // Binding a ServerSocket to port 0 and closing it yields a port with nothing listening, so
        // any call that really goes out fails with IOException.
        s.serverUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        val other = IptvRepository(s)
        // assertSame checks that the very same list objects come back. These calls are therefore
        // served from a cache shared across repository instances, and the changed server URL does
        // not bypass it.
        assertSame(cats, other.getLiveCategories())
        assertSame(sport, other.getLiveStreamsByCategory("2"))
        assertSame(all, other.getLiveStreams())
        assertSame(vod, other.getVodStreams())
        assertSame(series, other.getSeries())
        // A category not fetched before, and movie info and EPG, which are not cached, go to the
        // dead port and throw.
        for (uncached in listOf<suspend () -> Any>({ other.getLiveStreamsByCategory("1") }, { other.getVodInfo(5001) }, { other.getShortEpg(101) }))
            assertThrows(IOException::class.java) { runBlocking { uncached() } }
        // After clearing, even the lists cached earlier must be fetched again, and they fail.
        IptvRepository.clearContentCache()
        assertThrows(IOException::class.java) { runBlocking { other.getLiveCategories() } }
        assertThrows(IOException::class.java) { runBlocking { other.getVodStreams() } }
    }

    @Test fun shortEpgHasProgrammeOnAir() = runBlocking<Unit> {
        val repo = IptvRepository(TestSupport.signIn())
        val epg = repo.getShortEpg(201)
        val now = System.currentTimeMillis() / 1000
        // Exactly one programme covers the current second, with the start inclusive and the stop
        // exclusive.
        assertEquals(1, epg.count { it.startTimestamp!! <= now && now < it.stopTimestamp!! })
        assertTrue(epg.size > 1 && epg.all { it.title in listOf("Futebol Ao Vivo", "Mesa Redonda", "Gols da Rodada", "Vôlei Brasil") })
        // An unknown stream gives an empty list, not an error.
        assertTrue(repo.getShortEpg(999).isEmpty())
    }

    @Test fun streamUrlsReachTheServer() {
        val s = TestSupport.signIn()
        val base = TestSupport.stubs().iptvUrl()
        val repo = IptvRepository(s)
        val urls = listOf(repo.buildStreamUrl(101), repo.buildVodStreamUrl(5002, "mkv"), repo.buildSeriesStreamUrl("70021", "mkv"))
        assertEquals(listOf("$base/live/demo/demo123/101.ts", "$base/movie/demo/demo123/5002.mkv", "$base/series/demo/demo123/70021.mkv"), urls)
        // A trailing slash on the server URL must not double the slash in built URLs.
        s.serverUrl = "$base/"
        assertEquals(urls[0], repo.buildStreamUrl(101))
        fun code(u: String) = ApiClient.httpClient.newCall(Request.Builder().url(u).build()).execute().use { it.code }
        assertEquals(listOf(200, 200, 200), urls.map(::code))
        // The stub serves movie 5002 only as mkv, so the wrong extension gets a 404.
        assertEquals(404, code(repo.buildVodStreamUrl(5002, "mp4")))
    }
}
