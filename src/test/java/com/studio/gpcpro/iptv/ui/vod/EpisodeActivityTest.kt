/*
 * Opens the episode screen for the stub series 7001 through the series browser's intent helper. It
 * checks the TMDB synopsis and cast, the season and episode lists, the favourite toggle, and the
 * player intents for a chosen episode and for the watch button. The player receives the whole
 * ordered episode list of every season as JSON, plus the index of the chosen episode within it.
 * Lists fill asynchronously, so reads wait with waitUntil.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.data.FavoritesManager
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.ui.vod.model.VodEpisode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class EpisodeActivityTest {
    @Test fun seriesShowsSeasonsEpisodesTmdbInfoFavouriteAndPlaysEpisodeWithPlaylist() {
        TestSupport.signIn()
        val s = SeriesItem(seriesId = 7001, name = "Dark (2017) [DUB]")
        val a = Robolectric.buildActivity(EpisodeActivity::class.java, SeriesBrowserActivity.episodesIntent(TestSupport.context, s)).setup().get()
        fun tv(id: Int) = a.findViewById<TextView>(id).text.toString()
        val (seasons, eps, cast) = listOf(R.id.rv_seasons, R.id.rv_episodes, R.id.rv_cast).map { a.findViewById<RecyclerView>(it) }
        // The cast and the synopsis load separately, so the test waits for both.
        assertTrue(TestSupport.waitUntil { cast.childCount == 2 && tv(R.id.tv_series_synopsis).startsWith("Em uma pequena cidade") })
        assertEquals("2 temporadas • 6 episódios", tv(R.id.tv_series_info))
        assertEquals("Louis Hofmann Jonas Kahnwald", cast.rows()[0])
        assertEquals(listOf("Temporada 1", "Temporada 2"), seasons.rows())
        assertEquals(listOf("1. Segredos 51 min", "2. Mentiras 44 min", "3. Passado e Presente 45 min"), eps.rows())
        seasons.click("Temporada 2")
        // Choosing a season reloads the episode list for that season only.
        assertTrue(TestSupport.waitUntil { eps.rows() == listOf("1. Começos e Fins 53 min", "2. Sombras 49 min") })

        a.findViewById<TextView>(R.id.btn_favorite).performClick()
        assertEquals("★  FAVORITO", tv(R.id.btn_favorite))
        // The favourite is stored, not just shown on the button.
        assertTrue(FavoritesManager(a).isSeriesFavorite(7001))

        seasons.click("Temporada 1")
        assertTrue(TestSupport.waitUntil { eps.childCount == 3 })
        eps.click("2. Mentiras")
        val i = started()
        assertEquals(VodPlayerActivity::class.java.name, i.component!!.className)
        assertTrue(i.getStringExtra("vod_url")!!.endsWith("/series/demo/demo123/70012.mp4"))
        assertEquals("Dark (2017) [DUB] - S1E2", i.getStringExtra("vod_title"))
        assertEquals("7001", i.getStringExtra("series_id"))
        // seasons_json holds the season numbers.
        assertEquals("[1,2]", i.getStringExtra("seasons_json"))
        val list = VodEpisode.fromJsonString(i.getStringExtra("episodes_json")!!)
        // The list covers both seasons in order, not only the season on screen.
        assertEquals(listOf("S1E1 - Segredos", "S1E2 - Mentiras", "S1E3 - Passado e Presente", "S2E1 - Começos e Fins", "S2E2 - Sombras"),
            list.map { it.fullDisplayName })
        // current_episode_index points into that combined list: S1E2 is index 1, and its URL
        // matches vod_url.
        assertEquals(i.getStringExtra("vod_url"), list[i.getIntExtra("current_episode_index", -1)].streamUrl)

        a.findViewById<TextView>(R.id.btn_watch).performClick()
        // The watch button starts from the first episode, index 0.
        assertEquals(0, started().getIntExtra("current_episode_index", -1))
    }
}
