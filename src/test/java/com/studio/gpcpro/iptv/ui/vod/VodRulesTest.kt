/*
 * Robolectric tests, run on a 1920×1080 dp screen, that pin the series episode screen's ordering
 * rules and the VOD track and episode model helpers. The first test opens the episode screen for
 * series 7001 and waits for its first load. It then swaps in a hand-made SeriesInfo through
 * reflection and checks the season list, the episode list of each season and the extras of the
 * player intent that a click starts. The second test checks subtitle and audio display names and
 * the JSON round trip of VodEpisode.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.model.SeriesInfo
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.ui.vod.model.AudioTrack
import com.studio.gpcpro.iptv.ui.vod.model.SubtitleTrack
import com.studio.gpcpro.iptv.ui.vod.model.VodEpisode
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class VodRulesTest {
    @Test fun seasonsSortNumericallyEpisodesSortDedupeAndPlaylistFollowsThem() {
        TestSupport.signIn()
        val a = Robolectric.buildActivity(EpisodeActivity::class.java,
            SeriesBrowserActivity.episodesIntent(TestSupport.context, SeriesItem(seriesId = 7001, name = "Teste"))).setup().get()
        val info = a.findViewById<TextView>(R.id.tv_series_info)
        // Waiting until the first load shows its two seasons means the injected data below
        // replaces a finished load instead of racing it.
        assertTrue(TestSupport.waitUntil { info.text.startsWith("2 temporadas") })
        // Season keys are strings and arrive as "10", "2", "1". Season 1 has two episode 3s (103
        // then 104) and season 2 two episode 1s (202 then 203). The expected rows keep 104 in
        // season 1 and 202 in season 2, which in both cases is the duplicate carrying an image
        // (cover_big or movie_image), whether it comes first or last.
        val s = Gson().fromJson("""{"info":{"name":"Teste"},"episodes":{
            "10":[{"id":"1001","episode_num":1,"title":"Dez"}],
            "2":[{"id":"201","episode_num":2,"title":"B"},{"id":"202","episode_num":1,"title":"A","info":{"movie_image":"a.png"}},{"id":"203","episode_num":1,"title":"A2"}],
            "1":[{"id":"103","episode_num":3,"title":"Três"},{"id":"101","episode_num":1,"title":"Um"},{"id":"104","episode_num":3,"title":"Três HD","info":{"cover_big":"3.png"}}]}}""",
            SeriesInfo::class.java)
        // Sets the private field and passes the same object to the private populateSeriesInfo, so
        // the screen redraws from the hand-made data without a server round trip.
        EpisodeActivity::class.java.getDeclaredField("seriesInfo").apply { isAccessible = true }.set(a, s)
        EpisodeActivity::class.java.getDeclaredMethod("populateSeriesInfo", SeriesInfo::class.java).apply { isAccessible = true }.invoke(a, s)
        val (seasons, eps) = listOf(R.id.rv_seasons, R.id.rv_episodes).map { a.findViewById<RecyclerView>(it) }
        // 7 counts the raw entries (1 + 3 + 3) before duplicates are dropped, while the lists
        // below hold only 5.
        assertEquals("3 temporadas • 7 episódios", info.text.toString())
        // Seasons sort as numbers, so 10 comes after 2, where a string sort would give 1, 10, 2.
        assertTrue(TestSupport.waitUntil { seasons.rows() == listOf("Temporada 1", "Temporada 2", "Temporada 10") })
        // Season 1 is shown first; its three entries shrink to two, ordered by episode number.
        assertEquals(listOf("1. Um", "3. Três HD"), eps.rows())
        seasons.click("Temporada 2")
        assertTrue(TestSupport.waitUntil { eps.rows() == listOf("1. A", "2. B") })
        seasons.click("Temporada 1")
        assertTrue(TestSupport.waitUntil { eps.childCount == 2 })
        eps.click("Três HD")
        val i = started()
        // The data gives no container_extension, yet the URL ends in .mp4, with id 104 of the kept
        // duplicate.
        assertTrue(i.getStringExtra("vod_url")!!.endsWith("/series/demo/demo123/104.mp4"))
        assertEquals("[1,2,10]", i.getStringExtra("seasons_json"))
        // 1 is Três HD's place in the whole five-entry playlist, which starts at S1E1.
        assertEquals(1, i.getIntExtra("current_episode_index", -1))
        // The playlist given to the player spans every season in season-then-episode order, with
        // duplicates already dropped.
        assertEquals(listOf("S1E1 - Um", "S1E3 - Três HD", "S2E1 - A", "S2E2 - B", "S10E1 - Dez"),
            VodEpisode.fromJsonString(i.getStringExtra("episodes_json")!!).map { it.fullDisplayName })
    }

    @Test fun trackNamesAndEpisodeJson() {
        fun sub(lang: String, label: String? = null) = SubtitleTrack(0, 0, 0, lang, label).getDisplayName()
        assertEquals("Desligadas", SubtitleTrack.createOffOption().getDisplayName())
        // Known codes map to the language name whether they are two or three letters and in any
        // case. und and empty fall back to Legenda, an unknown code is upper-cased, and a label
        // replaces the language even when it is empty.
        assertEquals(listOf("Português", "English", "Español", "Legenda", "Legenda", "NL", "Forçada", ""),
            listOf(sub("pt-BR"), sub("eng"), sub("ES"), sub("und"), sub(""), sub("nl"), sub("pt", "Forçada"), sub("en", "")))
        // With first argument 1, an und audio track is named Áudio 2. Unlike the empty subtitle
        // label above, a blank audio label is ignored in favour of the language.
        assertEquals(listOf("Áudio 2", "Français", "Dublado"),
            listOf(AudioTrack(1, 0, 0, "und").displayName, AudioTrack(0, 0, 0, "fr", " ").displayName, AudioTrack(0, 0, 0, "pt", "Dublado").displayName))
        val eps = listOf(VodEpisode("7_s2e5", 2, 5, "Cinco", "http://h/series/u/p/5.mkv", 2700, "c.png", "b.png"), VodEpisode("7_s1e1", 1, 1, "Um", "u"))
        // The toJson/fromJsonString round trip must give equal objects, both with every field set
        // and with the trailing fields left at their defaults.
        assertEquals(eps, VodEpisode.fromJsonString(JSONArray(eps.map { it.toJson() }).toString()))
        // Missing id and season parse as an empty id and season 1.
        assertEquals(VodEpisode("", 1, 3, "x", "u"), VodEpisode.fromJsonString("""[{"episodeNumber":3,"title":"x","streamUrl":"u"}]""").single())
    }
}
