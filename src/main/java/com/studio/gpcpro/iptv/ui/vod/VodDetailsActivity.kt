/*
 * Shows the details screen for one VOD movie: it fills the title, rating and poster straight from
 * the launching intent, then fetches the full record from the IPTV repository on a background
 * coroutine and overwrites those fields. After that fetch, or after it fails, it searches TMDB
 * with a cleaned title, takes the first match, and shows its overview and up to ten cast members.
 * Clicking a cast member loads that actor's filmography into a second horizontal list. Favorites
 * are toggled through FavoritesManager and keyed by the stream id. Play builds a stream URL and
 * passes it, with title, poster and duration, to VodPlayerActivity.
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
import com.studio.gpcpro.iptv.api.TmdbClient
import com.studio.gpcpro.iptv.data.FavoritesManager
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.VodInfo
import com.studio.gpcpro.iptv.model.tmdb.TmdbCastMember
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.vod.adapter.ActorMovieAdapter
import com.studio.gpcpro.iptv.ui.vod.adapter.CastAdapter
import com.studio.gpcpro.iptv.util.VodDurationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Activity de detalhes do filme VOD.
 * Exibe informações completas do filme e permite assistir.
 */
class VodDetailsActivity : AppCompatActivity() {

    /**
     * Created in initData; the repository serves both the detail fetch and the stream URL built in
     * playMovie.
     */
    private lateinit var session: SessionManager
    private lateinit var repository: IptvRepository
    private lateinit var favoritesManager: FavoritesManager

    private lateinit var ivBackdrop: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvYear: TextView
    private lateinit var tvCategory: TextView
    private lateinit var tvRating: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvSynopsis: TextView
    private lateinit var tvCastLabel: TextView
    private lateinit var btnPlay: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var loadingOverlay: View

    // Elenco (CAST)
    private lateinit var tvCastSectionTitle: TextView
    private lateinit var rvCast: RecyclerView
    private lateinit var castAdapter: CastAdapter

    // Filmografia (outros filmes do ator)
    private lateinit var llFilmographySection: LinearLayout
    private lateinit var tvFilmographyTitle: TextView
    private lateinit var rvFilmography: RecyclerView
    private lateinit var filmographyAdapter: ActorMovieAdapter

    /**
     * Zero marks a missing id, and initData then closes the screen with a toast.
     */
    private var streamId: Int = 0
    /**
     * Used when the intent has no extension, and passed to buildVodStreamUrl.
     */
    private var containerExtension: String = "mp4"
    private var streamName: String = ""
    /**
     * Assigned on the IO coroutine once getVodInfo returns; until then it is null, so playMovie
     * falls back to intent values.
     */
    private var vodInfo: VodInfo? = null

    /**
     * Callers must put the stream id as an Int and the other extras as Strings, because initData
     * reads them with getIntExtra and getStringExtra.
     */
    companion object {
        private const val TAG = "VodDetailsActivity"
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_STREAM_NAME = "stream_name"
        const val EXTRA_STREAM_ICON = "stream_icon"
        const val EXTRA_CONTAINER_EXT = "container_extension"
        const val EXTRA_STREAM_RATING = "stream_rating"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFullscreen()
        setContentView(R.layout.activity_vod_details)

        // initViews must run first, since initData and loadDetails write to the views; loadDetails
        // needs the streamId and repository that initData sets.
        initViews()
        initData()
        loadDetails()
        AppThemeColors.applyToActivity(this)
        setupBackButton()
    }

    /**
     * Runs before setContentView. Passing the same flags as both value and mask turns them on
     * without changing other window flags, and KEEP_SCREEN_ON stops the display from sleeping on
     * this screen.
     */
    private fun setupFullscreen() {
        supportActionBar?.hide()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly; they then hide again without a
        // layout change.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )
    }

    private fun initViews() {
        ivBackdrop = findViewById(R.id.iv_movie_backdrop)
        tvTitle = findViewById(R.id.tv_title)
        tvYear = findViewById(R.id.tv_year)
        tvCategory = findViewById(R.id.tv_category)
        tvRating = findViewById(R.id.tv_rating)
        tvDuration = findViewById(R.id.tv_duration)
        tvSynopsis = findViewById(R.id.tv_synopsis)
        tvCastLabel = findViewById(R.id.tv_cast_label)
        btnPlay = findViewById(R.id.btn_play)
        btnFavorite = findViewById(R.id.btn_favorite)
        loadingOverlay = findViewById(R.id.loading_overlay)

        // Elenco (CAST)
        tvCastSectionTitle = findViewById(R.id.tv_cast_section_title)
        rvCast = findViewById(R.id.rv_cast)
        
        // Filmografia
        llFilmographySection = findViewById(R.id.ll_filmography_section)
        tvFilmographyTitle = findViewById(R.id.tv_filmography_title)
        rvFilmography = findViewById(R.id.rv_filmography)
        
        // Cast item clicks go to onActorClicked, which fills the filmography list below.
        castAdapter = CastAdapter { actor -> onActorClicked(actor) }
        rvCast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvCast.adapter = castAdapter

        // Starts empty; loadActorFilmography fills it after an actor is clicked.
        filmographyAdapter = ActorMovieAdapter()
        rvFilmography.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvFilmography.adapter = filmographyAdapter
    }

    private fun initData() {
        session = SessionManager(this)
        repository = IptvRepository(session)
        favoritesManager = FavoritesManager(this)

        // The default 0 is the missing-id case checked at the end of this method.
        streamId = intent.getIntExtra(EXTRA_STREAM_ID, 0)
        streamName = intent.getStringExtra(EXTRA_STREAM_NAME) ?: ""
        containerExtension = intent.getStringExtra(EXTRA_CONTAINER_EXT) ?: "mp4"
        val streamIcon = intent.getStringExtra(EXTRA_STREAM_ICON)
        val streamRating = intent.getStringExtra(EXTRA_STREAM_RATING)

        // Pre-popula com dados do intent (exibidos imediatamente)
        tvTitle.text = streamName
        tvYear.text = ""
        tvCategory.text = ""
        // A star is added only when a rating came in; populateDetails may later replace it or hide
        // the view.
        tvRating.text = if (!streamRating.isNullOrEmpty()) "★ $streamRating" else ""
        tvDuration.text = ""
        // Kept hidden until VodDurationHelper applies a duration from the full details.
        tvDuration.visibility = View.GONE
        tvSynopsis.text = "Carregando..."
        tvCastLabel.text = ""

        // The intent icon serves as a first backdrop; populateDetails may load a different image
        // into the same view.
        if (!streamIcon.isNullOrEmpty()) {
            Glide.with(this)
                .load(streamIcon)
                .centerCrop()
                .into(ivBackdrop)
        }

        // Botões
        btnPlay.setOnClickListener { playMovie() }
        btnFavorite.setOnClickListener { toggleFavorite() }

        // Shows the stored state before any toggle happens.
        updateFavoriteButton()

        // Foco automático no botão de assistir
        btnPlay.requestFocus()

        // With no usable id nothing can be fetched or played, so the screen ends here.
        if (streamId == 0) {
            Toast.makeText(this, "Erro: ID do filme não encontrado", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
    }

    /**
     * The overlay is shown here and hidden on both the success and the failure path. Results are
     * posted with runOnUiThread and guarded by isDestroyed, so a closed screen is not touched. On
     * success, populateDetails starts the TMDB lookup; on failure, the lookup uses the intent
     * name, and only when that name is not empty.
     */
    private fun loadDetails() {
        loadingOverlay.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val info = repository.getVodInfo(streamId)
                // Written from the IO thread and read later by playMovie on the main thread.
                vodInfo = info

                runOnUiThread {
                    if (!isDestroyed) {
                        populateDetails(info)
                        loadingOverlay.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao carregar detalhes: ${e.message}")
                runOnUiThread {
                    if (!isDestroyed) {
                        loadingOverlay.visibility = View.GONE
                        tvSynopsis.text = "Não foi possível carregar detalhes"
                        if (streamName.isNotEmpty()) {
                            loadCastFromTmdb(streamName)
                        }
                    }
                }
            }
        }
    }

    /**
     * When the response has no info block, the method returns at once. The intent values and the
     * loading text remain, and no TMDB lookup starts.
     */
    private fun populateDetails(info: VodInfo) {
        val details = info.info ?: return

        // Prefers the provider name, then the title, then the name from the intent.
        tvTitle.text = details.name ?: details.title ?: streamName

        // Descrição (Sinopse)
        val plot = details.plot ?: ""
        // The provider plot is shown as it is; the TMDB overview may replace it later.
        tvSynopsis.text = plot

        // Categoria/Gênero
        tvCategory.text = details.genre ?: ""

        // Duração usando centralizador
        VodDurationHelper.applyDuration(tvDuration, details)

        // Rating
        val rating = details.rating
        // A rating of "0" counts as none, so the view is hidden, together with any rating shown
        // from the intent.
        if (!rating.isNullOrEmpty() && rating != "0") {
            tvRating.text = "★ $rating"
            tvRating.visibility = View.VISIBLE
        } else {
            tvRating.visibility = View.GONE
        }

        // Ano
        val releaseDate = details.releaseDate
        if (!releaseDate.isNullOrEmpty()) {
            // Keeps only the year, so "2019-05-03" becomes "2019"; with no date the year stays
            // empty.
            tvYear.text = releaseDate.take(4)
        }

        // Elenco
        val cast = details.cast
        if (!cast.isNullOrEmpty()) {
            // With no provider cast, the label stays empty.
            tvCastLabel.text = "Elenco: $cast"
        }

        // Backdrop prioritizando TMDB
        val tmdbBackdropPath = details.backdropPath?.firstOrNull()?.takeIf { it != "None" }
        val backdropUrl = when {
            !tmdbBackdropPath.isNullOrEmpty() -> "https://image.tmdb.org/t/p/w780$tmdbBackdropPath"
            else -> details.movieImage ?: details.coverBig
        }
        
        if (!backdropUrl.isNullOrEmpty()) {
            Glide.with(this)
                .load(backdropUrl)
                .centerCrop()
                .into(ivBackdrop)
        }

        // Busca elenco reforçado via TMDB
        loadCastFromTmdb(details.name ?: details.title ?: streamName)
    }
    
    /**
     * Busca elenco (cast) do TMDB para o filme.
     */
    private fun loadCastFromTmdb(movieTitle: String) {
        // Runs on IO and touches views only through runOnUiThread after an isDestroyed check.
        Log.d(TAG, "loadCastFromTmdb chamado: '$movieTitle'")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. Limpa o título (Remove ano e tags)
                val cleanTitle = movieTitle
                    .replace(Regex("""\(\d{4}\)"""), "")
                    .replace(Regex("""\[[^\]]*\]"""), "")
                    .trim()

                Log.d(TAG, "TMDB buscando filme: '$cleanTitle'")
                
                // 2. Busca ID do filme
                val searchResult = TmdbClient.service.searchMovie(cleanTitle)
                // Only the first search result is used; with no match the coroutine simply ends.
                val movie = searchResult.results?.firstOrNull() ?: run {
                    Log.w(TAG, "TMDB: Nenhum filme encontrado para '$cleanTitle'")
                    return@launch
                }
                
                Log.d(TAG, "TMDB filme encontrado: ${movie.title} (ID: ${movie.id})")

                // 3. Busca detalhes (Elenco e Sinopse)
                val details = TmdbClient.service.getMovieDetails(movie.id)
                
                // Sinopse do TMDB
                val overview = details.overview
                // A non-empty TMDB overview replaces whatever synopsis is shown, whether the
                // provider plot or the failure message.
                if (!overview.isNullOrEmpty()) {
                    runOnUiThread {
                        if (!isDestroyed && ::tvSynopsis.isInitialized) tvSynopsis.text = overview
                    }
                }

                val castList = details.credits?.cast
                Log.d(TAG, "TMDB cast count: ${castList?.size ?: 0}")
                
                // The cast section stays hidden unless TMDB returns cast, and at most the first
                // ten members are shown.
                if (!castList.isNullOrEmpty()) {
                    runOnUiThread {
                        if (!isDestroyed) {
                            tvCastSectionTitle.visibility = View.VISIBLE
                            rvCast.visibility = View.VISIBLE
                            castAdapter.setCastList(castList.take(10))
                            Log.d(TAG, "TMDB elenco exibido: ${castList.take(10).map { it.name }}")
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure is only logged, and the screen keeps what it already shows.
                Log.e(TAG, "Erro ao buscar elenco TMDB: ${e.message}", e)
            }
        }
    }
    
    /**
     * Chamado quando um ator é clicado - busca filmografia
     */
    private fun onActorClicked(actor: TmdbCastMember) {
        // Mostra seção de filmografia
        llFilmographySection.visibility = View.VISIBLE
        // The list is cleared before the new load, so the previous actor's movies do not stay
        // visible while this one loads.
        tvFilmographyTitle.text = "Filmografia de ${actor.name}"
        
        // Limpa adapter anterior
        filmographyAdapter.setItems(emptyList())
        
        // Busca filmografia (usando lifecycleScope para ciclo de vida correto)
        lifecycleScope.launch {
            // Runs on the main dispatcher; the activity is passed as both lifecycle owner and
            // context.
            com.studio.gpcpro.iptv.util.loadActorFilmography(
                actor = actor,
                lifecycleScope = this@VodDetailsActivity,
                filmographyAdapter = filmographyAdapter,
                session = session,
                context = this@VodDetailsActivity
            )
        }
    }

    private fun toggleFavorite() {
        // The return value is taken as the new state, where true means the stream is now a
        // favorite.
        val isFavorite = favoritesManager.toggleFavorite(streamId)
        updateFavoriteButton()
        val msg = if (isFavorite) "Adicionado aos favoritos" else "Removido dos favoritos"
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun updateFavoriteButton() {
        // Reads the stored state again rather than trusting the last toggle result.
        if (favoritesManager.isFavorite(streamId)) {
            btnFavorite.text = "★  FAVORITO"
        } else {
            btnFavorite.text = "☆  FAVORITAR"
        }
    }

    private fun playMovie() {
        // The URL depends only on the id and the extension, so playback works before the details
        // arrive.
        val url = repository.buildVodStreamUrl(streamId, containerExtension)
        Log.d(TAG, "Playing movie: $url")

        val info = vodInfo
        val details = info?.info

        // Before the details load, the player gets the intent name, a null poster and duration 0.
        // The id is sent as a String.
        val intent = Intent(this, VodPlayerActivity::class.java).apply {
            putExtra("vod_url", url)
            putExtra("vod_title", details?.name ?: streamName)
            putExtra("vod_poster", details?.movieImage ?: details?.coverBig)
            putExtra("vod_duration", details?.durationSecs ?: 0)
            putExtra("movie_id", streamId.toString())
        }
        startActivity(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes this screen directly; all other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun setupBackButton() {
        // When the layout has no btnBack view, no listener is set.
        findViewById<View>(R.id.btnBack)?.setOnClickListener {
            finish()
        }
    }
}
