/*
 * Opens the film details screen for stub film 5001 through the film browser's intent helper. It
 * checks the provider and TMDB fields, the cast cards, an actor's filmography, the favourite
 * toggle and the player intent. It then calls the private populateDetails by reflection to check
 * that a provider plot alone fills the synopsis. Cast, synopsis and filmography load
 * asynchronously and are awaited.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.data.FavoritesManager
import com.studio.gpcpro.iptv.model.VodInfo
import com.studio.gpcpro.iptv.model.VodInfoData
import com.studio.gpcpro.iptv.model.VodStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class VodDetailsActivityTest {
    @Test fun detailsShowProviderAndTmdbInfoFilmographyFavouriteAndPlay() {
        TestSupport.signIn()
        val movie = VodStream(name = "Vingadores Ultimato (2019) [DUB]", streamId = 5001, containerExtension = "mp4", rating = "8.4")
        // The stream carries only name, id, extension and rating. Everything else shown comes from
        // later lookups.
        val a = Robolectric.buildActivity(VodDetailsActivity::class.java, VodBrowserActivity.detailsIntent(TestSupport.context, movie)).setup().get()
        fun tv(id: Int) = a.findViewById<TextView>(id).text.toString()
        val cast = a.findViewById<RecyclerView>(R.id.rv_cast)
        // The loading overlay is hidden only after both lookups have filled the screen.
        assertTrue(TestSupport.waitUntil { cast.childCount == 3 && tv(R.id.tv_synopsis).startsWith("Após Thanos") })
        assertEquals(View.GONE, a.findViewById<View>(R.id.loading_overlay).visibility)
        assertEquals("2019", tv(R.id.tv_year))
        assertEquals("Ação, Aventura", tv(R.id.tv_category))
        assertEquals("★ 8.4", tv(R.id.tv_rating))
        // 03:01:00 is 3 × 3600 + 60 = 10860 seconds, the same value later passed as vod_duration.
        assertEquals("03:01:00", tv(R.id.tv_duration))
        assertEquals("Elenco: Robert Downey Jr., Chris Evans, Scarlett Johansson", tv(R.id.tv_cast_label))
        assertEquals("Robert Downey Jr. Tony Stark / Homem de Ferro", cast.rows()[0])

        // Clicking a cast card loads that actor's filmography, listed under the catalogue's own
        // titles.
        cast.click("Robert Downey")
        val films = a.findViewById<RecyclerView>(R.id.rv_filmography)
        assertEquals("Filmografia de Robert Downey Jr.", tv(R.id.tv_filmography_title))
        assertTrue(TestSupport.waitUntil { films.childCount == 3 })
        assertEquals(listOf("Vingadores Ultimato (2019) [DUB]", "Homem de Ferro (2008) [LEG]", "Capitão América Guerra Civil (2016)"), films.rows())

        val fav = a.findViewById<TextView>(R.id.btn_favorite)
        fav.performClick()
        assertEquals("★  FAVORITO", fav.text.toString())
        // A second click unfavourites and restores the outline label.
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast())
        assertTrue(FavoritesManager(a).isFavorite(5001))
        fav.performClick()
        assertEquals("☆  FAVORITAR", fav.text.toString())

        a.findViewById<View>(R.id.btn_play).performClick()
        val i = started()
        assertEquals(VodPlayerActivity::class.java.name, i.component!!.className)
        // The play URL is built from the user, the password, the stream id and the mp4 extension.
        assertTrue(i.getStringExtra("vod_url")!!.endsWith("/movie/demo/demo123/5001.mp4"))
        assertEquals("Vingadores Ultimato (2019) [DUB]", i.getStringExtra("vod_title"))
        assertEquals(10860, i.getIntExtra("vod_duration", 0))
        assertEquals("5001", i.getStringExtra("movie_id"))

        // A provider plot without the word "Sinopse" is shown too.
        VodDetailsActivity::class.java.getDeclaredMethod("populateDetails", VodInfo::class.java).apply { isAccessible = true }
            .invoke(a, VodInfo(VodInfoData(name = "Filme Sem Capa", plot = "Um plano simples dá errado.")))
        assertEquals("Um plano simples dá errado.", tv(R.id.tv_synopsis))
    }
}
