/*
 * Tests the video player with its ExoPlayer swapped for a proxy fake. The fake holds position,
 * duration, play state, speed, tracks and the loaded URL, so tests can set these directly. The
 * open helper builds the activity and extracts the activity's own Player.Listener from the real
 * player. It then releases the real player, installs the fake and sends STATE_READY. Tests then
 * feed playback states and track changes through that listener, press remote keys with the focus
 * kept in step, and advance the main looper to run timed work. The missing-stream test instead
 * uses the real player against a stub URL that has no file.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.R
import com.studio.gpcpro.TestSupport
import com.studio.gpcpro.iptv.ui.vod.adapter.VodSpeedAdapter
import com.studio.gpcpro.iptv.ui.vod.model.VodEpisode
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class VodPlayerActivityTest {
    /** Stands in for the decoder-less ExoPlayer: holds position, duration, play state, speed and media. */
    class Fake(var dur: Long = C.TIME_UNSET, var pos: Long = 0) {
        var playing = false; var speed = 1f; var url = ""; var tracks = Tracks.EMPTY
        /**
         * Only the methods the activity's tested paths use are modelled. Any other method returns
         * false or 0 for boolean, long and int results, and null otherwise.
         */
        val player = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, a ->
            when (m.name) {
                "getDuration" -> dur; "getCurrentPosition", "getBufferedPosition" -> pos; "isPlaying" -> playing
                "getCurrentTracks" -> tracks; "play" -> { playing = true; null }; "pause" -> { playing = false; null }
                "seekTo" -> { if (a.size == 1) pos = a[0] as Long; null }
                "setMediaItem" -> { url = (a[0] as MediaItem).localConfiguration!!.uri.toString(); pos = 0; null }
                "setPlaybackParameters" -> { speed = (a[0] as PlaybackParameters).speed; null }
                else -> mapOf(java.lang.Boolean.TYPE to false, java.lang.Long.TYPE to 0L, Integer.TYPE to 0)[m.returnType]
            }
        } as ExoPlayer
    }

    /**
     * Stream 9999 is absent from the stubs, so this URL can never play.
     */
    private lateinit var missing: String
    private lateinit var a: VodPlayerActivity
    /**
     * The activity's own listener, used to deliver playback states and track changes that the fake
     * never raises by itself.
     */
    private lateinit var events: Player.Listener

    @Before fun setUp() { missing = TestSupport.stubs().iptvUrl() + "/movie/demo/demo123/9999.mp4" }

    /**
     * Walks up the superclasses to the first one that declares the field, so inherited private
     * fields are found too.
     */
    private fun field(o: Any, name: String) = generateSequence<Class<*>>(o.javaClass) { it.superclass }
        .first { c -> c.declaredFields.any { it.name == name } }.getDeclaredField(name).apply { isAccessible = true }

    /** Opens the player and hands it [fake] in place of its ExoPlayer, keeping the activity's own listener. */
    private fun open(i: Intent, fake: Fake) = Robolectric.buildActivity(VodPlayerActivity::class.java, i).setup().also {
        a = it.get()
        val real = field(a, "exoPlayer").get(a) as ExoPlayer
        // Follows the real player's listener set down to each registered listener. It keeps the
        // first one whose class name starts with the activity's name, which also matches an inner
        // or anonymous class.
        val set = field(real, "listeners").get(real)
        events = (field(set, "listeners").get(set) as Iterable<*>).map { h -> field(h!!, "listener").get(h) }
            .first { it.javaClass.name.startsWith(VodPlayerActivity::class.java.name) } as Player.Listener
        // Releasing the real player stops its own loading, so only the fake answers from here on.
        real.release()
        field(a, "exoPlayer").set(a, fake.player)
        // The activity reacts as if media had loaded, which is where resume-from-progress runs.
        events.onPlaybackStateChanged(Player.STATE_READY)
    }
    private fun tv(id: Int) = v<TextView>(id).text.toString()

    /** A key from the remote; Robolectric's Activity.getCurrentFocus is kept in step with the real focus. */
    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
        // Robolectric's getCurrentFocus does not track focus by itself, so it is synced before
        // every key.
        shadowOf(a).setCurrentFocus(a.window.decorView.findFocus())
        // A repeat count above 0 marks a held key. Idling runs any work the key posted.
        a.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat)); ShadowLooper.idleMainLooper()
    }
    /**
     * Compares drawable constant states, because a freshly loaded drawable is a new object.
     */
    private fun icon(res: Int) = v<ImageView>(R.id.btn_play).drawable.constantState == a.getDrawable(res)!!.constantState
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun <T : View> v(id: Int) = a.findViewById<T>(id)
    /**
     * movie_id 5001 is also the key that film progress is saved under.
     */
    private fun movie() = Intent(TestSupport.context, VodPlayerActivity::class.java)
        .putExtra("vod_url", missing).putExtra("vod_title", "Filme").putExtra("movie_id", "5001")

    @Test fun playPauseSeekLongPressAndMenuTabs() {
        fun group(mime: String, vararg f: Pair<String, String?>) = Tracks.Group(
            TrackGroup(*f.map { Format.Builder().setSampleMimeType(mime).setLanguage(it.first).setLabel(it.second).build() }.toTypedArray()),
            false, IntArray(f.size) { C.FORMAT_HANDLED }, BooleanArray(f.size) { it == 1 })
        val f = Fake()
        open(movie(), f)
        // The fake is playing, so the first click pauses and shows the play icon.
        f.playing = true
        v<View>(R.id.btn_play).performClick()
        assertEquals(false, f.playing)
        assertTrue(icon(R.drawable.ic_player_play))
        v<View>(R.id.btn_play).performClick()
        assertTrue(icon(R.drawable.ic_player_pause))
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // The media key toggles play back off without revealing the seek bar.
        assertEquals(false to View.GONE, f.playing to v<View>(R.id.seekbar_layout).visibility)

        // Centre while the controls are hidden only shows them.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, v<View>(R.id.seekbar_layout).visibility)
        key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(R.id.seek_bar, a.window.decorView.findFocus()?.id)
        // Centre on the focused seek bar starts seeking, and one right press moves 10 s, from 0 to
        // 10,000.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(10_000L, f.pos)
        // A held right keeps seeking as time passes: after 600 ms the position has reached 25,000.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, repeat = 1)
        idle(600)
        assertEquals(25_000L, f.pos)
        // Releasing the key stops the held seek, so 500 ms later the position is unchanged.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)
        idle(500)
        assertEquals(25_000L, f.pos)
        f.dur = 30_000
        // Fast forward from 25,000 is clamped to the 30,000 duration.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals(30_000L, f.pos)
        // Four rewinds from 30,000 end at 0 and never go below it.
        repeat(4) { key(KeyEvent.KEYCODE_MEDIA_REWIND) }
        assertEquals(0L, f.pos)

        f.tracks = Tracks(listOf(group("audio/mp4a-latm", "en" to null, "pt-BR" to null), group("text/vtt", "spa" to null, "pt" to "Forçada")))
        // The fake does not notify listeners, so the track change is delivered by hand.
        events.onTracksChanged(f.tracks)
        key(KeyEvent.KEYCODE_MENU)
        assertEquals(View.VISIBLE, v<View>(R.id.function_layout).visibility)
        val (tabs, content) = listOf(R.id.rv_menu_tabs, R.id.rv_content).map { v<RecyclerView>(it) }
        // Lets 400 ms of looper time pass so the menu lists are filled before they are read.
        idle(400)
        assertEquals(listOf("Áudio", "Legendas", "Velocidade"), tabs.rows())
        // Language codes are shown by name: "en" becomes English and "pt-BR" becomes Português.
        assertEquals(listOf("English", "Português"), content.rows())
        content.click("English")
        assertEquals("Áudio: English", ShadowToast.getTextOfLatestToast())
        tabs.click("Legendas"); idle(100)
        // An off entry comes first. A track's label, "Forçada", is shown instead of its language
        // name.
        assertEquals(listOf("Desligadas", "Español", "Forçada"), content.rows())
        content.click("Español")
        assertEquals("Legenda: Español", ShadowToast.getTextOfLatestToast())
        content.click("Desligadas")
        assertEquals("Legendas desligadas", ShadowToast.getTextOfLatestToast())
        tabs.click("Velocidade"); idle(100)
        assertTrue(content.adapter is VodSpeedAdapter)
        assertEquals(listOf("0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x", "3.0x"), content.rows())
        content.click("1.5x")
        // Choosing a speed sets the player's playback parameters.
        assertEquals(1.5f, f.speed)
        assertEquals("Velocidade: 1.5x", ShadowToast.getTextOfLatestToast())
        key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, v<View>(R.id.function_layout).visibility)
    }

    @Test fun seriesMenuSeasonsEpisodesNextEpisodeAndResumePerEpisode() {
        // The URL swaps 9999 for "9" followed by the season and episode, so S1E2 uses 912.
        fun ep(s: Int, e: Int, t: String) = VodEpisode("7001_s${s}e$e", s, e, t, missing.replace("9999", "9$s$e"))
        val list = listOf(ep(1, 1, "Segredos"), ep(1, 2, "Mentiras"), ep(1, 3, "Passado"), ep(2, 1, "Começos"))
        val f = Fake(dur = 600_000)
        open(Intent(TestSupport.context, VodPlayerActivity::class.java).putExtra("episodes_json", JSONArray(list.map { it.toJson() }).toString())
            .putExtra("seasons_json", "[1,2]").putExtra("series_id", "7001").putExtra("current_episode_index", 0), f)
        assertEquals("S1E1 - Segredos", tv(R.id.tv_title))
        f.pos = 120_000
        // Ending S1E1 at 120,000 saves that position under "7001_s1_e1" and loads the next episode
        // in the list.
        events.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(list[1].streamUrl to "S1E2 - Mentiras", f.url to tv(R.id.tv_title))
        assertEquals(120_000L, a.getSharedPreferences("vod_progress", Context.MODE_PRIVATE).getLong("7001_s1_e1", 0))
        f.pos = 580_000
        // At 580,000 of 600,000, with 20 s left, a 1 s tick shows the next-episode card.
        idle(1000)
        assertEquals(View.VISIBLE, v<View>(R.id.next_episode_container).visibility)
        v<View>(R.id.next_episode_container).performClick()
        assertEquals(list[2].streamUrl, f.url)
        // Ending S1E3, the last of season 1, does not move on into season 2, and its card stays
        // hidden near the end.
        events.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(list[2].streamUrl, f.url)
        f.pos = 580_000
        idle(1000)
        assertEquals(View.GONE, v<View>(R.id.next_episode_container).visibility)

        key(KeyEvent.KEYCODE_MENU); idle(400)
        val (tabs, seasons, content) = listOf(R.id.rv_menu_tabs, R.id.rv_seasons, R.id.rv_content).map { v<RecyclerView>(it) }
        // A series adds an episodes tab before the track and speed tabs.
        assertEquals(listOf("Episódios", "Áudio", "Legendas", "Velocidade"), tabs.rows())
        assertEquals(listOf("Temporada 1", "Temporada 2"), seasons.rows())
        // Episodes are listed for the current season, without the season prefix.
        assertEquals(listOf("E1 - Segredos", "E2 - Mentiras", "E3 - Passado"), content.rows())
        seasons.click("Temporada 2"); idle(100)
        assertEquals(listOf("E1 - Começos"), content.rows())
        content.click("Começos")
        assertEquals(list[3].streamUrl to "S2E1 - Começos", f.url to tv(R.id.tv_title))
        // Picking an episode closes the menu.
        assertEquals(View.GONE, v<View>(R.id.function_layout).visibility)

        key(KeyEvent.KEYCODE_MENU); idle(400)
        seasons.click("Temporada 1"); idle(100)
        content.click("Segredos")
        // Loading S1E1 again resumes at its saved 120,000, shown as 02:00.
        events.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(120_000L, f.pos)
        assertEquals("Continuando de 02:00", ShadowToast.getTextOfLatestToast())
    }

    @Test fun movieProgressIsSavedOnPauseAndResumedBelow95Percent() {
        val prefs = TestSupport.context.getSharedPreferences("vod_progress", Context.MODE_PRIVATE)
        // Pausing the activity saves the position under the movie id.
        open(movie(), Fake(dur = 600_000, pos = 125_000)).pause()
        assertEquals(125_000L, prefs.getLong("5001", 0))
        val g = Fake(dur = 600_000)
        val c = open(movie(), g)
        // The next open resumes at 125,000, which is 2 min 5 s, shown as 02:05.
        assertEquals(125_000L, g.pos)
        assertEquals("Continuando de 02:05", ShadowToast.getTextOfLatestToast())
        // A pause at 4 s does not overwrite the saved 125,000.
        g.pos = 4_000
        c.pause()
        assertEquals(125_000L, prefs.getLong("5001", 0))
        // 570,000 of 600,000 is exactly 95%, so playback starts from 0 instead of resuming.
        prefs.edit().putLong("5001", 570_000).commit()
        val h = Fake(dur = 600_000)
        open(movie(), h)
        assertEquals(0L, h.pos)
    }

    @Test fun missingStreamShowsErrorAndRetryLoadsAgain() {
        // Uses the real player, whose load of the missing URL fails. The error view can take up to
        // 20 s to appear.
        a = Robolectric.buildActivity(VodPlayerActivity::class.java, movie()).setup().get()
        val err = v<View>(R.id.error_container)
        assertTrue(TestSupport.waitUntil(20_000) { err.visibility == View.VISIBLE })
        assertEquals("Conteúdo indisponível no servidor. O arquivo pode ter sido removido.", tv(R.id.error_message))
        // Retry hides the error and shows the loading view at once, and then the load fails again.
        v<View>(R.id.btn_retry).performClick()
        assertEquals(View.GONE, err.visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.loading_container).visibility)
        assertEquals("Carregando...", tv(R.id.loading_text))
        assertTrue(TestSupport.waitUntil(20_000) { err.visibility == View.VISIBLE })

        // Without a vod_url the activity finishes immediately and shows a toast.
        val none = Robolectric.buildActivity(VodPlayerActivity::class.java, Intent(TestSupport.context, VodPlayerActivity::class.java)).setup().get()
        assertTrue(none.isFinishing)
        assertEquals("URL do vídeo não encontrada", ShadowToast.getTextOfLatestToast())
    }
}
