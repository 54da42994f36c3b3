/*
 * Checks that FavoritesManager and ParentalManager keep their data when a new instance is built on
 * the same context. Favourites are kept apart per kind (live, movie, series), and toggling reports
 * whether the id is now a favourite. Watched history is newest first and has no duplicates. The
 * parental PIN and the adult category check are checked against fixed values and the stub's
 * categories.
 */
package com.studio.gpcpro.iptv.data

import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.TestSupport.context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    @Test fun favouritesKeepOrderPerKind() {
        val f = FavoritesManager(context)
        assertTrue(f.toggleLiveFavorite(201))
        assertTrue(f.toggleLiveFavorite(101))
        assertTrue(f.toggleLiveFavorite(102))
        // Toggling an existing id removes it and returns false. The remaining ids keep the order
        // they were added in.
        assertFalse(f.toggleLiveFavorite(101))
        assertTrue(f.toggleFavorite(5001))
        assertTrue(f.toggleSeriesFavorite(7001))
        val again = FavoritesManager(context)
        assertEquals(listOf(201, 102), again.getFavoriteLiveIds())
        assertFalse(again.isLiveFavorite(101) || again.isFavorite(201) || again.isSeriesFavorite(5001) || again.isLiveFavorite(7001))
        assertTrue(again.isFavorite(5001) && again.isSeriesFavorite(7001))
    }

    @Test fun watchedHistoryNewestFirstDedupedAndLimited() {
        val f = FavoritesManager(context)
        // The repeated 102 moves to the front, and the null entry is ignored.
        listOf(101, 102, 201, 102, null).forEach(f::addWatchedLiveChannel)
        assertEquals(listOf(102, 201, 101), f.getWatchedLiveIds())
        (1..60).forEach { f.addWatchedLiveChannel(it) }
        val h = FavoritesManager(context).getWatchedLiveIds()
        // Sixty more ids leave only the newest fifty, 60 down to 11, and push the earlier channels
        // out.
        assertEquals((60 downTo 11).toList(), h)
    }

    @Test fun parentalPinAndAdultCategories() {
        val p = ParentalManager(context)
        // A new manager starts with the PIN enabled and set to "0000"; an empty PIN is rejected.
        assertTrue(p.isPinEnabled())
        assertTrue(p.verifyPin("0000"))
        assertFalse(p.verifyPin("") || p.verifyPin("1234"))
        p.setPin("1234")
        val again = ParentalManager(context)
        assertTrue(again.verifyPin("1234"))
        assertFalse(again.verifyPin("0000"))
        val cats = runBlocking { IptvRepository(TestSupport.signIn()).getLiveCategories() }
        assertEquals(listOf("Adultos +18"), cats.map { it.categoryName }.filter(p::isAdultCategory))
        assertTrue(listOf("XXX Filmes", "ADULT", "Canais 18+").all(p::isAdultCategory))
        assertFalse(p.isAdultCategory(null) || p.isAdultCategory("Infantil"))
    }
}
