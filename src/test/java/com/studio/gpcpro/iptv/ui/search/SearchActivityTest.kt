/*
 * Drives the search screen against the signed-in test catalogue. Each query typed into the field
 * refreshes the result list asynchronously, so every check polls with waitUntil. Rows are labelled
 * by kind, with channels first, then films, then series. Clicking a row must start the same
 * screen, with the same key extra, that home opens for that kind of item.
 */
package com.studio.gpcpro.iptv.ui.search

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.ui.live.LivePlayerActivity
import com.studio.gpcpro.iptv.ui.vod.EpisodeActivity
import com.studio.gpcpro.iptv.ui.vod.VodDetailsActivity
import com.studio.gpcpro.iptv.ui.vod.click
import com.studio.gpcpro.iptv.ui.vod.rows
import com.studio.gpcpro.iptv.ui.vod.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @Test fun searchFindsChannelsMoviesAndSeriesAndOpensWhatHomeOpens() {
        TestSupport.signIn()
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val q = a.findViewById<EditText>(R.id.et_search)
        val rv = a.findViewById<RecyclerView>(R.id.rv_results)
        // The expected hits show that matching ignores case and is not anchored to the start: "CA"
        // finds Canal, Capitão and the Casa in the middle of "La Casa de Papel".
        q.setText("CA")
        val hits = listOf("Canal: Canal Notícias 24h", "Canal: Canal Adulto Privé",
            "Filme: Capitão América Guerra Civil (2016)", "Série: La Casa de Papel (2017)")
        assertTrue(TestSupport.waitUntil { rv.rows() == hits })
        // A query of only spaces counts as empty and clears the list instead of matching every
        // title.
        q.setText("  ")
        assertTrue(TestSupport.waitUntil { rv.childCount == 0 })
        q.setText("dark")
        assertTrue(TestSupport.waitUntil { rv.rows() == listOf("Série: Dark (2017) [DUB]") })
        rv.click("Dark")
        // A series row opens the episode screen keyed by series_id, and a film row opens the
        // details screen keyed by stream_id.
        started().let { assertEquals(EpisodeActivity::class.java.name, it.component!!.className); assertEquals(7001, it.getIntExtra("series_id", 0)) }
        q.setText("ultimato")
        assertTrue(TestSupport.waitUntil { rv.childCount == 1 })
        rv.click("Vingadores")
        started().let { assertEquals(VodDetailsActivity::class.java.name, it.component!!.className); assertEquals(5001, it.getIntExtra("stream_id", 0)) }
        q.setText("esporte total")
        assertTrue(TestSupport.waitUntil { rv.childCount == 1 })
        rv.click("Esporte")
        started().let {
            assertEquals(LivePlayerActivity::class.java.name, it.component!!.className)
            assertEquals(201, it.getIntExtra("stream_id", 0))
            // The live stream URL ends in the signed-in user, the password and the stream id 201,
            // with a .ts extension.
            assertTrue(it.getStringExtra("stream_url")!!.endsWith("/live/demo/demo123/201.ts"))
        }
    }
}
