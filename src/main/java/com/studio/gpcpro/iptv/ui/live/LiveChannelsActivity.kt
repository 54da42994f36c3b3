/*
 * Shows live TV categories, the channel list for the chosen category and a short EPG for the
 * focused channel, while a small controller-less ExoPlayer previews the last opened channel behind
 * them. Catalog, category and EPG data come from IptvRepository on the IO dispatcher and feed
 * three RecyclerView adapters; each category loader replaces allChannels, which the search filter
 * reads. Opening a channel saves it to shared preferences, and onCreate reads it back into
 * pendingBgUrl, lastStreamId and lastCategoryId so that loadCategories and onResume can restore
 * it. When the chosen channel is the one already previewing, the running player is parked in
 * companion fields for LivePlayerActivity; otherwise the preview is stopped and the player screen
 * starts from intent extras. onResume later takes back a returned player, or rebuilds the preview
 * from a URL.
 */
package com.studio.gpcpro.iptv.ui.live

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.studio.gpcpro.R
import com.studio.gpcpro.databinding.ActivityLiveChannelsBinding
import com.studio.gpcpro.iptv.data.FavoritesManager
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.ParentalManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.Category
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.BaseActivity
import com.studio.gpcpro.iptv.ui.live.adapter.EpgAdapter
import com.studio.gpcpro.iptv.ui.live.adapter.LiveCategoryAdapter
import com.studio.gpcpro.iptv.ui.live.adapter.LiveChannelAdapter
import com.studio.gpcpro.iptv.ui.passwords.ParentalControlDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveChannelsActivity : BaseActivity() {

    private lateinit var binding: ActivityLiveChannelsBinding
    lateinit var repository: IptvRepository
    lateinit var channelAdapter: LiveChannelAdapter
    private lateinit var categoryAdapter: LiveCategoryAdapter
    private lateinit var epgAdapter: EpgAdapter
    private lateinit var parentalManager: ParentalManager
    private lateinit var favoritesManager: FavoritesManager
    /**
     * Unfiltered list for the current category; filterChannels reads it, and each loader assigns
     * it before clearing the search field so the watcher resubmits the new list.
     */
    var allChannels: List<LiveStream> = emptyList()
    /**
     * Cache of every live stream, filled by ensureAllLiveCatalogLoaded or the first-load fallback;
     * favorites, history and the id-less "CANAIS" entry are all built from it.
     */
    private var allLiveCatalog: List<LiveStream> = emptyList()
    private var selectedCategory: Category? = null
    /**
     * Each of these jobs is cancelled before a replacement is launched, so a slow earlier response
     * cannot overwrite the results of a newer request.
     */
    private var epgJob: Job? = null
    private var channelsJob: Job? = null

    // Background player
    private var exoPlayer: ExoPlayer? = null
    /**
     * URL most recently handed to playInBackground; onResume compares it with pendingBgUrl so the
     * same stream is not rebuilt.
     */
    private var currentStreamUrl: String? = null
    private var pendingBgUrl: String? = null // URL do último canal salvo, tocada no próximo onResume
    /**
     * A value of 0 here means no saved channel; saveLastChannel, restoreLastChannel and
     * resumeTransferredPlayer keep it in step with the preferences.
     */
    private var lastStreamId: Int = 0
    /**
     * Id of the stream the preview is playing, or 0 after stopBgPlayback; when positive it takes
     * precedence over lastStreamId in shouldEnterBgFullscreen.
     */
    private var bgPlayingStreamId: Int = 0
    /**
     * Together with lastEpgRequestAtMs, this lets loadEpg ignore repeated focus events on the same
     * channel.
     */
    private var lastEpgStreamId: Int? = null
    private var lastEpgRequestAtMs: Long = 0L
    private var lastFavoriteToggleStreamId: Int? = null
    private var lastFavoriteToggleAtMs: Long = 0L
    /**
     * Category id read from preferences in restoreLastChannel; loadCategories uses it once to
     * reselect that category.
     */
    private var lastCategoryId: String? = null

    companion object {
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_STREAM_NAME = "stream_name"
        const val EXTRA_STREAM_NUM = "stream_num"
        const val EXTRA_STREAM_ICON = "stream_icon"
        const val EXTRA_STREAM_URL = "stream_url"

        /**
         * A second EPG request for the same channel within 900 ms is dropped; for example,
         * refocusing at 500 ms is ignored, but refocusing at 950 ms fetches again.
         */
        private const val EPG_DEBOUNCE_MS = 900L
        /**
         * Repeat favorite toggles on the same channel within 1200 ms are ignored, which absorbs
         * double clicks.
         */
        private const val FAVORITE_TOGGLE_DEBOUNCE_MS = 1200L

        // Itens especiais de categoria
        private const val FAVORITES_CATEGORY_ID = "__favorites_live__"
        /**
         * These synthetic ids never come from the server; loadChannelsByCategory routes on them
         * before any parental check.
         */
        private const val HISTORY_CATEGORY_ID   = "__history_live__"

        // Canal salvo
        private const val PREFS_LAST_CHANNEL = "last_channel"
        private const val KEY_LAST_STREAM_ID = "last_stream_id"
        private const val KEY_LAST_STREAM_NAME = "last_stream_name"
        private const val KEY_LAST_STREAM_ICON = "last_stream_icon"
        private const val KEY_LAST_STREAM_NUM = "last_stream_num"
        private const val KEY_LAST_STREAM_URL = "last_stream_url"
        /**
         * The last-channel preference keys are written by saveLastChannel and read by
         * restoreLastChannel.
         */
        private const val KEY_LAST_CATEGORY_ID = "last_category_id"

        /** True enquanto o player exclusivo está sendo aberto a partir da lista de canais. */
        @JvmField
        var sTransferToPlayerPending: Boolean = false

        /** URL do canal que estava sendo tocado em background. */
        @JvmField
        var bgResumeUrl: String? = null

        /** Player ExoPlayer transferido do background para o LivePlayerActivity em fullscreen. */
        @JvmField
        var bgTransferPlayer: ExoPlayer? = null

        /** Stream id do player transferido para fullscreen. */
        @JvmField
        var bgTransferStreamId: Int = 0
    }

    /**
     * restoreLastChannel has to run before loadCategories and onResume, because both read the ids
     * and URL that it loads from preferences.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLiveChannelsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val sessionManager = SessionManager(this)
        repository = IptvRepository(sessionManager)
        parentalManager = ParentalManager(this)
        favoritesManager = FavoritesManager(this)

        // Adapters are created and attached before loadCategories, which submits lists to them.
        setupAdapters()
        setupSearch()
        setupListeners()
        setupBackgroundPlayer()
        restoreLastChannel()
        loadCategories()
        AppThemeColors.applyToActivity(this)
    }

    /**
     * Category clicks go through loadChannelsByCategory. Channel focus drives the EPG panel and a
     * click opens the player. A channel without a streamId is always shown as not a favorite.
     */
    private fun setupAdapters() {
        // Adapter de categorias
        categoryAdapter = LiveCategoryAdapter { category ->
            loadChannelsByCategory(category)
        }

        channelAdapter = LiveChannelAdapter(
            onChannelClick = { channel -> openPlayer(channel) },
            onChannelFocus = { channel -> loadEpg(channel) },
            onFavoriteClick = { channel -> toggleFavoriteChannel(channel) },
            isFavorite = { channel ->
                channel.streamId?.let { favoritesManager.isLiveFavorite(it) } ?: false
            }
        )

        epgAdapter = EpgAdapter()

        // All three lists use vertical LinearLayoutManagers; focusChannelAt casts rvChannels'
        // manager to this type.
        binding.rvCategories.apply {
            layoutManager = LinearLayoutManager(this@LiveChannelsActivity)
            adapter = categoryAdapter
        }

        binding.rvChannels.apply {
            layoutManager = LinearLayoutManager(this@LiveChannelsActivity)
            adapter = channelAdapter
        }

        binding.rvEpg.apply {
            layoutManager = LinearLayoutManager(this@LiveChannelsActivity)
            adapter = epgAdapter
        }
    }

    /**
     * Every edit refilters the current list. Clearing the field from code also fires
     * afterTextChanged with empty text, which resubmits allChannels.
     */
    private fun setupSearch() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterChannels(s?.toString() ?: "")
            }
        })

        binding.etSearch.setOnFocusChangeListener { _, _ -> }
    }

    private fun showSearchKeyboard(v: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun setupListeners() {
        binding.btnBack.setOnClickListener { finish() }
    }

    /**
     * Matching is a case-insensitive substring test on the name, so "sport" matches "ESPN Sports
     * HD". Channels with a null name never match. A blank or whitespace-only query shows the whole
     * list.
     */
    private fun filterChannels(query: String) {
        if (query.isBlank()) {
            channelAdapter.submitList(allChannels)
        } else {
            allChannels.filter {
                it.name?.contains(query, ignoreCase = true) == true
            }.let { channelAdapter.submitList(it) }
        }
    }

    /**
     * Puts the three special entries ahead of the server's categories, then tries to reopen the
     * saved category and channel. When that is not possible, it falls back to the full catalog
     * under "CANAIS".
     */
    private fun loadCategories() {
        lifecycleScope.launch {
            try {
                val categories = withContext(Dispatchers.IO) { repository.getLiveCategories() }
                val specialFavorites = Category(FAVORITES_CATEGORY_ID, "⭐ Favoritos", null)
                val specialHistory   = Category(HISTORY_CATEGORY_ID,   "🕘 Histórico", null)
                // The null id tells doLoadChannelsByCategory to show the whole catalog instead of
                // querying one category.
                val specialCanais    = Category(null, "CANAIS", null)
                val fullList = listOf(specialFavorites, specialHistory, specialCanais) + categories
                categoryAdapter.submitList(fullList)

                // Tenta restaurar última categoria e canais; se não encontrar, cai no fallback "Canais"
                val catId = lastCategoryId
                if (!catId.isNullOrBlank()) {
                    // Positions 0 to 2 hold the three special entries, so the first real category
                    // sits at index 3. An adult category is not restored, as it needs the PIN.
                    val savedIdx = fullList.indexOfFirst { it.categoryId == catId }
                    if (savedIdx >= 0 && !parentalManager.isAdultCategory(fullList[savedIdx].categoryName)) {
                        selectedCategory = fullList[savedIdx]
                        categoryAdapter.selectPosition(savedIdx)
                        binding.rvCategories.scrollToPosition(savedIdx)
                        // Stays inside the same coroutine, so the restored channels are submitted
                        // only after the category list is on screen.
                        val channels = withContext(Dispatchers.IO) {
                            repository.getLiveStreamsByCategory(catId)
                        }
                        allChannels = channels
                        channelAdapter.submitList(channels)
                        // The saved channel is focused only if it is in the restored category;
                        // otherwise the list stays at the top.
                        val savedStreamId = lastStreamId
                        if (savedStreamId != 0) {
                            val channelIdx = channels.indexOfFirst { it.streamId == savedStreamId }
                            if (channelIdx >= 0) {
                                focusChannelAt(channelIdx)
                            }
                        }
                        // Skipping the fallback leaves allLiveCatalog empty;
                        // ensureAllLiveCatalogLoaded fetches it later if favorites, history or
                        // "CANAIS" are chosen.
                        return@launch
                    }
                }

                // Fallback: primeiro carregamento — carrega todos os canais
                val allChannelsList = withContext(Dispatchers.IO) { repository.getLiveStreams() }
                selectedCategory = specialCanais
                allChannels = allChannelsList
                allLiveCatalog = allChannelsList
                channelAdapter.submitList(allChannelsList)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@LiveChannelsActivity, "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Favorites and history are matched by id before the adult check, so they never ask for a PIN.
     * An adult category loads only after the PIN dialog succeeds; cancelling the dialog does
     * nothing.
     */
    private fun loadChannelsByCategory(category: Category) {
        selectedCategory = category

        if (category.categoryId == FAVORITES_CATEGORY_ID) {
            loadFavoriteChannels()
            return
        }

        if (category.categoryId == HISTORY_CATEGORY_ID) {
            loadHistoryChannels()
            return
        }

        if (parentalManager.isAdultCategory(category.categoryName)) {
            showPinCheck { doLoadChannelsByCategory(category) }
        } else {
            doLoadChannelsByCategory(category)
        }
    }

    /**
     * Loads one category's channels, or the full catalog when the id is null, then resets the
     * search and scrolls to the top.
     */
    private fun doLoadChannelsByCategory(category: Category) {
        Log.d("LiveChannels", "doLoadChannelsByCategory: ${category.categoryName} id=${category.categoryId}")
        Toast.makeText(this, "Carregando ${category.categoryName}...", Toast.LENGTH_SHORT).show()
        // Cancelling first keeps a slow earlier category from replacing this one's list.
        channelsJob?.cancel()
        channelsJob = lifecycleScope.launch {
            try {
                val catId = category.categoryId
                // Categoria sem id ("CANAIS") mostra o catálogo completo
                val channels = if (catId == null) {
                    ensureAllLiveCatalogLoaded()
                } else {
                    withContext(Dispatchers.IO) { repository.getLiveStreamsByCategory(catId) }
                }
                allChannels = channels
                // allChannels is assigned first, so the text watcher triggered here resubmits the
                // new channels rather than the old ones.
                binding.etSearch.text?.clear()
                channelAdapter.submitList(channels)
                binding.rvChannels.scrollToPosition(0)
            } catch (e: Exception) {
                // Cancellation is rethrown so that a load superseded by a newer choice ends
                // quietly instead of showing an error toast.
                if (e is CancellationException) throw e
                e.printStackTrace()
                Toast.makeText(this@LiveChannelsActivity, "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Favorites keep the catalog's order, not the order they were added. Saved ids missing from
     * the catalog are dropped.
     */
    private fun loadFavoriteChannels() {
        channelsJob?.cancel()
        channelsJob = lifecycleScope.launch {
            try {
                val favIds = favoritesManager.getFavoriteLiveIds()
                val catalog = ensureAllLiveCatalogLoaded()
                // The favorite id set is tested against each channel's streamId, so channels with
                // a null id never appear.
                val favs = catalog.filter { it.streamId in favIds }

                allChannels = favs
                binding.etSearch.text?.clear()
                channelAdapter.submitList(favs)
                binding.rvChannels.scrollToPosition(0)

                if (favs.isEmpty()) {
                    Toast.makeText(this@LiveChannelsActivity, "Nenhum canal favorito", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e("LiveChannels", "Erro ao carregar favoritos", e)
                Toast.makeText(this@LiveChannelsActivity, "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * History keeps the order of getWatchedLiveIds, unlike favorites. Watched ids not in the
     * catalog are dropped by mapNotNull.
     */
    private fun loadHistoryChannels() {
        channelsJob?.cancel()
        channelsJob = lifecycleScope.launch {
            try {
                val watchedIds = favoritesManager.getWatchedLiveIds()
                val catalog = ensureAllLiveCatalogLoaded()
                // If two catalog entries share a streamId, associateBy keeps the last one.
                val byId = catalog.associateBy { it.streamId }
                val watchedChannels = watchedIds.mapNotNull { byId[it] }

                allChannels = watchedChannels
                binding.etSearch.text?.clear()
                channelAdapter.submitList(watchedChannels)
                binding.rvChannels.scrollToPosition(0)

                if (watchedChannels.isEmpty()) {
                    Toast.makeText(this@LiveChannelsActivity, "Nenhum canal no histórico", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e("LiveChannels", "Erro ao carregar histórico", e)
                Toast.makeText(this@LiveChannelsActivity, "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the cached catalog when it is non-empty; otherwise fetches on IO and stores the
     * result. An empty server result is never treated as cached, so the next call fetches again.
     */
    suspend fun ensureAllLiveCatalogLoaded(): List<LiveStream> {
        if (allLiveCatalog.isNotEmpty()) return allLiveCatalog
        val all = withContext(Dispatchers.IO) { repository.getLiveStreams() }
        allLiveCatalog = all
        return all
    }

    /**
     * Debounce is per stream: toggles at 1000 ms and 2000 ms on one channel apply only the first,
     * because 1000 < 1200. A toggle on a different channel at any time is accepted.
     */
    private fun toggleFavoriteChannel(channel: LiveStream) {
        val streamId = channel.streamId ?: return
        val now = System.currentTimeMillis()
        if (lastFavoriteToggleStreamId == streamId &&
            (now - lastFavoriteToggleAtMs) < FAVORITE_TOGGLE_DEBOUNCE_MS
        ) return
        lastFavoriteToggleStreamId = streamId
        lastFavoriteToggleAtMs = now

        val nowFavorite = favoritesManager.toggleLiveFavorite(streamId)
        // Refreshes only the affected row's star, without resubmitting the list.
        channelAdapter.refreshChannelFavoriteState(channel)
        Toast.makeText(
            this,
            if (nowFavorite) "Canal adicionado aos favoritos" else "Canal removido dos favoritos",
            Toast.LENGTH_SHORT
        ).show()

        // While the favorites category is open, its list is rebuilt so a removed channel
        // disappears at once.
        if (selectedCategory?.categoryId == FAVORITES_CATEGORY_ID) {
            loadFavoriteChannels()
        }
    }

    /**
     * The empty second lambda makes cancelling the PIN dialog a no-op.
     */
    private fun showPinCheck(onSuccess: () -> Unit) {
        ParentalControlDialog(this, parentalManager)
            .showVerifyDialog(onSuccess) { }
    }

    /**
     * Dropped when the same channel was asked for less than EPG_DEBOUNCE_MS ago. The header
     * updates at once; the programme list loads asynchronously and replaces any earlier request.
     */
    private fun loadEpg(channel: LiveStream) {
        val streamId = channel.streamId ?: return
        val now = System.currentTimeMillis()
        if (lastEpgStreamId == streamId && (now - lastEpgRequestAtMs) < EPG_DEBOUNCE_MS) {
            return
        }
        lastEpgStreamId = streamId
        lastEpgRequestAtMs = now

        // Atualizar cabeçalho do EPG
        binding.tvEpgChannelName.text = channel.name
        Glide.with(this)
            .load(channel.streamIcon)
            .placeholder(R.drawable.ic_channels)
            .into(binding.imgEpgChannelIcon)

        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            // The spinner is shown and both the list and the empty message are hidden until this
            // request resolves.
            binding.progressEpg.visibility = View.VISIBLE
            binding.rvEpg.visibility       = View.GONE
            binding.tvEpgEmpty.visibility  = View.GONE
            try {
                val programs = withContext(Dispatchers.IO) {
                    repository.getShortEpg(streamId)
                }
                if (programs.isNotEmpty()) {
                    epgAdapter.submitList(programs)
                    // A negative onAirPosition means no programme is marked on air, so the list
                    // keeps its scroll position.
                    val onAir = epgAdapter.onAirPosition
                    if (onAir >= 0) {
                        binding.rvEpg.scrollToPosition(onAir)
                    }
                    binding.rvEpg.visibility      = View.VISIBLE
                    binding.tvEpgEmpty.visibility = View.GONE
                } else {
                    binding.rvEpg.visibility      = View.GONE
                    binding.tvEpgEmpty.text       = "Sem programação disponível"
                    binding.tvEpgEmpty.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // A superseded request is cancelled without showing the error text.
                if (e is CancellationException) throw e
                binding.tvEpgEmpty.text       = "Erro ao carregar EPG"
                binding.tvEpgEmpty.visibility = View.VISIBLE
            } finally {
                // A request cancelled for a newer one leaves the spinner to it.
                if (isActive) binding.progressEpg.visibility = View.GONE
            }
        }
    }

    /**
     * Records the channel in history, then either hands the running preview player to the
     * full-screen screen or stops the preview and lets LivePlayerActivity start a fresh one.
     */
    private fun openPlayer(channel: LiveStream) {
        val streamId  = channel.streamId ?: return
        // The URL is built from the id alone and also saved as the preview URL for the next
        // launch.
        val streamUrl = repository.buildStreamUrl(streamId)

        // Registra no histórico de canais assistidos
        favoritesManager.addWatchedLiveChannel(channel.streamId)

        // Condições para transferência instantânea (ponte)
        val conditionSourceId = if (bgPlayingStreamId > 0) bgPlayingStreamId else lastStreamId

        // True only when the chosen id equals the id that is previewing (or was saved) and some
        // preview signal is still active.
        val shouldEnterBgFullscreen = shouldEnterBgFullscreen(streamId)

        // Logging only; it does not affect which path is taken.
        LiveDebugLog.openPlayerDecision(
            streamId,
            conditionSourceId,
            lastStreamId,
            bgPlayingStreamId,
            shouldEnterBgFullscreen
        )

        // saveLastChannel runs on both paths, and it also sets lastStreamId and bgPlayingStreamId
        // to the chosen id.
        if (shouldEnterBgFullscreen) {
            // ── CAMINHO INSTANTÂNEO: player já buffered em background ──
            saveLastChannel(channel, streamUrl)
            LiveDebugLog.path("PATH=transferToLivePlayer")
            transferPlayerToFullscreen(channel, streamUrl)
        } else {
            // ── CAMINHO NORMAL: novo canal, recria o player ──
            LiveDebugLog.path("PATH=reloadLivePlayer")
            saveLastChannel(channel, streamUrl)
            // Releases the preview first so two players never run at once. Clearing pendingBgUrl
            // keeps onResume from replaying the URL restored at startup.
            stopBgPlayback()
            pendingBgUrl = null

            val intent = Intent(this, LivePlayerActivity::class.java).apply {
                putExtra(EXTRA_STREAM_ID,   streamId)
                putExtra(EXTRA_STREAM_NAME, channel.name)
                putExtra(EXTRA_STREAM_ICON, channel.streamIcon)
                // The channel number travels as a string, empty when unknown.
                putExtra(EXTRA_STREAM_NUM,  channel.num?.toString() ?: "")
                putExtra(EXTRA_STREAM_URL,  streamUrl)
            }
            startActivity(intent)
        }
    }
    /**
     * Persists the channel and mirrors its id into lastStreamId and bgPlayingStreamId. A missing
     * streamId is stored as 0, which readers treat as no channel.
     */
    private fun saveLastChannel(channel: LiveStream, streamUrl: String) {
        // The inner apply is Kotlin's scope function on the editor; the outer apply() is
        // SharedPreferences' asynchronous write.
        getSharedPreferences(PREFS_LAST_CHANNEL, MODE_PRIVATE).edit()
            .apply {
                val savedId = channel.streamId ?: 0
                putInt(KEY_LAST_STREAM_ID, savedId)
                lastStreamId = savedId  // sync memória
                bgPlayingStreamId = savedId
                putString(KEY_LAST_STREAM_NAME, channel.name ?: "")
                putString(KEY_LAST_STREAM_ICON, channel.streamIcon ?: "")
                putString(KEY_LAST_STREAM_NUM, channel.num?.toString() ?: "")
                putString(KEY_LAST_STREAM_URL, streamUrl)
                // A missing category is saved as an empty string, which loadCategories treats as
                // blank and answers with the full catalog.
                putString(KEY_LAST_CATEGORY_ID, channel.categoryId ?: "")
            }
            .apply()
    }

    /**
     * Without a saved URL nothing is restored, so lastCategoryId stays null and both ids stay 0.
     */
    private fun restoreLastChannel() {
        val prefs = getSharedPreferences(PREFS_LAST_CHANNEL, MODE_PRIVATE)
        val url   = prefs.getString(KEY_LAST_STREAM_URL, null)
        if (url.isNullOrBlank()) return
        pendingBgUrl   = url
        lastCategoryId = prefs.getString(KEY_LAST_CATEGORY_ID, null)
        lastStreamId   = prefs.getInt(KEY_LAST_STREAM_ID, 0)  // restaura ID também
        bgPlayingStreamId = lastStreamId
    }

    /**
     * post waits for the list to lay out after submitList. The focus attempt runs 200 ms after the
     * scroll, with one more try 300 ms later if the row is not bound yet; after that it stops
     * trying.
     */
    private fun focusChannelAt(index: Int) {
        binding.rvChannels.post {
            val lm = binding.rvChannels.layoutManager as? LinearLayoutManager
            lm?.scrollToPositionWithOffset(index, 0)
            binding.rvChannels.postDelayed({
                var holder = binding.rvChannels.findViewHolderForAdapterPosition(index)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    binding.rvChannels.postDelayed({
                        holder = binding.rvChannels.findViewHolderForAdapterPosition(index)
                        holder?.itemView?.requestFocus()
                    }, 300)
                }
            }, 200)
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Background Player
    // ─────────────────────────────────────────────────────────────

    private fun setupBackgroundPlayer() {
        // The preview has no playback controls; it only displays the stream.
        binding.playerViewBg.useController = false
    }

    /**
     * Makes the preview view visible and records the URL, which onResume later compares with
     * pendingBgUrl.
     */
    private fun playInBackground(streamUrl: String) {
        currentStreamUrl = streamUrl
        binding.playerViewBg.visibility = View.VISIBLE
        startBgPlayback(streamUrl)
    }

    /** Cria e starta o ExoPlayer de background. Mostra progress durante o buffering,
     *  depois esconde. */
    private fun startBgPlayback(streamUrl: String) {
        try {
            binding.progressPlayer.visibility = View.VISIBLE

            // Any earlier preview player is released so that only one exists at a time.
            exoPlayer?.release()

            val dataSourceFactory = DefaultDataSource.Factory(this)
            // The stream is opened as a progressive source through DefaultDataSource, whatever
            // format the URL serves.
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)))

            exoPlayer = ExoPlayer.Builder(this).build().apply {
                setMediaSource(mediaSource)
                addListener(object : Player.Listener {
                    // The spinner shows only while buffering; every other state, including ready
                    // and ended, hides it.
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_BUFFERING) {
                            binding.progressPlayer.visibility = View.VISIBLE
                        } else {
                            binding.progressPlayer.visibility = View.GONE
                        }
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        binding.progressPlayer.visibility = View.GONE
                        Log.e("LiveChannels", "BG Player error: ${error.message}", error)
                    }
                })
                // playWhenReady is set before prepare, so playback begins as soon as enough data
                // is buffered.
                playWhenReady = true
                prepare()
            }

            // Registra a stream em reprodução no background
            bgPlayingStreamId = lastStreamId

            binding.playerViewBg.player = exoPlayer
        } catch (e: Exception) {
            binding.progressPlayer.visibility = View.GONE
            e.printStackTrace()
        }
    }

    /**
     * Resets bgPlayingStreamId to 0, so shouldEnterBgFullscreen falls back to lastStreamId
     * afterwards.
     */
    private fun stopBgPlayback() {
        exoPlayer?.release()
        exoPlayer    = null
        currentStreamUrl = null
        bgPlayingStreamId = 0
        binding.playerViewBg.visibility  = View.GONE
        binding.progressPlayer.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        // Pausing rather than releasing keeps the buffered stream, so the final branch of onResume
        // can simply call play.
        exoPlayer?.pause()
    }

    /**
     * While a transfer is pending, the preview is left alone. Otherwise these are tried in order:
     * a player returned from full screen, a resume URL, a restored URL that differs from the
     * current one, and finally the existing player.
     */
    override fun onResume() {
        super.onResume()
        if (!sTransferToPlayerPending) {
            val transfer = bgTransferPlayer
            if (transfer != null) {
                // ── CAMINHO RÁPIDO: anexa o player já buffered (sem recarregar) ──
                bgTransferPlayer = null
                resumeTransferredPlayer(transfer)
            } else {
                // ── CAMINHO NORMAL: recria o player (fallback) ──
                val resumeUrl = bgResumeUrl
                if (resumeUrl != null) {
                    bgResumeUrl = null
                    playInBackground(resumeUrl)
                } else {
                    val pendingUrl = pendingBgUrl
                    // If the restored URL is already playing, the player is resumed instead of
                    // rebuilt.
                    if (pendingUrl != null && currentStreamUrl != pendingUrl) {
                        pendingBgUrl = null
                        playInBackground(pendingUrl)
                    } else {
                        pendingBgUrl = null
                        exoPlayer?.play()
                    }
                }
            }
        }
        // Recarrega canais se estava em Favoritos/Histórico
        val catId = selectedCategory?.categoryId
        // Both special lists are rebuilt because openPlayer adds to history and favorites may have
        // changed while away.
        if (catId == FAVORITES_CATEGORY_ID) loadFavoriteChannels()
        else if (catId == HISTORY_CATEGORY_ID) loadHistoryChannels()
    }

    /**
     * Only this activity's own player is released; a player parked in bgTransferPlayer was
     * detached from exoPlayer beforehand.
     */
    override fun onDestroy() {
        super.onDestroy()
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Any one of the three signals counts as active; the log line is written only when none is
     * present.
     */
    private fun isBgPlayerActive(): Boolean {
        if (exoPlayer != null) return true
        if (binding.playerViewBg.player != null) return true
        if (binding.playerViewBg.visibility == View.VISIBLE) return true
        LiveDebugLog.bgActive(false, "exo")
        return false
    }

    /** Attaches an ExoPlayer that was transferred back from the fullscreen LivePlayerActivity
     *  so the small background preview resumes instantly without reloading. */
    private fun resumeTransferredPlayer(player: ExoPlayer) {
        // The returned player becomes the preview again, so pause, release and transfer all act on
        // it.
        exoPlayer = player
        // A positive transferred id overrides the saved ids and is then consumed by resetting it
        // to 0.
        if (bgTransferStreamId > 0) {
            lastStreamId      = bgTransferStreamId   // sync para saveLastChannel/openPlayer
            bgPlayingStreamId = bgTransferStreamId
            bgTransferStreamId = 0
        }
        // A pending resume URL becomes currentStreamUrl and is cleared, so the URL branch of
        // onResume does not rebuild the player next time.
        bgResumeUrl?.let { currentStreamUrl = it; bgResumeUrl = null }
        val pv = binding.playerViewBg
        pv.visibility = View.VISIBLE
        binding.progressPlayer.visibility = View.GONE
        pv.player = player
        exoPlayer?.playWhenReady = true
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // These keys act on press, before the default handling moves focus, and only while the
        // search field has focus.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            val focus = currentFocus
            if (focus?.id == R.id.etSearch) {
                // From the search field, down jumps to the first channel, left to the category
                // list and up to the back button. Any other key falls through to the default
                // handling.
                when (event.keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                        focusChannelAt(0)
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Key events can arrive before onCreate has inflated the binding.
                        if (::binding.isInitialized) {
                            binding.rvCategories.requestFocus()
                            return true
                        }
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                        if (::binding.isInitialized) {
                            binding.btnBack.requestFocus()
                            return true
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * If bgPlayingStreamId is 0 and lastStreamId is 42, choosing 42 while the preview view is
     * visible returns true, and choosing 7 returns false.
     */
    private fun shouldEnterBgFullscreen(selectedStreamId: Int): Boolean {
        val sourceId = if (bgPlayingStreamId > 0) bgPlayingStreamId else lastStreamId
        if (selectedStreamId != sourceId) return false
        return isBgPlayerActive()
    }

    /**
     * Detaches the player from the preview view, parks it and its id in companion fields for
     * LivePlayerActivity, and clears exoPlayer so that stopBgPlayback and onDestroy here cannot
     * release it. It does nothing when exoPlayer is null.
     */
    private fun transferPlayerToFullscreen(channel: LiveStream, streamUrl: String) {
        val player = exoPlayer ?: return
        channel.streamId?.let {
            bgTransferStreamId = it
            // Sincroniza bgPlayingStreamId com o canal transferido
            bgPlayingStreamId = it
        }
        binding.playerViewBg.player = null
        // onResume checks this flag and leaves the preview untouched while it is set.
        sTransferToPlayerPending = true
        bgTransferPlayer = player
        exoPlayer = null
        val intent = Intent(this, LivePlayerActivity::class.java).apply {
            // openPlayer has already returned on a null streamId, so the id is non-null here.
            putExtra(EXTRA_STREAM_ID,   channel.streamId!!)
            putExtra(EXTRA_STREAM_NAME, channel.name)
            putExtra(EXTRA_STREAM_ICON, channel.streamIcon)
            putExtra(EXTRA_STREAM_NUM,  channel.num?.toString() ?: "")
            putExtra(EXTRA_STREAM_URL,  streamUrl)
            // This extra marks the launch as a handoff from the channel list, unlike the plain
            // intent in openPlayer.
            putExtra("from_channel_list", true)
        }
        startActivity(intent)
    }
}
