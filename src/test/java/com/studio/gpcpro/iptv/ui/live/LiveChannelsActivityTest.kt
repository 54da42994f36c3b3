/*
 * Tests the live-TV list and player on a 1280x720 landscape screen against stub data of five
 * channels. It covers categories, search, favourites and history, the guide of the focused
 * channel, and the adult PIN. It also covers the handoff of the preview player to
 * LivePlayerActivity and back. That handoff goes through companion fields of LiveChannelsActivity
 * (bgTransferPlayer, bgTransferStreamId, bgResumeUrl and sTransferToPlayerPending). They outlive
 * any one activity, so setUp resets them before each test.
 */
package com.studio.gpcpro.iptv.ui.live

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class LiveChannelsActivityTest {
    private val all = listOf("Canal Notícias 24h", "Rede Informação HD", "Esporte Total", "Arena Sports 2", "Canal Adulto Privé")
    /**
     * The current epoch hour predicts which stub guide titles are on air. Tests accept both this
     * hour and the one before, so a run that crosses an hour boundary still matches.
     */
    private val hour get() = System.currentTimeMillis() / 3_600_000L

    @Before fun setUp() {
        LiveChannelsActivity.sTransferToPlayerPending = false
        LiveChannelsActivity.bgResumeUrl = null
        LiveChannelsActivity.bgTransferPlayer = null
        LiveChannelsActivity.bgTransferStreamId = 0
        TestSupport.signIn()
    }

    /**
     * Waits until all six categories and at least one channel row are laid out before returning
     * the controller.
     */
    private fun launch(): ActivityController<LiveChannelsActivity> =
        Robolectric.buildActivity(LiveChannelsActivity::class.java).setup().also { c ->
            assertTrue(TestSupport.waitUntil { c.get().rv(R.id.rvCategories).childCount == 6 && c.get().rv(R.id.rvChannels).childCount > 0 })
        }

    private fun LiveChannelsActivity.rv(id: Int) = findViewById<RecyclerView>(id)
    /**
     * Reads only the attached child views, so it sees what is on screen rather than the adapter's
     * data.
     */
    private fun LiveChannelsActivity.rows(id: Int = R.id.rvChannels) = rv(id).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LiveChannelsActivity.names() = rows().map { it.text(R.id.tvChannelName) }
    private fun LiveChannelsActivity.category(name: String) = rows(R.id.rvCategories).first { it.text(R.id.tvCategoryName) == name }.performClick()
    private fun LiveChannelsActivity.channel(name: String) = rows().first { it.text(R.id.tvChannelName) == name }
    /**
     * Waits first, then asserts, so a failure reports the list actually shown.
     */
    private fun LiveChannelsActivity.shows(list: List<String>) { TestSupport.waitUntil { names() == list }; assertEquals(list, names()) }

    @Test fun categoriesAndTheirChannels() {
        val a = launch().get()
        assertEquals(listOf("⭐ Favoritos", "🕘 Histórico", "CANAIS", "Notícias", "Esportes", "Adultos +18"),
            a.rows(R.id.rvCategories).map { it.text(R.id.tvCategoryName) })
        a.shows(all)
        a.category("Esportes")
        a.shows(listOf("Esporte Total", "Arena Sports 2"))
        a.category("CANAIS")
        a.shows(all)
    }

    /**
     * Search is case-insensitive ("CANAL" finds "Canal") and applies only inside the current
     * category. So "esporte" under Notícias shows nothing, and switching category clears the
     * search field.
     */
    @Test fun searchNarrowsTheCurrentCategory() {
        val a = launch().get()
        val search = a.findViewById<EditText>(R.id.etSearch)
        search.setText("CANAL")
        a.shows(listOf("Canal Notícias 24h", "Canal Adulto Privé"))
        search.setText("")
        a.shows(all)
        a.category("Notícias")
        a.shows(listOf("Canal Notícias 24h", "Rede Informação HD"))
        search.setText("rede")
        a.shows(listOf("Rede Informação HD"))
        search.setText("esporte")
        a.shows(emptyList())
        a.category("Esportes")
        a.shows(listOf("Esporte Total", "Arena Sports 2"))
        assertEquals("", search.text.toString())
    }

    /**
     * An empty favourites category shows a toast. The idle of 200 ms lets the star clicks and the
     * long press settle before the stars are read. In the end Esporte Total shows ★ and an
     * untouched channel shows ☆.
     */
    @Test fun favouritesAndHistory() {
        val a = launch().get()
        a.category("⭐ Favoritos")
        a.shows(emptyList())
        assertEquals("Nenhum canal favorito", ShadowToast.getTextOfLatestToast())
        a.category("CANAIS")
        a.shows(all)
        a.channel("Esporte Total").findViewById<View>(R.id.tvFavorite).performClick()
        assertEquals("Canal adicionado aos favoritos", ShadowToast.getTextOfLatestToast())
        a.channel("Esporte Total").findViewById<View>(R.id.tvFavorite).performClick()
        a.channel("Canal Notícias 24h").performLongClick()
        TestSupport.waitUntil(200) { false }
        assertEquals("★", a.channel("Esporte Total").text(R.id.tvFavorite))
        assertEquals("☆", a.channel("Rede Informação HD").text(R.id.tvFavorite))
        // Clicking a channel records it in history; Arena Sports 2 is opened before Canal Notícias
        // 24h.
        a.channel("Arena Sports 2").performClick()
        a.channel("Canal Notícias 24h").performClick()
        // Favourites list the long-pressed Canal Notícias 24h first, then Esporte Total.
        // Un-starring from inside the category removes the row at once.
        a.category("⭐ Favoritos")
        a.shows(listOf("Canal Notícias 24h", "Esporte Total"))
        a.channel("Esporte Total").findViewById<View>(R.id.tvFavorite).performClick()
        assertEquals("Canal removido dos favoritos", ShadowToast.getTextOfLatestToast())
        a.shows(listOf("Canal Notícias 24h"))
        a.category("🕘 Histórico")
        // History lists the most recently opened channel first.
        a.shows(listOf("Canal Notícias 24h", "Arena Sports 2"))
    }

    /**
     * Focusing a channel fills the guide with five rows, from the previous hour to three hours
     * ahead. Titles rotate by hour mod 4, so with hour mod 4 = 2 the rows read titles[1], [2],
     * [3], [0], [1]. Only row 1, the current hour, shows the live badge.
     */
    @Test fun guideOfTheFocusedChannel() {
        val a = launch().get()
        a.channel("Esporte Total").requestFocus()
        assertTrue(TestSupport.waitUntil { a.rv(R.id.rvEpg).childCount == 5 })
        assertEquals("Esporte Total", a.findViewById<TextView>(R.id.tvEpgChannelName).text.toString())
        val titles = listOf("Futebol Ao Vivo", "Mesa Redonda", "Gols da Rodada", "Vôlei Brasil")
        val rows = a.rows(R.id.rvEpg)
        val shown = rows.map { it.text(R.id.tvEpgTitle) }
        assertTrue(listOf(hour, hour - 1).any { h -> (h - 1..h + 3).map { titles[(it % 4).toInt()] } == shown })
        assertEquals(listOf(1), rows.indices.filter { rows[it].findViewById<View>(R.id.tvBadgeLive).visibility == View.VISIBLE })
        assertTrue(rows.all { it.text(R.id.tvEpgTime).matches(Regex("\\d\\d:\\d\\d - \\d\\d:\\d\\d")) })
    }

    /**
     * "1234" is refused with a toast and the full list stays. "0000" is accepted and opens the
     * adult category.
     */
    @Test fun adultCategoryAsksForThePin() {
        val a = launch().get()
        for (pin in listOf("1234", "0000")) {
            a.category("Adultos +18")
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(d.isShowing)
            (shadowOf(d).view as EditText).setText(pin)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestSupport.waitUntil(300) { false }
            if (pin == "1234") {
                assertEquals("PIN incorreto", ShadowToast.getTextOfLatestToast())
                a.shows(all)
            }
        }
        a.shows(listOf("Canal Adulto Privé"))
        a.channel("Canal Adulto Privé").performClick()
        // A fresh launch opens on the full list again, not on the unlocked adult category.
        launch().get().shows(all)
    }

    /**
     * The first click, from a list with no preview yet, starts the player without
     * from_channel_list. The relaunched list opens on the Esportes channels, and its preview
     * player is then handed over through bgTransferPlayer with sTransferToPlayerPending set. The
     * player activity takes it and clears the field. On leaving through the channel-list button,
     * the player hands it back together with the stream id and URL. Resuming the list reattaches
     * the same player and clears all handoff fields.
     */
    @Test fun playerTakesThePreviewAndHandsItBack() {
        launch().get().channel("Esporte Total").performClick()
        val first = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertFalse(first.getBooleanExtra("from_channel_list", false))
        val list = launch()
        val a = list.get()
        assertTrue(TestSupport.waitUntil { a.names() == listOf("Esporte Total", "Arena Sports 2") })
        val preview = a.findViewById<PlayerView>(R.id.playerViewBg).player
        assertNotNull(preview)
        a.channel("Esporte Total").performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LivePlayerActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("from_channel_list", false))
        assertEquals(201, intent.getIntExtra(LiveChannelsActivity.EXTRA_STREAM_ID, 0))
        assertSame(preview, LiveChannelsActivity.bgTransferPlayer)
        assertTrue(LiveChannelsActivity.sTransferToPlayerPending)
        // The list is paused before the player is created, in the order of a real transition
        // between activities.
        list.pause()
        val player = Robolectric.buildActivity(LivePlayerActivity::class.java, intent).setup()
        assertNull(LiveChannelsActivity.bgTransferPlayer)
        assertSame(preview, player.get().findViewById<PlayerView>(R.id.playerView).player)
        player.get().findViewById<View>(R.id.btnChannelList).performClick()
        assertTrue(player.get().isFinishing)
        player.pause()
        assertSame(preview, LiveChannelsActivity.bgTransferPlayer)
        assertEquals(201, LiveChannelsActivity.bgTransferStreamId)
        assertEquals(intent.getStringExtra(LiveChannelsActivity.EXTRA_STREAM_URL), LiveChannelsActivity.bgResumeUrl)
        assertFalse(LiveChannelsActivity.sTransferToPlayerPending)
        list.resume()
        player.stop().destroy()
        assertSame(preview, a.findViewById<PlayerView>(R.id.playerViewBg).player)
        assertNull(LiveChannelsActivity.bgTransferPlayer)
        assertNull(LiveChannelsActivity.bgResumeUrl)
        assertEquals(0, LiveChannelsActivity.bgTransferStreamId)
    }

    /**
     * Starts the player directly with channel extras, so no preview is handed over. The programme
     * title rotates through five titles by hour mod 5. Four aspect-button presses produce three
     * distinct modes and then the first one again; each toast is checked against the view's resize
     * mode. After close and destroy the view has no player and no handoff field is set.
     */
    @Test fun playerAloneShowsProgrammeCyclesAspectAndCloses() {
        val url = TestSupport.stubs().iptvUrl() + "/live/demo/demo123/101.ts"
        val intent = Intent(TestSupport.context, LivePlayerActivity::class.java)
            .putExtra(LiveChannelsActivity.EXTRA_STREAM_ID, 101).putExtra(LiveChannelsActivity.EXTRA_STREAM_NUM, "1")
            .putExtra(LiveChannelsActivity.EXTRA_STREAM_NAME, "Canal Notícias 24h").putExtra(LiveChannelsActivity.EXTRA_STREAM_URL, url)
        val c = Robolectric.buildActivity(LivePlayerActivity::class.java, intent).setup()
        val p = c.get()
        val titles = listOf("Jornal da Manhã", "Economia Hoje", "Giro de Notícias", "Entrevista da Tarde", "Jornal da Noite")
        assertEquals("1 - Canal Notícias 24h", p.findViewById<TextView>(R.id.tvChannelName).text.toString())
        val title = p.findViewById<TextView>(R.id.tvProgramTitle)
        assertTrue(TestSupport.waitUntil { listOf(hour, hour - 1).any { title.text.toString() == titles[(it % 5).toInt()] } })
        val view = p.findViewById<PlayerView>(R.id.playerView)
        val modes = mapOf("Ajuste: Original" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
            "Ajuste: Esticar" to AspectRatioFrameLayout.RESIZE_MODE_FILL, "Ajuste: Preencher tela" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
        val seen = (1..4).map {
            p.findViewById<View>(R.id.btnAspectRatio).performClick()
            ShadowToast.getTextOfLatestToast().also { assertEquals(modes[it], view.resizeMode) }
        }
        assertEquals(modes.keys, seen.take(3).toSet())
        assertEquals(seen[0], seen[3])
        val own = view.player
        assertNotNull(own)
        p.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(p.isFinishing)
        c.pause().stop().destroy()
        assertNull(view.player)
        assertNull(LiveChannelsActivity.bgTransferPlayer)
        assertNull(LiveChannelsActivity.bgResumeUrl)
    }
}
