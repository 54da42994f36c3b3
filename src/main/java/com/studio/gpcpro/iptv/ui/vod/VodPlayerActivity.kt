/*
 * Plays one movie or series episode full screen with a Media3 ExoPlayer and drives it from a TV
 * remote or a touch screen. onCreate reads the intent, including an optional JSON list of episodes
 * and seasons whose chosen entry replaces the intent's URL and title, then builds the views, menu
 * adapters and player before starting playback. Player callbacks drive the loading and error
 * overlays, start a one-second progress tick and a ten-second save of the position into
 * SharedPreferences, restore a saved position once per item, refresh the track lists and move to
 * the next episode of the same season at the end. Two UI layers share state: the bottom control
 * chrome (isControlsVisible), which has a duration seek mode where the seek bar owns left and
 * right, and the function menu (isFunctionLayoutVisible). Keys pass through dispatchKeyEvent first
 * and reach onKeyDown/onKeyUp only when it lets them through. All timers run on one main-looper
 * Handler, which onDestroy clears before it releases the player.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.vod.adapter.VodAudioAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.VodEpisodeAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.VodMenuAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.VodSeasonAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.VodSpeedAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.VodSubtitleAdapter
import com.studio.gpcpro.iptv.ui.vod.model.AudioTrack
import com.studio.gpcpro.iptv.ui.vod.model.SubtitleTrack
import com.studio.gpcpro.iptv.ui.vod.model.VodEpisode
import com.studio.gpcpro.iptv.util.TvEditTextHelper
import com.studio.gpcpro.iptv.utils.ScreenKeepAliveManager

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONArray

/**
 * Player de VOD (Filmes e Séries)
 */
class VodPlayerActivity : AppCompatActivity() {

    /**
     * Intent extra keys for callers. The movie and series ids, the series name and the season and
     * episode numbers are read in onCreate under literal keys, not under these constants. All
     * timing constants are in milliseconds.
     */
    companion object {
        const val EXTRA_VOD_URL = "vod_url"
        const val EXTRA_VOD_TITLE = "vod_title"
        const val EXTRA_VOD_POSTER = "vod_poster"
        const val EXTRA_VOD_BACKDROP = "vod_backdrop"
        const val EXTRA_VOD_DURATION = "vod_duration"
        /**
         * EXTRA_EPISODES holds a JSON string that VodEpisode.fromJsonString parses. EXTRA_SEASONS
         * holds a JSON array of season numbers as ints.
         */
        const val EXTRA_EPISODES = "episodes_json"
        const val EXTRA_SEASONS = "seasons_json"

        const val EXTRA_CURRENT_EPISODE_INDEX = "current_episode_index"

        /**
         * The control chrome hides itself after this long without interaction.
         * resetControlsTimeout restarts the count.
         */
        private const val CONTROLS_TIMEOUT = 5000L
        private const val PROGRESS_SAVE_INTERVAL = 10000L // Salvar progresso a cada 10s
        /**
         * One step of a single D-pad press in duration seek mode, and of the rewind and
         * fast-forward media keys.
         */
        private const val SEEK_INCREMENT = 10000L // 10 segundos
        /**
         * Preferences file that maps each getProgressKey() key to a saved position in
         * milliseconds.
         */
        private const val PREFS_NAME = "vod_progress"
        /**
         * The MENU_* values are menu types, not positions in the tab row. Without episodes the row
         * starts at Audio, so row position 0 means MENU_AUDIO. onMenuTabSelected and
         * menuTabPosition convert between the two.
         */
        private const val MENU_EPISODE = 0
        private const val MENU_AUDIO = 1
        private const val MENU_SUBTITLES = 2
        private const val MENU_SPEED = 3  // Velocidade da reprodução
    }

    // === Views - Player ===
    private lateinit var playerView: PlayerView
    /**
     * showFunctionLayout hides this chrome, and showControls returns early while the menu is open,
     * so these methods never show the chrome and the menu together.
     */
    private lateinit var seekbarLayout: RelativeLayout
    private lateinit var functionLayout: RelativeLayout
    private lateinit var topBar: LinearLayout

    // Top Bar
    private lateinit var tvTitle: TextView

    // Seekbar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvDuration: TextView
    /**
     * Shows the target time only while the seek bar is dragged by touch. Every other path that
     * updates the bar keeps it hidden.
     */
    private lateinit var tvSeekPreview: TextView
    /**
     * Both seek bars are written as per-mille of the duration: progress = position * 1000 /
     * duration in updateProgress.
     */
    private lateinit var seekBar: SeekBar
    private lateinit var btnPlay: ImageView
    private lateinit var btnBack: ImageView
    private lateinit var btnShowMenu: ImageView

    // Loading/Error
    private lateinit var loadingContainer: FrameLayout
    private lateinit var loadingText: TextView
    private lateinit var errorContainer: LinearLayout
    private lateinit var errorMessage: TextView
    private lateinit var btnRetry: Button

    // Próximo episódio
    private lateinit var nextEpisodeContainer: LinearLayout

    // Menus
    private lateinit var rvSeasons: RecyclerView
    private lateinit var rvContent: RecyclerView
    private lateinit var rvMenuTabs: RecyclerView
    /**
     * Mirrors the main bar's progress inside the menu. setupListeners disables it, so it only
     * displays.
     */
    private lateinit var seekbarFunction: SeekBar

    // === Player ===
    private var exoPlayer: ExoPlayer? = null
    /**
     * The player and the track pickers share this selector. selectAudioTrack and
     * selectSubtitleTrack push overrides onto it. exoPlayer is null before setupPlayer and after
     * onDestroy, and every use goes through ?. so later calls do nothing.
     */
    private var trackSelector: DefaultTrackSelector? = null

    // === VOD Data ===
    private var vodTitle: String? = null
    /**
     * Describes the item now playing. playEpisode overwrites the URL, title, season and episode
     * number each time it switches episode.
     */
    private var vodUrl: String? = null
    private var vodPosterUrl: String? = null
    private var movieId: String? = null
    private var seriesId: String? = null
    private var seriesName: String? = null
    /**
     * seasonNumber is the season of the playing item and feeds the progress key and the
     * same-season autoplay check. currentSeasonNumber is the season shown in the menu, and
     * onSeasonSelected changes it without touching playback.
     */
    private var seasonNumber: Int = 0
    private var episodeNumber: Int = 0
    /**
     * Set once in onCreate. It chooses the shape of the progress key in getProgressKey.
     */
    private var isMovie: Boolean = true

    // === Episódios ===
    private val episodes = mutableListOf<VodEpisode>()
    /**
     * Season numbers from EXTRA_SEASONS. When the list is empty the season row stays hidden.
     */
    private val seasons = mutableListOf<Int>()
    /**
     * Indexes the full cross-season episode list. The episode adapter only holds one season, so
     * its positions differ from this index.
     */
    private var currentEpisodeIndex: Int = 0
    private var currentSeasonNumber: Int = 1

    // === Adapters ===
    private var episodeAdapter: VodEpisodeAdapter? = null
    private var seasonAdapter: VodSeasonAdapter? = null
    private var menuAdapter: VodMenuAdapter? = null
    private var audioAdapter: VodAudioAdapter? = null
    private var subtitleAdapter: VodSubtitleAdapter? = null
    /**
     * Holds a MENU_* type, not a tab row position.
     */
    private var currentMenuTab: Int = 0

    // === Áudio e Legendas ===
    private val audioTracks = mutableListOf<AudioTrack>()
    private val subtitleTracks = mutableListOf<SubtitleTrack>()
    private var currentAudioTrackIndex: Int = 0
    /**
     * Last chosen subtitle entry. -1 means subtitles were switched off.
     */
    private var currentSubtitleTrackIndex: Int = 0

    // === Velocidade ===
    private val availableSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f,3.0f)
    /**
     * playVideo reapplies this to every newly loaded item whenever it is not 1.0, so a chosen
     * speed carries over to later episodes.
     */
    private var currentSpeed: Float = 1.0f  // Velocidade normal
    private var speedAdapter: VodSpeedAdapter? = null

    // === Layout State ===
    private var isControlsVisible = false
    private var isFunctionLayoutVisible = false
    /**
     * Records whether the chrome was up when the menu opened, so hideFunctionLayout can bring it
     * back.
     */
    private var controlsVisibleBeforeSubmenu = false
    private var awaitingOkDismiss = false
    /**
     * While true, the play, volume and back buttons cannot take focus, left and right seek, and
     * updatePlayButton leaves the play icon unchanged.
     */
    private var isDurationSeekMode = false
    /**
     * +1 or -1, set by startLongPressSeek together with the starting position that each long-press
     * tick counts from.
     */
    private var longPressSeekDirection = 0
    private var longPressStartPosition = 0L
    private var isStreamMuted = false
    /**
     * Volume as a percentage (0..100) of the STREAM_MUSIC maximum. toggleStreamMute restores it
     * when unmuting.
     */
    private var volumeBeforeMute = 0

    // === SharedPreferences para progresso ===
    private lateinit var progressPrefs: SharedPreferences

    // === Handlers ===
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ensures the saved position is applied only once per loaded item. After the first STATE_READY
     * it also stops later buffering from showing the loading overlay. playEpisode and the retry
     * button reset it.
     */
    private var hasRestoredProgress = false

    /**
     * Only ever scheduled through resetControlsTimeout, which removes any pending copy first.
     */
    private val hideControlsRunnable = Runnable { hideControls() }

    /**
     * Reschedules itself every second until it is removed. STATE_READY removes it before posting
     * it again, so repeated ready states never start a second chain.
     */
    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Same self-rescheduling pattern as the progress tick, every 10 s. The first save happens 10 s
     * after the player becomes ready.
     */
    private val saveProgressRunnable = object : Runnable {
        override fun run() {
            saveCurrentProgress()
            handler.postDelayed(this, PROGRESS_SAVE_INTERVAL)
        }
    }

    // === Long Press Seek ===
    private var isLongPressing = false
    /**
     * The first tick waits this long after startLongPressSeek, so one D-pad repeat does not jump
     * at once. Later ticks use the repeat delay.
     */
    private val LONG_PRESS_INITIAL_DELAY = 400L  // delay antes de começar o seek rápido
    private val LONG_PRESS_REPEAT_DELAY = 100L   // delay entre cada "tick" do long press
    private val LONG_PRESS_SEEK_INCREMENT = 5000L // 5 segundos por tick
    private var longPressSeekMultiplier = 1        // multiplica o tempo conforme o segurar continua

    private val longPressSeekRunnable = object : Runnable {
        override fun run() {
            if (isLongPressing) {
                // The seek target is computed from longPressStartPosition, and the multiplier
                // grows by one per tick. Tick n lands 5,000·n ms from the start, which is 5 s per
                // 100 ms tick, and it is clamped to the media length when that is known.
                val increment = LONG_PRESS_SEEK_INCREMENT * longPressSeekDirection * longPressSeekMultiplier
                val newPosition = (longPressStartPosition + increment)
                    .coerceIn(0L, exoPlayer?.duration?.takeIf { it > 0 } ?: Long.MAX_VALUE)
                exoPlayer?.seekTo(newPosition)
                updateProgress()
                tvSeekPreview.text = formatTime(newPosition)
                // The preview text is updated, but the view stays hidden during a long press. The
                // bar itself moves through updateProgress.
                tvSeekPreview.visibility = View.GONE
                // Acelera: a cada tick o multiplicador aumenta
                longPressSeekMultiplier++
                handler.postDelayed(this, LONG_PRESS_REPEAT_DELAY)
            }
        }
    }

    /**
     * The order matters: the intent data must be in place before initViews writes the title, the
     * episode list can replace the URL, and a missing URL ends the activity before any view or
     * player exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen flags are set before setContentView inflates the layout.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        ScreenKeepAliveManager.activate(this)
        setContentView(R.layout.activity_vod_player)

        // Opened before anything that might save or restore progress.
        progressPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Obter dados da intent
        vodUrl = intent.getStringExtra(EXTRA_VOD_URL)
        vodTitle = intent.getStringExtra(EXTRA_VOD_TITLE)
        movieId = intent.getStringExtra("movie_id")
        seriesId = intent.getStringExtra("series_id")
        seriesName = intent.getStringExtra("series_name")
        vodPosterUrl = intent.getStringExtra(EXTRA_VOD_POSTER)
        seasonNumber = intent.getIntExtra("season_number", 0)
        episodeNumber = intent.getIntExtra("episode_number", 0)
        currentEpisodeIndex = intent.getIntExtra(EXTRA_CURRENT_EPISODE_INDEX, 0)

        // Parsear episódios
        val episodesJson = intent.getStringExtra(EXTRA_EPISODES)
        if (episodesJson != null) {
            episodes.addAll(VodEpisode.fromJsonString(episodesJson))
        }

        val seasonsJson = intent.getStringExtra(EXTRA_SEASONS)
        if (seasonsJson != null) {
            // Malformed JSON is swallowed. Season numbers added before a failing element stay in
            // the list, so the list can be partial.
            try {
                val jsonArray = JSONArray(seasonsJson)
                for (i in 0 until jsonArray.length()) {
                    seasons.add(jsonArray.getInt(i))
                }
            } catch (e: Exception) { /* ignore */ }
        }

        // Se for série com episódios, obter URL do episódio atual
        if (episodes.isNotEmpty() && currentEpisodeIndex < episodes.size) {
            // An index past the end keeps the intent's own URL and title. An index in range makes
            // the episode's stream URL and name win over EXTRA_VOD_URL.
            val currentEpisode = episodes[currentEpisodeIndex]
            vodUrl = currentEpisode.streamUrl
            vodTitle = currentEpisode.fullDisplayName
            seasonNumber = currentEpisode.seasonNumber
            episodeNumber = currentEpisode.episodeNumber
            currentSeasonNumber = currentEpisode.seasonNumber
        }

        // Verificar se é filme ou série
        isMovie = seriesId.isNullOrEmpty() && episodes.isEmpty()

        // Ends here before initViews and setupPlayer run. onDestroy then finds exoPlayer null, so
        // its save does nothing.
        if (vodUrl.isNullOrEmpty()) {
            Toast.makeText(this, "URL do v\u00eddeo n\u00e3o encontrada", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Views must exist before the adapters and listeners, and setupPlayer needs playerView.
        // The chrome is forced hidden after the theme and volume setup, whatever the layout
        // declares.
        initViews()
        setupRecyclerViews()
        setupPlayer()
        setupListeners()
        playVideo()
        AppThemeColors.applyToActivity(this)
        configureVolumeIconView()
        hideSeekbarChromeInitially()
        syncVolumeSliderFromSystem()
    }


    /**
     * Binds every lateinit view. configureVolumeIconView also runs here and again later, and each
     * call only reassigns the same properties and listener.
     */
    private fun initViews() {
        playerView = findViewById(R.id.player_view)
        seekbarLayout = findViewById(R.id.seekbar_layout)
        functionLayout = findViewById(R.id.function_layout)
        topBar = findViewById(R.id.top_bar)

        // Top Bar
        tvTitle = findViewById(R.id.tv_title)

        // Seekbar
        tvCurrentTime = findViewById(R.id.tv_current_time)
        tvDuration = findViewById(R.id.tv_duration)
        seekBar = findViewById(R.id.seek_bar)
        btnPlay = findViewById(R.id.btn_play)
        btnBack = findViewById(R.id.btn_back)
        btnShowMenu = findViewById(R.id.btn_show_menu)
        tvSeekPreview = findViewById(R.id.tv_seek_preview)

        // Loading/Error
        loadingContainer = findViewById(R.id.loading_container)
        loadingText = findViewById(R.id.loading_text)
        errorContainer = findViewById(R.id.error_container)
        errorMessage = findViewById(R.id.error_message)
        btnRetry = findViewById(R.id.btn_retry)

        // Próximo episódio
        nextEpisodeContainer = findViewById(R.id.next_episode_container)
        // Tapping the card hides it and starts the next episode of the same season through
        // playNextEpisode.
        nextEpisodeContainer.setOnClickListener {
            nextEpisodeContainer.visibility = View.GONE
            playNextEpisode()
        }

        // Menus
        rvSeasons = findViewById(R.id.rv_seasons)
        rvContent = findViewById(R.id.rv_content)
        rvMenuTabs = findViewById(R.id.rv_menu_tabs)
        seekbarFunction = findViewById(R.id.seekbar_function)

        // Set title
        tvTitle.text = vodTitle ?: "Reproduzindo..."
        configureVolumeIconView()
        configureSeekBarNavigation()
        // Sets the hint rows from the current visibility of the menu and the chrome.
        updateVodHints()
    }

    /**
     * Builds the tab row and its content adapters. The Episodes tab exists only with a non-empty
     * episode list, so the row has three or four tabs, and onMenuTabSelected's position mapping
     * depends on this.
     */
    private fun setupRecyclerViews() {
        // Menu Tabs
        val menuTitles = mutableListOf<String>()
        if (episodes.isNotEmpty()) {
            menuTitles.add("Epis\u00f3dios")
        }
        menuTitles.addAll(listOf("\u00c1udio", "Legendas", "Velocidade"))

        // Focusing a tab selects it just as clicking does. Focus is then posted to content item 0,
        // because the new adapter's rows are not laid out until the next frame.
        menuAdapter = VodMenuAdapter(
            menuTitles,
            onItemClicked = { position -> onMenuTabSelected(position) },
            onItemFocused = { position ->
                onMenuTabSelected(position)
                // Quando foca no menu, move o foco para o conteúdo
                rvContent.post {
                    rvContent.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
            }
        )
        rvMenuTabs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvMenuTabs.adapter = menuAdapter

        // Content
        rvContent.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        // Seasons
        if (seasons.isNotEmpty()) {
            // The season callback ignores the position and passes only the season number to
            // onSeasonSelected.
            seasonAdapter = VodSeasonAdapter(seasons) { season, _ -> onSeasonSelected(season) }
            rvSeasons.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            rvSeasons.adapter = seasonAdapter
            rvSeasons.visibility = View.VISIBLE
            seasonAdapter?.setSelectedSeason(currentSeasonNumber)
        }

        // Episode adapter
        if (episodes.isNotEmpty()) {
            // The adapter gets only the current season's episodes, so its positions are
            // per-season. Example: S1E1, S1E2, S2E1, S2E2 with season 2 and episodeNumber 2 gives
            // the list [S2E1, S2E2], and the highlight goes to position 1.
            episodeAdapter = VodEpisodeAdapter(
                episodes.filter { it.seasonNumber == currentSeasonNumber }
            ) { episode, position -> playEpisode(episode, position) }

            val currentSeasonEps = episodes.filter { it.seasonNumber == currentSeasonNumber }
            val currentEpPosition = currentSeasonEps.indexOfFirst { it.episodeNumber == episodeNumber }
            if (currentEpPosition >= 0) {
                episodeAdapter?.setCurrentPlayingPosition(currentEpPosition)
            }
        }

        // Speed adapter
        speedAdapter = VodSpeedAdapter(availableSpeeds) { speed, _ ->
            setPlaybackSpeed(speed)
        }
        speedAdapter?.setSelectedSpeed(currentSpeed)

        // Audio/Subtitle adapters
        audioAdapter = VodAudioAdapter(emptyList()) { track, _ -> selectAudioTrack(track) }
        subtitleAdapter = VodSubtitleAdapter(emptyList()) { track, _ -> selectSubtitleTrack(track) }

        // Set initial content based on whether we have episodes
        currentMenuTab = if (episodes.isNotEmpty()) MENU_EPISODE else MENU_AUDIO
        if (episodes.isNotEmpty()) {
            rvContent.adapter = episodeAdapter
            rvSeasons.visibility = if (seasons.isNotEmpty()) View.VISIBLE else View.GONE
        } else {
            rvContent.adapter = audioAdapter
            rvSeasons.visibility = View.GONE
            currentMenuTab = MENU_AUDIO
        }
    }

    /**
     * Takes a tab row position. prepareFunctionMenuForOpen passes MENU_EPISODE, which is also
     * position 0 whenever episodes exist.
     */
    private fun onMenuTabSelected(position: Int) {
        // Mapear posição do menu para o tipo correto
        // Se não há episódios, a posição 0 do menu = Áudio (MENU_AUDIO = 1)
        val actualMenuType = if (episodes.isEmpty()) position + 1 else position
        currentMenuTab = actualMenuType

        // Each branch swaps the adapter of the shared content row. The season row is shown only on
        // the Episodes tab, and only when seasons exist.
        when (actualMenuType) {
            MENU_EPISODE -> {
                rvContent.adapter = episodeAdapter
                rvSeasons.visibility = if (seasons.isNotEmpty()) View.VISIBLE else View.GONE
            }
            MENU_AUDIO -> {
                rvContent.adapter = audioAdapter
                rvSeasons.visibility = View.GONE
            }
            MENU_SUBTITLES -> {
                rvContent.adapter = subtitleAdapter
                rvSeasons.visibility = View.GONE
            }
            MENU_SPEED -> {
                rvContent.adapter = speedAdapter
                rvSeasons.visibility = View.GONE
            }

        }
    }

    /**
     * Only changes the list the menu shows. Playback continues unchanged until an episode is
     * picked.
     */
    private fun onSeasonSelected(season: Int) {
        currentSeasonNumber = season
        val filteredEpisodes = episodes.filter { it.seasonNumber == season }
        episodeAdapter?.updateEpisodes(filteredEpisodes)

        // Reposicionar o foco visual no episódio que está sendo assistido na nova temporada
        val currentEp = episodes.getOrNull(currentEpisodeIndex)
        // Example: if S1E3 is playing and season 1 is picked again, the highlight goes to the
        // position of episode 3. Picking season 2 passes -1, so no row is marked as playing.
        if (currentEp != null && currentEp.seasonNumber == season) {
            val position = filteredEpisodes.indexOfFirst { it.episodeNumber == currentEp.episodeNumber }
            if (position >= 0) {
                episodeAdapter?.setCurrentPlayingPosition(position)
            }
        } else {
            episodeAdapter?.setCurrentPlayingPosition(-1)
        }
    }

    /**
     * position is the index within the season-filtered list and is used only for the highlight.
     * The global index is found by season and episode number, and an episode missing from the list
     * does nothing.
     */
    private fun playEpisode(episode: VodEpisode, position: Int) {
        nextEpisodeContainer.visibility = View.GONE
        // Acha o índice na lista completa, comparando temporada e número do episódio
        val targetGlobalIndex = episodes.indexOfFirst { 
            it.seasonNumber == episode.seasonNumber && it.episodeNumber == episode.episodeNumber 
        }
        if (targetGlobalIndex < 0) return

        // Salvar progresso anterior e resetar flag de restauração
        saveCurrentProgress()
        // Reset so the new episode's saved position is restored at its first STATE_READY.
        hasRestoredProgress = false

        currentEpisodeIndex = targetGlobalIndex
        vodUrl = episode.streamUrl
        vodTitle = episode.fullDisplayName
        seasonNumber = episode.seasonNumber
        episodeNumber = episode.episodeNumber

        tvTitle.text = vodTitle

        // Atualizar item em reprodução (posição na lista filtrada da temporada)
        episodeAdapter?.setCurrentPlayingPosition(position)

        // playVideo replaces the media item. The menu closes afterwards, bringing the chrome back
        // if it was up before.
        playVideo()
        hideFunctionLayout()
    }

    /**
     * Stores the speed so playVideo applies it again to the next item, then applies it to the
     * current one.
     */
    private fun setPlaybackSpeed(speed: Float) {
        currentSpeed = speed
        exoPlayer?.playbackParameters = PlaybackParameters(speed)
        Toast.makeText(this, "Velocidade: ${speed}x", Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing when the player or selector is missing or the indices no longer match the
     * current tracks. Exceptions are only printed.
     */
    private fun selectAudioTrack(track: AudioTrack) {
        val player = exoPlayer ?: return
        val selector = trackSelector ?: return

        try {
            val tracks = player.currentTracks
            // track.groupIndex counts only audio groups, as updateAvailableTracks assigns it, so
            // it indexes this filtered list rather than tracks.groups.
            val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }

            if (track.groupIndex in 0 until audioGroups.size) {
                val group = audioGroups[track.groupIndex]
                if (track.trackIndex in 0 until group.length) {
                    val override = TrackSelectionOverride(group.mediaTrackGroup, track.trackIndex)
                    // An override for the audio type replaces any earlier audio override on the
                    // selector.
                    selector.setParameters(
                        selector.buildUponParameters()
                            .setOverrideForType(override)
                            .build()
                    )
                    currentAudioTrackIndex = track.index
                    Toast.makeText(this, "\u00c1udio: ${track.displayName}", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The Off entry disables the text track type. Any other entry re-enables text and then sets an
     * override on the text group, using two separate parameter updates.
     */
    private fun selectSubtitleTrack(track: SubtitleTrack) {
        val player = exoPlayer ?: return
        val selector = trackSelector ?: return

        try {
            if (track.isOff) {
                selector.setParameters(
                    selector.buildUponParameters()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                )
                currentSubtitleTrackIndex = -1
                Toast.makeText(this, "Legendas desligadas", Toast.LENGTH_SHORT).show()
            } else {
                val tracks = player.currentTracks
                val textGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }

                // groupIndex counts only text groups here, matching the numbering built in
                // updateAvailableTracks.
                if (track.groupIndex in 0 until textGroups.size) {
                    val group = textGroups[track.groupIndex]
                    if (track.trackIndex in 0 until group.length) {
                        selector.setParameters(
                            selector.buildUponParameters()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .build()
                        )
                        val override = TrackSelectionOverride(group.mediaTrackGroup, track.trackIndex)
                        selector.setParameters(
                            selector.buildUponParameters()
                                .setOverrideForType(override)
                                .build()
                        )
                        currentSubtitleTrackIndex = track.index
                        Toast.makeText(this, "Legenda: ${track.getDisplayName()}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the selector, the HTTP source and the player, and registers the one listener that
     * drives the UI state.
     */
    private fun setupPlayer() {
        trackSelector = DefaultTrackSelector(this).apply {
            // Portuguese is the preferred subtitle language until the user picks a track.
            setParameters(buildUponParameters().setPreferredTextLanguage("pt"))
        }

        // Fonte HTTP para VOD streaming
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("gpcpro/1.0")

        // Every MediaItem that playVideo sets loads through this factory: 30 s connect and read
        // timeouts, redirects allowed between http and https, and a fixed user agent.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        exoPlayer = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector!!)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        playerView.player = exoPlayer
        // The built-in controller is off. The custom seekbar and function layouts replace it.
        playerView.useController = false

        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // The overlay appears only before the first ready state of an item. Later
                    // rebuffering, for example after a seek, leaves the picture visible.
                    Player.STATE_BUFFERING -> {
                        if (!hasRestoredProgress) {
                            showLoading("Carregando...")
                        }
                        updatePlayButton()
                    }
                    Player.STATE_READY -> {
                        hideLoading()
                        hideError()
                        updatePlayButton()

                        // Ready fires again after every seek or rebuffer. Removing the runnables
                        // before posting them keeps exactly one progress chain and one save chain
                        // running.
                        handler.removeCallbacks(updateProgressRunnable)
                        handler.removeCallbacks(saveProgressRunnable)
                        handler.post(updateProgressRunnable)
                        handler.postDelayed(saveProgressRunnable, PROGRESS_SAVE_INTERVAL)

                        // The flag is set before restoreSavedProgress runs, so the ready state
                        // that follows its seek does not restore a second time.
                        if (!hasRestoredProgress) {
                            hasRestoredProgress = true
                            restoreSavedProgress()
                        }
                        updateAvailableTracks()
                    }
                    // A movie also ends up here. playNextEpisode returns at once without episodes
                    // and leaves the chrome visible.
                    Player.STATE_ENDED -> {
                        showControls()
                        updatePlayButton()
                        playNextEpisode()
                    }
                    Player.STATE_IDLE -> {
                        updatePlayButton()
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updatePlayButton()
                if (isPlaying) resetControlsTimeout()
            }

            // The first matching case wins. HTTP status codes come from an
            // InvalidResponseCodeException as the direct cause, while socket and host errors are
            // looked for two causes deep. Example: a 503 response gives the server-error message.
            // A timeout reported only through the error code falls through to the code checks.
            override fun onPlayerError(error: PlaybackException) {
                hideLoading()
                
                // Mensagens de erro específicas para o usuário
                val errorMsg = when {
                    // Erro 404 - Arquivo não encontrado no servidor
                    (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode == 404 ->
                        "Conte\u00fado indispon\u00edvel no servidor. O arquivo pode ter sido removido."
                    
                    // Erro 403 - Acesso negado
                    (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode == 403 ->
                        "Acesso negado ao conte\u00fado. Voc\u00ea pode n\u00e3o ter permiss\u00e3o."
                    
                    // Erro 500-599 - Erro de servidor
                    (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode in 500..599 ->
                        "Erro no servidor. Tente novamente mais tarde."
                    
                    // Erro de timeout
                    error.cause?.cause is SocketTimeoutException ->
                        "Servidor n\u00e3o responde. Verifique sua conex\u00e3o ou tente novamente mais tarde."
                    
                    // Erro de host não encontrado
                    error.cause?.cause is UnknownHostException ->
                        "Servidor n\u00e3o encontrado. Verifique sua conex\u00e3o com a internet."
                    
                    // Erro de conexão
                    error.cause?.cause is ConnectException ->
                        "N\u00e3o foi poss\u00edvel conectar ao servidor. Tente novamente."
                    
                    // Erro de falha de rede
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                        "Falha na conex\u00e3o de rede. Verifique sua internet."
                    
                    // Erro de timeout de rede
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                        "Tempo de conex\u00e3o esgotado. O servidor est\u00e1 lento ou offline."
                    
                    // Erro genérico
                    else -> "Erro ao reproduzir: ${error.localizedMessage}"
                }
                
                showError(errorMsg)
            }

            // Track lists also refresh here, so streams that announce tracks after the ready state
            // still show up.
            override fun onTracksChanged(tracks: Tracks) {
                updateAvailableTracks()
            }
        })
    }

    /**
     * Rebuilds both track lists from the player's current tracks. Each groupIndex counts only
     * groups of one type. Example: groups [video, audio(2), text(1), audio(1)] give audio entries
     * (0, group 0, track 0), (1, group 0, track 1) and (2, group 1, track 0).
     */
    private fun updateAvailableTracks() {
        val player = exoPlayer ?: return
        val tracks = player.currentTracks

        audioTracks.clear()
        var audioIndex = 0
        var groupIndex = 0
        // Ends up as the last selected audio entry, or 0 when no audio track is selected.
        var currentAudioIdx = 0

        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val isSelected = group.isTrackSelected(i)
                    if (isSelected) currentAudioIdx = audioIndex

                    audioTracks.add(
                        AudioTrack(
                            index = audioIndex++,
                            groupIndex = groupIndex,
                            trackIndex = i,
                            language = format.language ?: "und",
                            label = format.label,
                            isSelected = isSelected
                        )
                    )
                }
                groupIndex++
            }
        }
        audioAdapter?.updateTracks(audioTracks, currentAudioIdx)

        subtitleTracks.clear()
        // Position 0 of the subtitle list is always Off. A track's own index stays 0-based, while
        // its adapter position is index + 1.
        subtitleTracks.add(SubtitleTrack.createOffOption())
        var subIndex = 0
        groupIndex = 0
        // Stays 0, which is Off, when no text track is selected.
        var currentSubIdx = 0

        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val isSelected = group.isTrackSelected(i)
                    // +1 por causa da opção "desligado" no início da lista
                    if (isSelected) currentSubIdx = subIndex + 1

                    subtitleTracks.add(
                        SubtitleTrack(
                            index = subIndex++,
                            groupIndex = groupIndex,
                            trackIndex = i,
                            language = format.language ?: "und",
                            label = format.label,
                            isSelected = isSelected
                        )
                    )
                }
                groupIndex++
            }
        }
        subtitleAdapter?.updateTracks(subtitleTracks, currentSubIdx)

        // Replacing adapter data can drop focus while the menu is open, so focus is posted back to
        // the selected row. This happens only on the Audio and Subtitles tabs, and the other tabs
        // leave the lambda at once.
        if (isFunctionLayoutVisible) {
            rvContent.post {
                val pos = when (currentMenuTab) {
                    MENU_AUDIO -> audioAdapter?.selectedPosition ?: 0
                    MENU_SUBTITLES -> subtitleAdapter?.getSelectedPosition() ?: 0
                    else -> return@post
                }
                rvContent.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
            }
        }
    }

    /**
     * Autoplay never crosses a season: the last episode of a season, or of the list, just stops.
     * The highlight position is looked up in the list for currentSeasonNumber, the season the menu
     * shows.
     */
    private fun playNextEpisode() {
        if (episodes.isEmpty()) return

        val nextIndex = currentEpisodeIndex + 1
        if (nextIndex < episodes.size) {
            val nextEpisode = episodes[nextIndex]
            // Apenas autoplay se for da mesma temporada
            if (nextEpisode.seasonNumber == seasonNumber) {
                val filteredEps = episodes.filter { it.seasonNumber == currentSeasonNumber }
                val position = filteredEps.indexOfFirst { it.episodeNumber == nextEpisode.episodeNumber }
                playEpisode(nextEpisode, position)
            }
        }
    }

    private fun setupListeners() {
        // Routes through onBackPressed, which closes the menu if it is open and otherwise saves
        // progress and finishes.
        btnBack.setOnClickListener { onBackPressed() }
        btnPlay.setOnClickListener { togglePlayPause() }

        configureVolumeIconView()
        findViewById<SeekBar>(R.id.volume_seek_bar)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags change the system volume. While the bar is held the auto-hide is
                // paused, and it restarts on release.
                if (fromUser) applyStreamVolume(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                handler.removeCallbacks(hideControlsRunnable)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) = resetControlsTimeout()
        })

        // Clears the restore flag so that, after reloading, the saved position is applied again.
        btnRetry.setOnClickListener {
            hideError()
            hasRestoredProgress = false
            playVideo()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val duration = exoPlayer?.duration ?: 0L
                    // Example: duration 5,400,000 ms (90 min) with progress 250 gives 1,350,000
                    // ms, shown as 22:30.
                    val newPos = (duration * progress / 1000L)
                    tvCurrentTime.text = formatTime(newPos)
                    tvSeekPreview.text = formatTime(newPos)
                    tvSeekPreview.visibility = View.VISIBLE
                }
            }
            override fun onStartTrackingTouch(sb: SeekBar?) {
                // While this is true updateProgress returns early, so the one-second tick does not
                // pull the thumb back during a drag.
                isUserSeeking = true
                handler.removeCallbacks(hideControlsRunnable)
            }
            override fun onStopTrackingTouch(sb: SeekBar?) {
                isUserSeeking = false
                val duration = exoPlayer?.duration ?: 0L
                exoPlayer?.seekTo(duration * (sb?.progress ?: 0) / 1000L)
                tvSeekPreview.visibility = View.GONE
                resetControlsTimeout()
            }
        })

        // The player view cannot take focus, so D-pad focus stays on the chrome and menu controls.
        seekbarFunction.isEnabled = false
        playerView.isFocusable = false
        playerView.isFocusableInTouchMode = false
        // Taps are ignored while loading. On touch devices a tap only opens the chrome; elsewhere
        // a second tap hides it unless the menu is open.
        playerView.setOnClickListener {
            if (loadingContainer.visibility == View.VISIBLE) return@setOnClickListener
            if (TvEditTextHelper.isTouchDevice(this)) {
                if (!isControlsVisible && !isFunctionLayoutVisible) showControls()
                return@setOnClickListener
            }
            if (!isControlsVisible && !isFunctionLayoutVisible) { showControls(); return@setOnClickListener }
            if (!isFunctionLayoutVisible) hideControls()
        }

        // Touch on both hint rows is handed to HintOpenTouchListener and HintCloseTouchListener
        // with this activity.
        findViewById<View>(R.id.hint_layout)?.apply {
            isClickable = true
            isFocusable = false
            setOnClickListener { if (loadingContainer.visibility == View.VISIBLE) showFunctionLayout() }
            setOnTouchListener(HintOpenTouchListener(this@VodPlayerActivity))
        }

        findViewById<View>(R.id.hint_close_layout)?.apply {
            isClickable = true
            setOnTouchListener(HintCloseTouchListener(this@VodPlayerActivity))
        }

        seekbarLayout.isClickable = true
    }

    /**
     * Set only by the main seek bar's touch callbacks.
     */
    private var isUserSeeking = false

    /**
     * Without a URL nothing happens. Errors thrown while setting up the item go to the error
     * overlay, while loading failures arrive later through onPlayerError.
     */
    private fun playVideo() {
        val url = vodUrl ?: return
        showLoading("Conectando...")
        try {
            val mediaItem = MediaItem.fromUri(url)
            exoPlayer?.setMediaItem(mediaItem)
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true

            // Aplicar velocidade atual
            if (currentSpeed != 1.0f) {
                exoPlayer?.playbackParameters = PlaybackParameters(currentSpeed)
            }
        } catch (e: Exception) {
            showError("Erro ao iniciar: ${e.message}")
        }
    }

    /**
     * The icon and bar refresh at once instead of waiting for the next tick. The auto-hide
     * restarts even without a player.
     */
    private fun togglePlayPause() {
        exoPlayer?.let { player ->
            if (player.isPlaying) player.pause() else player.play()
            updatePlayButton()
            updateProgress()
        }
        resetControlsTimeout()
    }

    /**
     * The icon is frozen in duration seek mode. Clearing the selected and pressed flags keeps the
     * drawable from staying in a highlighted state.
     */
    private fun updatePlayButton() {
        if (isDurationSeekMode) {
            return
        }
        val isPlaying = exoPlayer?.isPlaying == true
        btnPlay.setImageResource(
            if (isPlaying) R.drawable.ic_player_pause else R.drawable.ic_player_play
        )
        btnPlay.isSelected = false
        btnPlay.isPressed = false
    }

    /**
     * Example: at 3,000 ms, -10,000 lands on 0. At 5,395,000 ms with a duration of 5,400,000,
     * +10,000 lands on 5,400,000.
     */
    private fun seekRelative(deltaMs: Long) {
        exoPlayer?.let { player ->
            val duration = player.duration
            var newPos = (player.currentPosition + deltaMs).coerceAtLeast(0L)
            // Duração desconhecida (ainda carregando) não limita o seek
            if (duration > 0) newPos = newPos.coerceAtMost(duration)
            player.seekTo(newPos)
            updateProgress()
        }
        if (isDurationSeekMode) {
            updateDurationBarVisualState()
        }
        resetControlsTimeout()
    }

    /**
     * Clearing the flag and removing the callback stops both a first tick that has not run yet and
     * a running repeat chain. Calling it when no long press is active does nothing.
     */
    private fun stopLongPressSeek() {
        if (!isLongPressing) {
            return
        }
        isLongPressing = false
        handler.removeCallbacks(longPressSeekRunnable)
    }

    /**
     * Does nothing during a touch drag or until the duration is known. Example: position 1,350,000
     * with duration 5,400,000 gives progress 250.
     */
    private fun updateProgress() {
        if (isUserSeeking) return
        val player = exoPlayer ?: return

        val position = player.currentPosition
        val duration = player.duration
        val bufferedPosition = player.bufferedPosition

        if (duration > 0) {
            val progress = (position * 1000 / duration).toInt()
            val buffered = (bufferedPosition * 1000 / duration).toInt()

            seekBar.progress = progress
            seekBar.secondaryProgress = buffered
            seekbarFunction.progress = progress
            seekbarFunction.secondaryProgress = buffered

            tvCurrentTime.text = formatTime(position)
            tvDuration.text = formatTime(duration)

            // Lógica de exibição do Próximo Vídeo
            val timeRemaining = duration - position
            // Only a next episode of the same season counts, the one playNextEpisode plays.
            val hasNext = episodes.isNotEmpty() && currentEpisodeIndex + 1 < episodes.size &&
                episodes[currentEpisodeIndex + 1].seasonNumber == seasonNumber

            // Mostra o botão se faltar 60 segundos ou menos para acabar
            if (hasNext && timeRemaining in 1..60000 && !isFunctionLayoutVisible) {
                if (nextEpisodeContainer.visibility != View.VISIBLE) {
                    nextEpisodeContainer.visibility = View.VISIBLE
                    nextEpisodeContainer.animate().alpha(1f).setDuration(300).start()
                }
            } else if (timeRemaining > 60000 || !hasNext) {
                nextEpisodeContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Integer division drops milliseconds. Example: 3,725,000 ms is 3,725 s, shown as 1:02:05.
     * 754,000 ms is shown as 12:34, with no hours field.
     */
    private fun formatTime(ms: Long): String {
        val totalSeconds = ms / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
        else "%02d:%02d".format(minutes, seconds)
    }

    /**
     * The menu closes first if it is open. Otherwise the chrome hides if visible, or shows if
     * hidden.
     */
    private fun toggleControls() {
        when {
            isFunctionLayoutVisible -> hideFunctionLayout()
            isControlsVisible -> hideControls()
            else -> showControls()
        }
    }

    /**
     * Refuses while the menu is open. The running animation is cancelled and alpha restored
     * because hideControls leaves alpha at 0. Focus is posted so that the play button can take it
     * after it becomes visible.
     */
    private fun showControls() {
        if (isFunctionLayoutVisible) return
        isControlsVisible = true
        awaitingOkDismiss = true
        isDurationSeekMode = false
        seekbarLayout.animate().cancel()
        seekbarLayout.alpha = 1f
        seekbarLayout.visibility = View.VISIBLE
        btnPlay.post { btnPlay.requestFocus() }
        syncVolumeIconFromSystem()
        resetControlsTimeout()

        updateVodHints()
        updateDurationBarVisualState()
    }

    /**
     * Leaving duration seek mode first restores button focusability and stops any long press.
     * While the menu is open only those flags change and the chrome state is kept.
     */
    private fun hideControls() {
        exitDurationSeekMode()
        awaitingOkDismiss = false
        if (!isFunctionLayoutVisible) {
            isControlsVisible = false
            seekbarLayout.animate().cancel()
            seekbarLayout.alpha = 0f
            seekbarLayout.visibility = View.GONE
            updateVodHints()
        }
    }

    /**
     * Public entry to the menu. A second call while it is open does nothing. The auto-hide stops
     * because the menu has no timeout.
     */
    fun showFunctionLayout() {
        if (isFunctionLayoutVisible && functionLayout.visibility == View.VISIBLE) {
            return
        }
        handler.removeCallbacks(hideControlsRunnable)
        controlsVisibleBeforeSubmenu = isControlsVisible
        prepareFunctionMenuForOpen()
        isFunctionLayoutVisible = true
        isControlsVisible = false
        seekbarLayout.visibility = View.GONE
        functionLayout.visibility = View.VISIBLE
        functionLayout.alpha = 1f
        focusFunctionLayoutEntry()
        // Repete o foco depois do layout, pois os itens podem ainda não existir
        val focusEntryRunnable = Runnable {
            rvMenuTabs.requestLayout()
            focusFunctionLayoutEntry()
        }
        rvMenuTabs.post(focusEntryRunnable)
        handler.postDelayed(focusEntryRunnable, 100)
        handler.postDelayed(focusEntryRunnable, 300)
        updateVodHints()
    }

    /**
     * The chrome comes back, with focus on play and a fresh timeout, only if it was visible when
     * the menu opened.
     */
    fun hideFunctionLayout() {
        isFunctionLayoutVisible = false
        functionLayout.visibility = View.GONE
        if (controlsVisibleBeforeSubmenu) {
            seekbarLayout.visibility = View.VISIBLE
            seekbarLayout.alpha = 1f
            isControlsVisible = true
            btnPlay.requestFocus()
            resetControlsTimeout()
        }
        updateVodHints()
    }

    /**
     * Removing before posting keeps at most one pending hide, so each interaction restarts the
     * full 5 s.
     */
    private fun resetControlsTimeout() {
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, CONTROLS_TIMEOUT)
    }

    /**
     * Salva o progresso atual do vídeo
     */
    private fun saveCurrentProgress() {
        // Positions under 5 s are never written, so an earlier saved position survives a restart
        // from the beginning. No key means nothing is saved. It is called by the save tick, by
        // playEpisode, by back, by onPause and by onDestroy.
        val player = exoPlayer ?: return
        val position = player.currentPosition

        // Não salvar se estiver no início (menos de 5 segundos)
        if (position < 5000) return

        val key = getProgressKey() ?: return
        progressPrefs.edit().putLong(key, position).apply()
    }

    /**
     * Restaura o progresso salvo do vídeo
     */
    private fun restoreSavedProgress() {
        // Needs a saved value, a known duration and a saved value below 95% of it. Example: with a
        // duration of 6,000,000 ms the limit is 5,700,000, so 5,800,000 starts from zero, while
        // 1,200,000 seeks and shows "Continuando de 20:00".
        val player = exoPlayer ?: return
        val key = getProgressKey() ?: return

        val savedPosition = progressPrefs.getLong(key, 0L)
        if (savedPosition > 0 && player.duration > 0 && savedPosition < player.duration * 0.95) {
            player.seekTo(savedPosition)
            val formattedTime = formatTime(savedPosition)
            Toast.makeText(this, "Continuando de $formattedTime", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Movies use the movie id, or the URL when no id exists. Series use the series id, season and
     * episode, so id 42, season 2, episode 5 gives "42_s2_e5". An episode list without a series id
     * gives null, so nothing is saved or restored.
     */
    private fun getProgressKey(): String? {
        return if (isMovie) {
            movieId ?: vodUrl
        } else {
            val id = seriesId ?: return null
            "${id}_s${seasonNumber}_e${episodeNumber}"
        }
    }

    /**
     * Only updates the overlay text and visibility. The player state is untouched.
     */
    private fun showLoading(message: String) {
        loadingText.text = message
        loadingContainer.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingContainer.visibility = View.GONE
    }

    /**
     * Retry takes focus so that OK on the remote reloads the item at once.
     */
    private fun showError(message: String) {
        errorMessage.text = message
        errorContainer.visibility = View.VISIBLE
        AppThemeColors.applyVodErrorOverlay(this)
        btnRetry.requestFocus()
    }

    private fun hideError() {
        errorContainer.visibility = View.GONE
    }

    // Controle remoto
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Reached only for keys that dispatchKeyEvent passes on and the focused view does not
        // consume. BUTTON_L1 acts as the center key only here. With the menu open, the center key
        // ends in handleControlsCenterKey.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_ENTER -> {
                if (!isControlsVisible && !isFunctionLayoutVisible) {
                    showControls()
                    return true
                }

                if (!isFunctionLayoutVisible) {
                    val focused = currentFocus
                    // Foco numa aba do menu: move para o primeiro item do conteúdo
                    if (focused?.parent?.parent == rvMenuTabs) {
                        rvContent.post {
                            rvContent.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                        }
                        return true
                    }
                    focused?.performClick()
                    return true
                }

                handleControlsCenterKey()
                return true
            }
            // First back shows the chrome. Back with the chrome visible finishes without the
            // explicit save that onBackPressed does, and onPause then saves.
            KeyEvent.KEYCODE_BACK -> {
                if (isFunctionLayoutVisible) {
                    hideFunctionLayout()
                    return true
                }
                if (isControlsVisible) {
                    finish()
                    return true
                }
                showControls()
                return true
            }
            KeyEvent.KEYCODE_MENU -> {
                if (!isFunctionLayoutVisible) showFunctionLayout() else hideFunctionLayout()
                return true
            }
            // Mirrors the DPAD_DOWN handling in dispatchKeyEvent for events that reach here.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!isFunctionLayoutVisible) {
                    if (!isControlsVisible) return super.onKeyDown(keyCode, event)
                    if (currentFocus?.id == R.id.btn_back) {
                        findViewById<View>(R.id.btn_play)?.requestFocus()
                        return true
                    }
                    if (isDurationSeekMode) {
                        exitDurationSeekMode()
                    }
                    showFunctionLayout()
                    return true
                }
                handleFunctionNavDown()
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (isFunctionLayoutVisible) {
                    handleFunctionNavUp()
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                return if (handleControlsDpadHorizontal(keyCode, event)) true
                else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                return if (handleControlsDpadHorizontal(keyCode, event)) true
                else super.onKeyDown(keyCode, event)
            }
            // Media play and pause keys are swallowed in duration seek mode, just like
            // updatePlayButton ignores state changes there.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (isDurationSeekMode) {
                    return true
                }
                togglePlayPause()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                if (isDurationSeekMode) {
                    return true
                }
                exoPlayer?.play()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (isDurationSeekMode) {
                    return true
                }
                exoPlayer?.pause()
                return true
            }
            // Media rewind and fast-forward keys seek 10 s in every state.
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekRelative(-SEEK_INCREMENT)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekRelative(SEEK_INCREMENT)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Key-up on left or right ends a long press or refreshes the seek bar style. While the chrome
     * is up the event is consumed so no default focus handling follows.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (isDurationSeekMode) {
                updateDurationBarVisualState()
                return true
            }
            if (isLongPressing) {
                stopLongPressSeek()
                return true
            }
            if (isControlsVisible && !isFunctionLayoutVisible) {
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Reached from the back button in the chrome. The menu closes first, and otherwise the
     * position is saved before the default finish.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isFunctionLayoutVisible) {
            hideFunctionLayout()
        } else {
            saveCurrentProgress()
            super.onBackPressed()
        }
    }

    /**
     * Saving before pausing keeps the latest position when the screen is left.
     */
    override fun onPause() {
        super.onPause()
        saveCurrentProgress()
        exoPlayer?.pause()
    }

    /**
     * Progress is saved while the player still exists, because the save reads currentPosition. All
     * four runnables are removed so none runs against a released player, and nulling the field
     * turns later ?. calls into no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()
        ScreenKeepAliveManager.deactivate(this)
        saveCurrentProgress()
        handler.removeCallbacks(hideControlsRunnable)
        handler.removeCallbacks(updateProgressRunnable)
        handler.removeCallbacks(saveProgressRunnable)
        handler.removeCallbacks(longPressSeekRunnable)
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Controle de volume do aparelho usando o volume_seek_bar
     */

    private fun adjustVolumeByStep(direction: Int): Boolean {
        // Steps in percentage points, clamped to 0..100. Example: 98 + 5 gives 100.
        val seekBar = findViewById<SeekBar>(R.id.volume_seek_bar) ?: return false
        val newValue = (seekBar.progress + direction).coerceIn(0, 100)

        seekBar.progress = newValue

        applyStreamVolume(newValue)
        resetControlsTimeout()
        return true
    }

    /**
     * Example: with a maximum index of 15, 50% gives 750 / 100 = 7. Flags 0 change the volume
     * without system UI. The icon follows the percentage, so 5% still shows the unmuted icon even
     * though the index rounds to 0.
     */
    private fun applyStreamVolume(percent: Int) {
        val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, percent * max / 100, 0)
        updateVolumeIcon(percent)
    }

    /**
     * A key increment of 0 keeps the SeekBar's own arrow handling from moving the thumb. Left and
     * right go through handleControlsDpadHorizontal, and focus changes restyle the bar.
     */
    private fun configureSeekBarNavigation() {
        seekBar.setKeyProgressIncrement(0)
        seekBar.setOnKeyListener(SeekBarKeyListener())
        seekBar.setOnFocusChangeListener(SeekBarFocusListener())
    }

    /**
     * The slider stays hidden, and the icon becomes the focus target whose click toggles mute. Not
     * being focusable in touch mode lets a tap click the icon directly.
     */
    private fun configureVolumeIconView() {
        // Esconde a SeekBar de volume, se estiver no layout
        findViewById<View>(R.id.volume_seek_bar)?.apply {
            visibility = View.GONE
            isFocusable = false
        }

        val volumeIcon = findViewById<View>(R.id.btn_volume) ?: return
        volumeIcon.isFocusable = true
        volumeIcon.isClickable = true
        volumeIcon.isFocusableInTouchMode = false
        volumeIcon.setOnClickListener(VolumeClickListener())

        // Navegação horizontal limitada: Play <-> Volume <-> SeekBar
        findViewById<View>(R.id.btn_play)?.apply {
            nextFocusRightId = R.id.btn_volume
            nextFocusUpId = R.id.btn_back
        }
        volumeIcon.apply {
            nextFocusRightId = R.id.seek_bar
            nextFocusUpId = R.id.btn_back
            nextFocusLeftId = R.id.btn_play
            nextFocusUpId = R.id.btn_back
        }
        findViewById<View>(R.id.seek_bar)?.apply {
            nextFocusLeftId = R.id.btn_volume
            nextFocusUpId = R.id.btn_back
        }

        syncVolumeIconFromSystem()

    }

    /**
     * Making the three buttons unfocusable and pointing left and right at the seek bar itself
     * keeps focus on the bar. The play icon is frozen because updatePlayButton returns early.
     */
    private fun enterDurationSeekMode() {
        isDurationSeekMode = true
        awaitingOkDismiss = false
        findViewById<View>(R.id.btn_play)?.apply {
            isFocusable = false
            isSelected = false
            isPressed = false
            clearFocus()
        }
        findViewById<View>(R.id.btn_volume)?.apply {
            isFocusable = false
            isSelected = false
            isPressed = false
            clearFocus()
        }
        findViewById<View>(R.id.btn_back)?.apply {
            isFocusable = false
            isSelected = false
            isPressed = false
            clearFocus()
        }
        val seekId = R.id.seek_bar
        seekBar.nextFocusLeftId = seekId
        seekBar.nextFocusRightId = seekId
        seekBar.requestFocus()
        resetControlsTimeout()
        updateDurationBarVisualState()
        updatePlayButton()
    }

    /**
     * Undoes enterDurationSeekMode and stops any long press. Right from the seek bar then has no
     * target, and left returns to volume.
     */
    private fun exitDurationSeekMode() {
        isDurationSeekMode = false
        findViewById<View>(R.id.btn_play)?.apply {
            isFocusable = true
            isSelected = false
            isPressed = false
        }
        findViewById<View>(R.id.btn_volume)?.apply {
            isFocusable = true
            isSelected = false
            isPressed = false
        }
        findViewById<View>(R.id.btn_back)?.apply {
            isFocusable = true
            isSelected = false
            isPressed = false
        }
        seekBar.nextFocusLeftId = R.id.btn_volume
        seekBar.nextFocusRightId = View.NO_ID
        if (isLongPressing) {
            stopLongPressSeek()
        }
        resetControlsTimeout()
        updateDurationBarVisualState()
    }

    /**
     * Tries the season row, then the Episodes content row, then the current tab. Each step fails
     * while its rows are not laid out yet.
     */
    private fun focusFunctionLayoutEntry(): Boolean {
        if (isSeasonsRowVisible()) {
            if (focusRecyclerPosition(rvSeasons, getSeasonFocusPosition())) {
                return true
            }
        }
        if (currentMenuTab == MENU_EPISODE) {
            if (focusRecyclerPosition(rvContent, getContentFocusPosition())) {
                return true
            }
        }
        return focusMenuTabAt(menuTabPosition())
    }

    /** Tab row position of currentMenuTab (without episodes the row starts at MENU_AUDIO). */
    private fun menuTabPosition() = if (episodes.isEmpty()) currentMenuTab - 1 else currentMenuTab

    /**
     * Returns false when the holder does not exist yet, for example right after the scroll. When
     * it exists, selectedPosition is updated even if the inner view refuses focus.
     */
    private fun focusMenuTabAt(position: Int): Boolean {
        rvMenuTabs.scrollToPosition(position)
        val holder = rvMenuTabs.findViewHolderForAdapterPosition(position) ?: return false
        val focused = holder.itemView.findViewById<View>(R.id.tv_menu_item)?.requestFocus() ?: false
        menuAdapter?.selectedPosition = position
        return focused
    }

    /**
     * Scrolls first so the holder can appear. The holder may still be missing until the next
     * layout pass, and then the result is false.
     */
    private fun focusRecyclerPosition(recyclerView: RecyclerView?, position: Int): Boolean {
        if (recyclerView == null) {
            return false
        }
        recyclerView.scrollToPosition(position)
        val holder = recyclerView.findViewHolderForAdapterPosition(position) ?: return false
        return holder.itemView.requestFocus()
    }

    /**
     * Targets the volume slider, which configureVolumeIconView hides and makes unfocusable.
     */
    private fun focusVolumeSlider() {
        findViewById<View>(R.id.volume_seek_bar)?.requestFocus()
        resetControlsTimeout()
    }

    /**
     * Any tab other than Episodes, Audio and Speed falls back to the Subtitles adapter.
     */
    private fun getContentFocusPosition(): Int {
        return when (currentMenuTab) {
            MENU_EPISODE -> episodeAdapter?.selectedPosition ?: 0
            MENU_AUDIO -> audioAdapter?.selectedPosition ?: 0
            MENU_SPEED -> speedAdapter?.getSelectedPosition() ?: 0
            else -> subtitleAdapter?.getSelectedPosition() ?: 0
        }
    }

    private fun getSeasonFocusPosition(): Int {
        return seasonAdapter?.getSelectedPosition() ?: 0
    }

    /**
     * On back it finishes. On the seek bar it toggles duration seek mode, on volume it toggles
     * mute, and on play it toggles playback. Any other focus hides the chrome.
     */
    private fun handleControlsCenterKey(): Boolean {
        val currentFocusId = currentFocus?.id
        if (currentFocusId == R.id.btn_back) {
            finish()
            return true
        }
        if (awaitingOkDismiss) {
            awaitingOkDismiss = false
        }
        when (currentFocusId) {
            R.id.seek_bar -> {
                if (isDurationSeekMode) {
                    exitDurationSeekMode()
                    return true
                }
                enterDurationSeekMode()
                return true
            }
            R.id.btn_volume -> {
                toggleStreamMute()
                resetControlsTimeout()
                return true
            }
            R.id.btn_play -> {
                togglePlayPause()
                resetControlsTimeout()
                return true
            }
        }
        exitDurationSeekMode()
        hideControls()
        return true
    }

    /**
     * Returns false when the chrome is hidden or the menu is open, so callers fall back to default
     * handling. Otherwise it consumes the key.
     */
    private fun handleControlsDpadHorizontal(keyCode: Int, event: KeyEvent?): Boolean {
        if (!isControlsVisible) {
            return false
        }
        if (isFunctionLayoutVisible) {
            return false
        }
        if (isDurationSeekMode) {
            seekBar.requestFocus()
            if (currentFocus?.id != R.id.seek_bar) {
                return true
            }
            // Example of holding right: the first event (repeatCount 0) seeks +10 s, and the first
            // repeat starts the long press from there with its first tick 400 ms later. Later
            // repeats hit the guard in startLongPressSeek.
            val direction = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> SEEK_INCREMENT
                KeyEvent.KEYCODE_DPAD_LEFT -> -SEEK_INCREMENT
                else -> return true
            }
            // A held key (repeats) switches to the accelerating long-press seek.
            if ((event?.repeatCount ?: 0) > 0) {
                startLongPressSeek(if (direction > 0) 1 else -1)
                return true
            }
            seekRelative(direction)
            return true
        }
        awaitingOkDismiss = false
        val focusedId = currentFocus?.id
        // Focus moves only along play ↔ volume ↔ seek bar. Right on the seek bar is swallowed, and
        // any other focused view, such as back, sends focus to play.
        when (focusedId) {
            R.id.btn_play -> {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> return true
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        findViewById<View>(R.id.btn_volume)?.requestFocus()
                        updateDurationBarVisualState()
                        return true
                    }
                }
            }
            R.id.btn_volume -> {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        findViewById<View>(R.id.btn_play)?.requestFocus()
                        updateDurationBarVisualState()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        findViewById<View>(R.id.seek_bar)?.requestFocus()
                        updateDurationBarVisualState()
                        return true
                    }
                }
            }
            R.id.seek_bar -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    findViewById<View>(R.id.btn_volume)?.requestFocus()
                    updateDurationBarVisualState()
                    return true
                }
                else -> return true
            }
        }
        findViewById<View>(R.id.btn_play)?.requestFocus()
        updateDurationBarVisualState()
        return true
    }

    /**
     * Down moves seasons → content → tab row → closes the menu. When a target row has no holder
     * yet, the focus attempt is posted again.
     */
    private fun handleFunctionNavDown(): Boolean {
        val focused = currentFocus ?: return focusFunctionLayoutEntry()

        if (isViewInRecyclerView(focused, rvSeasons)) {
            if (!focusRecyclerPosition(rvContent, getContentFocusPosition())) {
                rvContent.post { retryContentFocus() }
            }
            return true
        }

        if (isViewInRecyclerView(focused, rvContent)) {
            menuAdapter?.let { adapter ->
                if (focusMenuTabAt(adapter.selectedPosition)) {
                    return true
                }
                rvMenuTabs.post { retryMenuTabFocus() }
                return true
            }
        } else if (isViewInRecyclerView(focused, rvMenuTabs)) {
            hideFunctionLayout()
            return true
        }

        if (focusFunctionLayoutEntry()) {
            return true
        }
        // Closes the menu only if focus was lost entirely and no entry could be focused.
        if (currentFocus == null) {
            hideFunctionLayout()
        }
        return true
    }

    /**
     * Up moves tabs → content → seasons. Both callers ignore the result, so up on the top row does
     * nothing.
     */
    private fun handleFunctionNavUp(): Boolean {
        val focused = currentFocus ?: return false
        return when {
            isViewInRecyclerView(focused, rvMenuTabs) -> focusRecyclerPosition(rvContent, getContentFocusPosition())
            isViewInRecyclerView(focused, rvContent) -> {
                if (isSeasonsRowVisible()) {
                    return focusRecyclerPosition(rvSeasons, getSeasonFocusPosition())
                }
                false
            }
            isViewInRecyclerView(focused, rvSeasons) -> false
            else -> false
        }
    }

    /**
     * Starts hidden with alpha 0 so the first showControls fades it in from a known state.
     */
    private fun hideSeekbarChromeInitially() {
        seekbarLayout.visibility = View.GONE
        seekbarLayout.alpha = 0f
    }

    /**
     * Matches only the RecyclerView itself or its direct child, not deeper descendants.
     */
    private fun isFocusInRecycler(focused: ViewParent?, recyclerView: RecyclerView?): Boolean {
        if (focused == null || recyclerView == null) {
            return false
        }
        if (focused == recyclerView) {
            return true
        }
        return focused.parent == recyclerView
    }

    private fun isSeasonsRowVisible(): Boolean = rvSeasons.visibility == View.VISIBLE

    /**
     * Walks up the parent chain until it reaches the RecyclerView or a parent that is not a View,
     * which is the window root.
     */
    private fun isViewInRecyclerView(view: View?, recyclerView: RecyclerView?): Boolean {
        var current = view
        while (current != null && recyclerView != null) {
            if (current == recyclerView) {
                return true
            }
            current = current.parent as? View ?: break
        }
        return false
    }

    /**
     * With episodes, the menu always opens on the Episodes tab.
     */
    private fun prepareFunctionMenuForOpen() {
        if (episodes.isNotEmpty() && currentMenuTab != MENU_EPISODE) {
            onMenuTabSelected(MENU_EPISODE)
        }
    }

    /**
     * Posted from handleFunctionNavDown so the attempt runs after the next layout pass.
     */
    private fun retryContentFocus() {
        focusRecyclerPosition(rvContent, getContentFocusPosition())
    }

    private fun retryMenuTabFocus() {
        focusMenuTabAt(menuTabPosition())
    }

    /**
     * A running long press is not restarted, so key repeats keep the first start position and
     * direction.
     */
    private fun startLongPressSeek(direction: Int) {
        if (isLongPressing) return
        isLongPressing = true
        longPressSeekDirection = direction
        longPressStartPosition = exoPlayer?.currentPosition ?: 0L
        longPressSeekMultiplier = 1
        handler.postDelayed(longPressSeekRunnable, LONG_PRESS_INITIAL_DELAY)
    }

    /**
     * Example: index 9 of 15 is 60%. An index of 0 only sets muted and keeps the earlier
     * volumeBeforeMute, so unmuting can return to it.
     */
    private fun syncVolumeIconFromSystem() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val percent = if (max > 0) volume * 100 / max else 0
        if (volume == 0) {
            isStreamMuted = true
        } else {
            isStreamMuted = false
            volumeBeforeMute = percent
        }
        updateVolumeIcon(percent)
    }

    /**
     * The slider uses a 0..100 scale, matching the percentage that applyStreamVolume expects.
     */
    private fun syncVolumeSliderFromSystem() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val percent = if (max > 0) volume * 100 / max else 0
        findViewById<SeekBar>(R.id.volume_seek_bar)?.apply {
            this.max = 100
            progress = percent
        }
        updateVolumeIcon(percent)
    }

    /**
     * Same action as OK on the focused volume icon in handleControlsCenterKey.
     */
    private inner class VolumeClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            toggleStreamMute()
            resetControlsTimeout()
        }
    }

    /**
     * Unmuting restores the stored percentage, or 50% when it is 0. Muting first stores the
     * current percentage, then sets index 0.
     */
    private fun toggleStreamMute() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (isStreamMuted) {
            isStreamMuted = false
            applyStreamVolume(if (volumeBeforeMute > 0) volumeBeforeMute else 50)
        } else {
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            volumeBeforeMute = if (max > 0) volume * 100 / max else 0
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            isStreamMuted = true
            updateVolumeIcon(0)
        }
    }

    /**
     * Shows the mute icon only at exactly 0%.
     */
    private fun updateVolumeIcon(percent: Int) {
        findViewById<ImageView>(R.id.btn_volume)?.setImageResource(
            if (percent == 0) R.drawable.ic_volume_mute else R.drawable.ic_volume
        )
    }

    /**
     * Active mode uses the accent color, a secondary tint with alpha 102 of 255 (about 40%) and a
     * 1.2 vertical scale. Inactive mode is white with the same alpha, 0x66, for the buffered part,
     * scaled 1.1 only while focused.
     */
    private fun updateDurationBarVisualState() {
        if (isDurationSeekMode) {
            seekBar.isSelected = true
            seekBar.progressDrawable = resources.getDrawable(R.drawable.seekbar_vod_progress_active)
            val accent = AppThemeColors.getAccent()
            seekBar.progressTintList = ColorStateList.valueOf(accent)
            seekBar.secondaryProgressTintList =
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 102))
            seekBar.thumbTintList = ColorStateList.valueOf(AppThemeColors.getAccent())
            seekBar.alpha = 1.0f
            seekBar.scaleY = 1.2f
        } else {
            seekBar.isSelected = false
            seekBar.progressDrawable = resources.getDrawable(R.drawable.seekbar_vod_progress)
            val white = ColorStateList.valueOf(Color.WHITE)
            seekBar.progressTintList = white
            seekBar.thumbTintList = white
            seekBar.secondaryProgressTintList = ColorStateList.valueOf(0x66FFFFFF)
            if (seekBar.hasFocus()) {
                seekBar.alpha = 1.0f
                seekBar.scaleY = 1.1f
            } else {
                seekBar.alpha = 0.9f
                seekBar.scaleY = 1.0f
            }
        }
        tvSeekPreview.visibility = View.GONE
    }

    /**
     * The menu shows the close hint, the chrome shows the open hint, and with neither visible both
     * hints are hidden.
     */
    private fun updateVodHints() {
        val hintOpen = findViewById<View>(R.id.hint_layout)
        val hintClose = findViewById<View>(R.id.hint_close_layout)
        when {
            functionLayout.visibility == View.VISIBLE -> {
                hintOpen?.visibility = View.GONE
                hintClose?.visibility = View.VISIBLE
            }
            seekbarLayout.visibility == View.VISIBLE -> {
                hintOpen?.visibility = View.VISIBLE
                hintClose?.visibility = View.GONE
            }
            else -> {
                hintOpen?.visibility = View.GONE
                hintClose?.visibility = View.GONE
            }
        }
    }

    /**
     * Runs before the focused view sees the key, so it overrides the default RecyclerView and
     * SeekBar handling. The center key is swallowed while loading, and NOTIFICATION and SEARCH act
     * like it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (isFunctionLayoutVisible) {
                        handleFunctionNavDown()
                        return true
                    }
                    if (isControlsVisible) {
                        if (currentFocus?.id == R.id.btn_back) {
                            findViewById<View>(R.id.btn_play)?.requestFocus()
                            return true
                        }
                        if (isDurationSeekMode) {
                            exitDurationSeekMode()
                        }
                        showFunctionLayout()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (isFunctionLayoutVisible) {
                        handleFunctionNavUp()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NOTIFICATION,
                KeyEvent.KEYCODE_SEARCH -> {
                    if (!isFunctionLayoutVisible) {
                        if (loadingContainer.visibility == View.VISIBLE) {
                            return true
                        }
                        if (isControlsVisible) {
                            handleControlsCenterKey()
                            return true
                        }
                        showControls()
                        return true
                    }
                }
                // With the chrome up, left and right are handled here, so SeekBarKeyListener and
                // the onKeyDown branches rarely see them.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (isControlsVisible && !isFunctionLayoutVisible) {
                        handleControlsDpadHorizontal(event.keyCode, event)
                        return true
                    }
                }
            }
            KeyEvent.ACTION_UP -> when (event.keyCode) {
                // Key release ends a long press or restyles the bar, and is consumed while the
                // chrome is up.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (isControlsVisible && !isFunctionLayoutVisible) {
                        if (isDurationSeekMode) {
                            stopLongPressSeek()
                            updateDurationBarVisualState()
                            return true
                        }
                        if (isLongPressing) {
                            stopLongPressSeek()
                        }
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Handles only left and right: key-down goes through handleControlsDpadHorizontal, and key-up
     * is consumed.
     */
    private inner class SeekBarKeyListener : View.OnKeyListener {

        override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event == null || (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)) {
                return false
            }
            if (event.action != KeyEvent.ACTION_DOWN) {
                return true
            }
            handleControlsDpadHorizontal(keyCode, event)
            return true
        }
    }

    /**
     * Any focus gain or loss restyles the bar, switching between the 1.1 and 1.0 vertical scale.
     */
    private inner class SeekBarFocusListener : View.OnFocusChangeListener {

        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            updateDurationBarVisualState()
        }
    }
}
