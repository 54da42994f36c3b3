/*
 * Checks that the film and series grids open their detail screens with the same extras that home
 * passes. A helper launches a browser activity and waits until its grid has exactly the expected
 * number of tiles. Clicking a tile by label then yields the started intent, whose extras are
 * compared to the stub catalogue entry.
 */
package com.studio.gpcpro.iptv.ui.vod

import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodBrowseTest {
    @Before fun setUp() { TestSupport.signIn() }

    private fun grid(cls: Class<out android.app.Activity>, n: Int) =
        Robolectric.buildActivity(cls).setup().get().findViewById<RecyclerView>(R.id.rv_grid)
            .also { g -> assertTrue(TestSupport.waitUntil { g.childCount == n }) }

    @Test fun movieGridOpensDetailsWithHomeExtras() {
        val g = grid(VodBrowserActivity::class.java, 4)
        // Tiles keep catalogue order, so index 1 is the second film.
        assertEquals("Homem de Ferro (2008) [LEG]", g.rows()[1])
        g.click("Homem de Ferro")
        val i = started()
        assertEquals(VodDetailsActivity::class.java.name, i.component!!.className)
        assertEquals(5002, i.getIntExtra("stream_id", 0))
        assertEquals("Homem de Ferro (2008) [LEG]", i.getStringExtra("stream_name"))
        // The extension and rating are passed as the catalogue gives them, the rating as a string.
        assertEquals("mkv", i.getStringExtra("container_extension"))
        assertEquals("7.6", i.getStringExtra("stream_rating"))
        assertTrue(i.getStringExtra("stream_icon")!!.endsWith("/img/movie5002.png"))
    }

    @Test fun seriesGridOpensEpisodesWithHomeExtras() {
        val g = grid(SeriesBrowserActivity::class.java, 2)
        assertEquals(listOf("Dark (2017) [DUB]", "La Casa de Papel (2017)"), g.rows())
        g.click("La Casa")
        val i = started()
        assertEquals(EpisodeActivity::class.java.name, i.component!!.className)
        assertEquals(7002, i.getIntExtra("series_id", 0))
        assertEquals("La Casa de Papel (2017)", i.getStringExtra("series_name"))
        assertEquals("Drama, Crime", i.getStringExtra("series_genre"))
        assertEquals("8.2", i.getStringExtra("series_rating"))
        // Only the opening of the plot is checked.
        assertTrue(i.getStringExtra("series_plot")!!.startsWith("Um grupo de assaltantes"))
    }
}
