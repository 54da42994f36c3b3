/*
 * Shows one series' detail screen and starts playback of its episodes. Intent extras fill the
 * header first, then the repository's series info replaces it and fills the season strip, the
 * episode list and a cast row fetched from TMDB in the background. seriesInfo and sortedSeasonKeys
 * are the shared state: populateSeriesInfo sets them, and season selection, the Watch button and
 * playEpisode read them, so those actions do nothing until the load succeeds. Choosing an episode
 * builds a playlist across every season and opens VodPlayerActivity with it as JSON extras.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.data.FavoritesManager
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.SeriesEpisodeInfo
import com.studio.gpcpro.iptv.model.SeriesInfo
import com.studio.gpcpro.iptv.model.tmdb.TmdbCastMember
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.vod.adapter.ActorMovieAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.CastAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.EpisodeDetailAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.SeasonDetailAdapter
import com.studio.gpcpro.iptv.ui.vod.model.VodEpisode

import com.studio.gpcpro.iptv.api.TmdbClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * Holds no saved state across recreation, so each creation reloads everything from the intent and
 * the network.
 */
class EpisodeActivity : AppCompatActivity() {

    // Views
    private lateinit var ivBackgroundPoster: ImageView
    private lateinit var ivSeriesPoster: ImageView
    private lateinit var tvSeriesTitle: TextView
    private lateinit var tvSeriesInfo: TextView
    private lateinit var tvSeriesSynopsis: TextView
    private lateinit var tvCastLabel: TextView
    /**
     * A TextView used as a button; it gets initial focus so a remote's center key starts playback.
     */
    private lateinit var btnWatch: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var rvSeasons: RecyclerView
    private lateinit var rvEpisodes: RecyclerView
    /**
     * Visible from the start of loadSeriesInfo until the request either succeeds or fails.
     */
    private lateinit var loadingOverlay: View

    // Adaptadores
    private lateinit var seasonAdapter: SeasonDetailAdapter
    private lateinit var episodeAdapter: EpisodeDetailAdapter

    // Gerenciadores
    private lateinit var session: SessionManager
    private lateinit var repository: IptvRepository
    private lateinit var favoritesManager: FavoritesManager

    // Dados
    private var seriesId: Int = 0
    /**
     * Fallback title when the API gives no name; also used in the player title and as the TMDB
     * search term.
     */
    private var seriesName: String = ""
    /**
     * Null until getSeriesInfo succeeds, and stays null after a failure.
     */
    private var seriesInfo: SeriesInfo? = null
    private var currentSeasonIndex: Int = 0
    /**
     * Season keys in numeric order; a position in the season adapter is an index into this list,
     * and playEpisode walks it to order the playlist.
     */
    private var sortedSeasonKeys: List<String> = emptyList()

    // Elenco + Filmografia (TMDB)
    private lateinit var tvCastSectionTitle: TextView
    private lateinit var rvCast: RecyclerView
    private lateinit var llFilmographySection: LinearLayout
    private lateinit var tvFilmographyTitle: TextView
    private lateinit var rvFilmography: RecyclerView
    internal lateinit var castAdapter: CastAdapter
    internal lateinit var filmographyAdapter: ActorMovieAdapter

    /**
     * Keys callers put in the launching intent; EXTRA_SERIES_ID must be non-zero or the screen
     * closes.
     */
    companion object {
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_COVER = "series_cover"
        const val EXTRA_SERIES_PLOT = "series_plot"
        const val EXTRA_SERIES_CAST = "series_cast"
        const val EXTRA_SERIES_GENRE = "series_genre"
        const val EXTRA_SERIES_RATING = "series_rating"
        private const val TAG = "EpisodeActivity"
    }

    /**
     * Order matters: initViews must assign the lateinit views before initData writes to them, and
     * loadSeriesInfo needs the repository and seriesId that initData sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFullscreen()
        setContentView(R.layout.activity_vod_episodio)
        // Aplica as cores do tema à activity
        AppThemeColors.applyToActivity(this)
        initViews()
        initData()
        loadSeriesInfo()
        setupBackButton()
    }

    /**
     * Hides the action bar and status bar, keeps the screen on, and uses immersive sticky mode so
     * swiped-in system bars hide again by themselves.
     */
    private fun setupFullscreen() {
        supportActionBar?.hide()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )
    }

    private fun initViews() {
        ivBackgroundPoster = findViewById(R.id.iv_background_poster)
        ivSeriesPoster = findViewById(R.id.iv_series_poster)
        tvSeriesTitle = findViewById(R.id.tv_series_title)
        tvSeriesInfo = findViewById(R.id.tv_series_info)
        tvSeriesSynopsis = findViewById(R.id.tv_series_synopsis)
        tvCastLabel = findViewById(R.id.tv_cast_label)
        btnWatch = findViewById(R.id.btn_watch)
        btnFavorite = findViewById(R.id.btn_favorite)
        rvSeasons = findViewById(R.id.rv_seasons)
        rvEpisodes = findViewById(R.id.rv_episodes)
        loadingOverlay = findViewById(R.id.loading_overlay)

        // Setup Seasons RecyclerView
        seasonAdapter = SeasonDetailAdapter(this) { index ->
            onSeasonSelected(index)
        }
        // Season chips scroll horizontally; a tap forwards its index to onSeasonSelected.
        rvSeasons.layoutManager = object : LinearLayoutManager(this@EpisodeActivity, HORIZONTAL, false) {}
        rvSeasons.adapter = seasonAdapter

        // Setup Episodes RecyclerView
        episodeAdapter = EpisodeDetailAdapter(this) { episode, index ->
            playEpisode(episode, index)
        }
        // A tap passes both the episode and its adapter position; playEpisode uses the position
        // only when the episode has no number.
        rvEpisodes.layoutManager = object : LinearLayoutManager(this@EpisodeActivity, VERTICAL, false) {}
        rvEpisodes.adapter = episodeAdapter

        // Setup Elenco + Filmografia (TMDB)
        tvCastSectionTitle = findViewById(R.id.tv_cast_section_title)
        rvCast = findViewById(R.id.rv_cast)
        llFilmographySection = findViewById(R.id.ll_filmography_section)
        tvFilmographyTitle = findViewById(R.id.tv_filmography_title)
        rvFilmography = findViewById(R.id.rv_filmography)

        // Tapping an actor opens the filmography section below the cast row.
        castAdapter = CastAdapter { actor -> onActorClicked(actor) }
        rvCast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvCast.adapter = castAdapter

        // Starts empty; loadActorFilmography fills it after an actor is tapped.
        filmographyAdapter = ActorMovieAdapter()
        rvFilmography.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvFilmography.adapter = filmographyAdapter
    }

    private fun initData() {
        session = SessionManager(this)
        repository = IptvRepository(session)
        favoritesManager = FavoritesManager(this)

        // Obter dados do Intent
        seriesId = intent.getIntExtra(EXTRA_SERIES_ID, 0)
        // A missing name becomes an empty string so later string templates never print "null".
        seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: ""
        val seriesCover = intent.getStringExtra(EXTRA_SERIES_COVER)
        val plot = intent.getStringExtra(EXTRA_SERIES_PLOT)
        val cast = intent.getStringExtra(EXTRA_SERIES_CAST)
        val genre = intent.getStringExtra(EXTRA_SERIES_GENRE)
        val rating = intent.getStringExtra(EXTRA_SERIES_RATING)

        // Preencher UI com dados iniciais
        tvSeriesTitle.text = seriesName
        // Placeholder until populateSeriesInfo or the error path in loadSeriesInfo replaces it.
        tvSeriesInfo.text = "Carregando..."
        tvSeriesSynopsis.text = plot ?: ""
        // The label stays empty when no cast came in the intent; the API cast can still fill it
        // later.
        tvCastLabel.text = if (cast.isNullOrEmpty()) "" else "Elenco: $cast"

        // Carregar poster
        if (!seriesCover.isNullOrEmpty()) {
            // The same cover goes to both the poster and the blurred background;
            // populateSeriesInfo may later swap the background for a TMDB backdrop.
            Glide.with(this)
                .load(seriesCover)
                .centerCrop()
                .into(ivSeriesPoster)

            Glide.with(this)
                .load(seriesCover)
                .centerCrop()
                .into(ivBackgroundPoster)
        }

        // Setup buttons
        btnWatch.setOnClickListener {
            playFirstEpisode()
        }

        btnFavorite.setOnClickListener {
            toggleFavorite()
        }

        // Shows the stored favorite state as soon as the screen opens.
        updateFavoriteButton()

        // Focus inicial
        btnWatch.requestFocus()

        // Validar seriesId
        if (seriesId == 0) {
            // getIntExtra returns its default 0 when the extra is absent, so a launch without an
            // ID lands here.
            Toast.makeText(this, "Erro: ID da série não encontrado", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Runs the request on lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    private fun loadSeriesInfo() {
        loadingOverlay.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val info = repository.getSeriesInfo(seriesId)
                // Stored before populating, because onSeasonSelected, called from
                // populateSeriesInfo, reads episodes through this field.
                seriesInfo = info

                runOnUiThread {
                    // Skips view updates if the activity has already been destroyed by the time
                    // the result is posted.
                    if (!isDestroyed) {
                        populateSeriesInfo(info)
                        loadingOverlay.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // On failure seriesInfo stays null, so the Watch button and season chips have no
                // effect.
                Log.e(TAG, "Erro ao carregar série: ${e.message}")
                runOnUiThread {
                    if (!isDestroyed) {
                        loadingOverlay.visibility = View.GONE
                        tvSeriesInfo.text = "Erro ao carregar episódios"
                    }
                }
            }
        }
    }

    private fun populateSeriesInfo(info: SeriesInfo) {
        // Preencher informações da série
        info.info?.let { seriesData ->
            tvSeriesTitle.text = seriesData.name ?: seriesName
            // Só usar plot da API se contiver "Sinopse"
            val apiPlot = seriesData.plot
            // The intent's plot is kept unless the API plot contains the word "Sinopse", in any
            // case; a TMDB overview may still replace either later.
            if (apiPlot != null && apiPlot.contains("Sinopse", ignoreCase = true)) {
                tvSeriesSynopsis.text = apiPlot
            }
            // Elenco informado pelo servidor
            if (!seriesData.cast.isNullOrEmpty()) {
                tvCastLabel.text = "Elenco: ${seriesData.cast}"
            }

            // Tentar usar backdrop_path do TMDB
            val backdropPath = seriesData.backdropPath?.firstOrNull()
            // Only the first backdrop entry is tried; empty values and the literal text "None" are
            // skipped and keep the cover as background.
            if (!backdropPath.isNullOrEmpty() && backdropPath != "None") {
                // TMDB returns a relative path, so it is appended to the image base URL at width
                // 780.
                val tmdbUrl = "https://image.tmdb.org/t/p/w780$backdropPath"
                Glide.with(this)
                    .load(tmdbUrl)
                    .centerCrop()
                    .into(ivBackgroundPoster)
            }

            // Replaces only the poster; the background keeps either the intent cover or the TMDB
            // backdrop.
            seriesData.cover?.let { cover ->
                if (!cover.isNullOrEmpty()) {
                    Glide.with(this)
                        .load(cover)
                        .centerCrop()
                        .into(ivSeriesPoster)
                }
            }
        }

        // Processar temporadas e episódios
        info.episodes?.takeIf { it.isNotEmpty() }?.let { episodesMap ->
            // Ordenar temporadas numericamente (1, 2, 3...) em vez de alfabeticamente
            sortedSeasonKeys = episodesMap.keys.sortedWith { a, b ->
                val aNum = a.toIntOrNull() ?: Int.MAX_VALUE
                // Non-numeric keys become Int.MAX_VALUE and sort after all numbered seasons; keys
                // "10", "2", "1", "x" come out as "1", "2", "10", "x".
                val bNum = b.toIntOrNull() ?: Int.MAX_VALUE
                aNum.compareTo(bNum)
            }
            // Labels are built in the same order as sortedSeasonKeys, so a chip index maps
            // straight to a key.
            val seasons = sortedSeasonKeys.map { "Temporada $it" }

            // Contar total de episódios
            var totalEpisodes = 0
            // Counts raw list sizes before deduplication, so the total can be higher than the
            // number of rows shown.
            episodesMap.values.forEach { episodes ->
                totalEpisodes += episodes.size
            }

            // For example, three seasons of eight episodes each read "3 temporadas • 24
            // episódios".
            tvSeriesInfo.text = "${sortedSeasonKeys.size} temporadas • $totalEpisodes episódios"

            // Atualizar adapter
            seasonAdapter.setSeasons(seasons)

            // Selecionar primeira temporada por padrão
            onSeasonSelected(0)

            // Carregar elenco via TMDB (não bloqueia a UI)
            loadCastFromTmdb(info.info?.name ?: seriesName)
        } ?: run {
            // When episodes are null or empty, no season is selected and the TMDB cast lookup is
            // never started.
            tvSeriesInfo.text = "Nenhum episódio disponível"
        }
    }

    /**
     * Runs on the IO dispatcher; every view change goes through runOnUiThread with an isDestroyed
     * check.
     */
    private fun loadCastFromTmdb(seriesTitle: String) {
        Log.d(TAG, "loadCastFromTmdb chamado: '$seriesTitle'")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Removes a four-digit year in parentheses and any bracketed tag, so "Show (2019)
                // [4K]" is searched as "Show".
                val cleanTitle = seriesTitle
                    .replace(Regex("""\(\d{4}\)"""), "")
                    .replace(Regex("""\[[^\]]*\]"""), "")
                    .trim()
                Log.d(TAG, "TMDB buscando série: '$cleanTitle'")

                val searchResult = TmdbClient.service.searchTv(cleanTitle)
                // Takes the first search hit without checking it further; no hit ends the lookup
                // with nothing changed.
                val series = searchResult.results?.firstOrNull()
                if (series == null) {
                    Log.w(TAG, "TMDB: Nenhuma série encontrada para '$cleanTitle'")
                    return@launch
                }
                Log.d(TAG, "TMDB série encontrada: ${series.name} (ID: ${series.id})")

                // A second request by TMDB ID provides the overview and credits used below.
                val detail = TmdbClient.service.getTvShowDetails(series.id)

                // Sinopse do TMDB substitui a atual quando disponível
                detail.overview?.let { overview ->
                    if (overview.isNotEmpty()) {
                        // A non-empty TMDB overview overwrites whichever synopsis was shown
                        // before.
                        runOnUiThread {
                            if (!isDestroyed) tvSeriesSynopsis.text = overview
                        }
                    }
                }

                // Elenco (atores)
                val cast = detail.credits?.cast
                Log.d(TAG, "TMDB cast count: ${cast?.size ?: 0}")
                if (!cast.isNullOrEmpty()) {
                    runOnUiThread {
                        if (!isDestroyed) {
                            tvCastSectionTitle.visibility = View.VISIBLE
                            rvCast.visibility = View.VISIBLE
                            // At most the first ten cast members are shown, in TMDB's order.
                            val elenco = cast.take(10)
                            castAdapter.setCastList(elenco)
                            Log.d(TAG, "TMDB elenco exibido: ${elenco.map { it.name }}")
                        }
                    }
                }
            } catch (e: Exception) {
                // Any network or parsing failure is only logged; the cast section is simply never
                // made visible.
                Log.e(TAG, "Erro ao buscar elenco TMDB: ${e.message}", e)
            }
        }
    }

    /**
     * Clears the previous actor's titles first so they are not shown while the new list loads.
     */
    private fun onActorClicked(actor: TmdbCastMember) {
        llFilmographySection.visibility = View.VISIBLE
        tvFilmographyTitle.text = "Filmografia de ${actor.name}"
        filmographyAdapter.setItems(emptyList())
        lifecycleScope.launch {
            // Runs on lifecycleScope, so the load stops if the activity is destroyed.
            com.studio.gpcpro.iptv.util.loadActorFilmography(actor, this@EpisodeActivity, filmographyAdapter, session, this@EpisodeActivity)
        }
    }
    /**
     * Also called from populateSeriesInfo with index 0 to show the first season by default.
     */
    private fun onSeasonSelected(seasonIndex: Int) {
        currentSeasonIndex = seasonIndex
        seasonAdapter.setSelectedSeason(seasonIndex)

        seriesInfo?.episodes?.let { episodesMap ->
            if (seasonIndex < sortedSeasonKeys.size) {
                val seasonKey = sortedSeasonKeys[seasonIndex]
                val episodes = episodesMap[seasonKey] ?: emptyList()
                // Episodes without a number sort as 0 and appear first, then repeats of the same
                // number are collapsed.
                val sortedEpisodes = dedupeEpisodes(
                    episodes.sortedBy { it.episodeNum ?: 0 }
                )

                // Debug: logar info do primeiro episódio para verificar imagens
                sortedEpisodes.firstOrNull()?.let { ep ->
                    Log.d(TAG, "Episode: title=${ep.title}, info=${ep.info}, movieImage=${ep.info?.movieImage}, coverBig=${ep.info?.coverBig}")
                }

                // Passar a capa da série para o adapter
                seriesInfo?.info?.let { info ->
                    episodeAdapter.setSeriesCover(info.cover)
                }

                // The list shown here is the same one the playlist in playEpisode is built from.
                episodeAdapter.setEpisodes(sortedEpisodes)
            }
        }
    }

    /**
     * position is the episode's row in the current season, used only when the episode has no
     * number.
     */
    private fun playEpisode(episode: SeriesEpisodeInfo, position: Int) {
        // An episode without an ID cannot form a stream URL, so the tap does nothing.
        val episodeId = episode.id ?: return
        // Defaults to the "mp4" extension when the server gives none.
        val ext = episode.containerExtension ?: "mp4"
        val streamUrl = repository.buildSeriesStreamUrl(episodeId, ext)

        val seasonNum = episode.season ?: 1
        // Without a number, row 0 becomes episode 1, row 1 episode 2, and so on.
        val episodeNum = episode.episodeNum ?: (position + 1)
        val episodeTitle = episode.title

        Log.d(TAG, "Playing: S${seasonNum}E${episodeNum} - $streamUrl")

        // Montar playlist de todos os episódios (todas as temporadas na ordem correta)
        val globalEpisodes = mutableListOf<VodEpisode>()
        // Index into the playlist of the tapped episode, sent to the player as
        // current_episode_index.
        var globalCurrentIndex = 0
        val playSeriesInfo = seriesInfo
        val episodesMap = playSeriesInfo?.episodes

        if (playSeriesInfo != null && episodesMap != null) {
            // Advances only when an episode is added, so it always equals that episode's position
            // in globalEpisodes.
            var idx = 0
            for (seasonKey in sortedSeasonKeys) {
                // A non-numeric season key is labelled season 1 in the playlist.
                val sNum = seasonKey.toIntOrNull() ?: 1
                // Sorted and with repeats collapsed as in the season view, so the playlist matches
                // the visible list and its fallback numbers.
                val eps = episodesMap[seasonKey]?.sortedBy { it.episodeNum ?: 0 }?.let { dedupeEpisodes(it) } ?: continue
                // Incremented before the ID check, so fallback numbers keep matching row positions
                // even when ID-less rows are skipped.
                var epIdx = 0
                for (ep in eps) {
                    epIdx++
                    val epNum = ep.episodeNum ?: epIdx
                    val eid = ep.id ?: continue
                    val extStr = ep.containerExtension ?: "mp4"
                    val url = repository.buildSeriesStreamUrl(eid, extStr)
                    // Series 42, season 2, episode 5 gives "42_s2e5".
                    val epId = "${seriesId}_s${sNum}e${epNum}"
                    val epTitle = ep.title ?: "Episódio $epNum"
                    // A missing duration becomes 0 seconds.
                    val dur = (ep.info?.durationSecs ?: 0).toLong()
                    globalEpisodes.add(VodEpisode(
                        episodeId = epId,
                        seasonNumber = sNum,
                        episodeNumber = epNum,
                        title = epTitle,
                        streamUrl = url,
                        durationSeconds = dur,
                        coverUrl = playSeriesInfo.info?.cover ?: "",
                        backdropUrl = ep.info?.movieImage ?: ""
                    ))
                    // Matches on season and episode number, not identity. If nothing matches, the
                    // index stays 0.
                    if (sNum == seasonNum && epNum == episodeNum) {
                        // Tapping S2E3 in a series with eight episodes in season 1 sets the index
                        // to 10.
                        globalCurrentIndex = idx
                    }
                    idx++
                }
            }
        }

        // Montar JSON da playlist
        val episodesJson = JSONArray()
        // The player receives the whole playlist as one JSON array string.
        for (ep in globalEpisodes) {
            episodesJson.put(ep.toJson())
        }

        // Montar JSON de temporadas com números reais
        val seasonsJson = JSONArray()
        // One entry per season in playlist order; non-numeric keys become 1, the same as in the
        // playlist.
        for (sk in sortedSeasonKeys) {
            seasonsJson.put(sk.toIntOrNull() ?: 1)
        }

        // Abrir player com lista de episódios (global)
        val intent = Intent(this, VodPlayerActivity::class.java).apply {
            // The tapped episode's URL is sent separately from the playlist.
            putExtra("vod_url", streamUrl)
            putExtra("vod_title", "$seriesName - S${seasonNum}E${episodeNum}")
            putExtra("vod_poster", playSeriesInfo?.info?.cover)
            // Sent as an Int here, while playlist durations are Long.
            putExtra("vod_duration", episode.info?.durationSecs ?: 0)
            putExtra("episodes_json", episodesJson.toString())
            putExtra("seasons_json", seasonsJson.toString())
            putExtra("current_episode_index", globalCurrentIndex)
            // The series ID is sent as a String under this key, unlike the Int this screen
            // receives.
            putExtra("series_id", seriesId.toString())
            putExtra("series_name", seriesName)
            putExtra("season_number", seasonNum)
            putExtra("episode_number", episodeNum)
        }
        startActivity(intent)
    }

    /**
     * toggleSeriesFavorite returns the new state, which picks the toast text.
     */
    private fun toggleFavorite() {
        val isNowFavorite = favoritesManager.toggleSeriesFavorite(seriesId)
        updateFavoriteButton()

        val message = if (isNowFavorite) "Adicionado aos favoritos" else "Removido dos favoritos"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The star character and text reflect whatever FavoritesManager currently stores for seriesId.
     */
    private fun updateFavoriteButton() {
        if (favoritesManager.isSeriesFavorite(seriesId)) {
            btnFavorite.text = "★  FAVORITO"
        } else {
            btnFavorite.text = "☆  FAVORITAR"
        }
    }

    /**
     * Does nothing until a load has succeeded and produced at least one season.
     */
    private fun playFirstEpisode() {
        // Encontrar primeiro episódio da primeira temporada
        seriesInfo?.episodes?.let { episodesMap ->
            if (sortedSeasonKeys.isNotEmpty()) {
                val firstSeasonKey = sortedSeasonKeys[0]
                val episodes = episodesMap[firstSeasonKey]
                // Not deduplicated, unlike the season view; the lowest-numbered episode, or one
                // with no number, is chosen.
                val sortedEpisodes = episodes?.sortedBy { it.episodeNum ?: 0 }

                // Passes position 0, so an unnumbered first episode is played as episode 1.
                sortedEpisodes?.firstOrNull()?.let { firstEpisode ->
                    playEpisode(firstEpisode, 0)
                }
            }
        }
    }

    /**
     * Back closes the screen immediately; any other key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Keeps one episode per key, preferring one with an image; with number 1 twice, first without
     * image and second with one, the second is kept.
     */
    private fun dedupeEpisodes(episodes: List<SeriesEpisodeInfo>): List<SeriesEpisodeInfo> {
        val seen = LinkedHashMap<Any, SeriesEpisodeInfo>()
        for (episode in episodes) {
            // The key is the episode number, then the ID, then the object itself, so episodes with
            // neither are never merged.
            val key = episode.episodeNum ?: episode.id ?: episode
            val existing = seen[key]
            // An existing entry that has an image wins; otherwise the later episode replaces it
            // while LinkedHashMap keeps the first occurrence's position.
            if (existing != null && episodeHasImage(existing)) continue
            seen[key] = episode
        }
        return seen.values.toList()
    }

    /**
     * True when the episode's info has a non-empty movieImage or, failing that, a non-empty
     * coverBig.
     */
    private fun episodeHasImage(episode: SeriesEpisodeInfo): Boolean {
        val info = episode.info ?: return false
        val movieImage = info.movieImage
        if (!movieImage.isNullOrEmpty()) return true
        val coverBig = info.coverBig
        return !coverBig.isNullOrEmpty()
    }

    /**
     * If the layout has no btnBack view, findViewById returns null and no listener is set.
     */
    private fun setupBackButton() {
        val btnBack = findViewById<View>(R.id.btnBack)
        btnBack?.setOnClickListener { finish() }
    }
}
