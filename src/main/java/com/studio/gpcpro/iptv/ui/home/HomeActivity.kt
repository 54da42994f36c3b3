/*
 * Shows the home screen of an IPTV client: a license check on each start, then a single load of
 * channels, movies and series into three horizontal rows, a rotating featured-movie hero and an
 * auto-scrolling banner pager, beside a collapsible sidebar that opens the other sections. onStart
 * calls validateAccessAndGuard. If the check fails or throws, the session and active profile are
 * cleared and the task restarts at login. Only the first successful check calls loadContent and
 * loadBanners. Hero rotation and banner auto-scroll share one main-thread Handler, and onDestroy
 * removes both callbacks. Focus handling keeps D-pad movement inside each row and copies sidebar
 * focus into the items' selected state.
 */
package com.studio.gpcpro.iptv.ui.home

import android.animation.ValueAnimator
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.studio.gpcpro.R
import com.studio.gpcpro.databinding.ActivityHomeBinding
import com.studio.gpcpro.iptv.api.ApiClient
import com.studio.gpcpro.iptv.api.StudioLib
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.model.VodInfo
import com.studio.gpcpro.iptv.model.VodStream
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.BaseActivity
import com.studio.gpcpro.iptv.ui.home.adapter.BannerAdapter
import com.studio.gpcpro.iptv.ui.home.adapter.ChannelAdapter
import com.studio.gpcpro.iptv.ui.home.adapter.ContentAdapter
import com.studio.gpcpro.iptv.ui.home.adapter.SeriesAdapter
import com.studio.gpcpro.iptv.ui.live.LiveChannelsActivity
import com.studio.gpcpro.iptv.ui.live.LivePlayerActivity
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.profile.ProfileSelectorActivity
import com.studio.gpcpro.iptv.ui.search.SearchActivity
import com.studio.gpcpro.iptv.ui.settings.SettingsActivity
import com.studio.gpcpro.iptv.ui.vod.EpisodeActivity
import com.studio.gpcpro.iptv.ui.vod.SeriesBrowserActivity
import com.studio.gpcpro.iptv.ui.vod.VodBrowserActivity
import com.studio.gpcpro.iptv.ui.vod.VodDetailsActivity
import com.studio.gpcpro.iptv.ui.vod.VodPlayerActivity
import com.studio.gpcpro.iptv.utils.ScreenKeepAliveManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onCreate only builds views and listeners. Content arrives after the license coroutine started in
 * onStart succeeds, so every content field keeps its empty default until then.
 */
class HomeActivity : BaseActivity() {

    private lateinit var binding: ActivityHomeBinding
    private lateinit var sessionManager: SessionManager
    private lateinit var repository: IptvRepository
    private lateinit var gerenciaRepo: GerenciaAppRepository

    /**
     * Full lists filled by loadContent. They stay empty until that coroutine finishes, and
     * updateUI shows at most 20 entries of each.
     */
    private var allChannels:  List<LiveStream> = emptyList()
    private var allMovies:    List<VodStream>  = emptyList()
    private var allSeries:    List<SeriesItem> = emptyList()

    /**
     * Main-looper handler shared by the banner auto-scroll and the featured rotation. Removing
     * callbacks by their own runnable stops one without touching the other.
     */
    private val bannerHandler = Handler(Looper.getMainLooper())
    private var bannerRunnable: Runnable? = null

    /**
     * Maps a movie streamId to the backdrop URL already resolved for it. A rotation back to the
     * same movie reuses the URL without another getVodInfo call. Entries are never removed.
     */
    private var featuredBackdropCache = HashMap<Int, String>()
    /**
     * Id of the movie the hero last started loading, or -1 before any. A getVodInfo result for any
     * other id is dropped, so a slow response cannot replace a newer hero.
     */
    private var featuredCurrentStreamId = -1

    /**
     * Movies with a non-blank icon, chosen in updateUI. featuredIndex points into this list and
     * wraps modulo its size.
     */
    private var featuredCandidates: List<VodStream>? = null
    private var featuredIndex = 0
    private var featuredRotationRunnable: Runnable? = null

    /**
     * Blocks overlapping license checks if onStart fires again while one is still running. It is
     * reset once the check ends, valid or not.
     */
    private var isAccessValidationRunning = false
    /**
     * Set before the first load. Later returns to the activity still re-check the license but do
     * not reload content or banners.
     */
    private var hasLoadedHomeData = false

    /**
     * Sidebar widths in dp, converted with display density in the animations; at density 2.0 the
     * width moves between 112 and 280 px. The sidebar starts expanded, so sidebarExpanded begins
     * true.
     */
    private val collapsedWidthDp = 56
    private val expandedWidthDp = 140
    private var sidebarExpanded = true

    /**
     * Label views shown while the sidebar is expanded and hidden when it collapses. The list is
     * lazy, so lookups happen only after setContentView.
     */
    private val navLabelIds by lazy {
        listOf(
            R.id.tvNavHome,
            R.id.tvNavChannels,
            R.id.tvNavMovies,
            R.id.tvNavSeries,
            R.id.tvNavSearch,
            R.id.tvNavSettings,
            R.id.tvNavUserProfile
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These three objects must exist before onStart, because validateAccessAndGuard and
        // refreshThemeFromPanel use sessionManager and gerenciaRepo right away.
        sessionManager = SessionManager(this)
        repository     = IptvRepository(sessionManager)
        gerenciaRepo   = GerenciaAppRepository(this)

        StudioLib.checkIntegrity()

        // Shows "Owner" when the stored username is blank.
        binding.tvUserName.text = sessionManager.username.ifBlank { "Owner" }

        setupRecyclerViews()
        setupNavigation()
        setupSidebar()

        // The battery-optimization exemption is requested only in TV UI mode. If the service is
        // not a UiModeManager, as? yields null and the check is false.
        val uiManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        if (uiManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            ScreenKeepAliveManager.requestBatteryOptimizationExemption(this)
        }

        AppThemeColors.applyToActivity(this)
        // Starts with Home selected and focused, so D-pad input begins on the sidebar's first
        // item.
        binding.navHome.isSelected = true
        binding.navHome.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns from other screens, so a revoked license is
        // caught there too. The theme refresh does nothing once colors are loaded.
        validateAccessAndGuard()
        refreshThemeFromPanel()
    }

    /**
     * Prefers the device id stored in the session and falls back to the repository's MAC-header id
     * when that is blank.
     */
    private fun getStartupDeviceIdShort(): String {
        val cached = sessionManager.deviceId
        if (cached.isNotBlank()) return cached
        return gerenciaRepo.getMacHeaderDeviceId()
    }

    private fun validateAccessAndGuard() {
        if (isAccessValidationRunning) return
        isAccessValidationRunning = true

        // The license call runs on IO. Any exception while getting the id or checking counts as an
        // invalid license.
        lifecycleScope.launch {
            val licenseValid = try {
                val deviceId = getStartupDeviceIdShort()
                val result = withContext(Dispatchers.IO) {
                    gerenciaRepo.checkLicense(deviceId)
                }
                result.isActive
            } catch (e: Exception) {
                false
            }
            isAccessValidationRunning = false

            // NEW_TASK plus CLEAR_TASK removes this screen from the back stack, so Back from login
            // cannot return here after the session is cleared.
            if (!licenseValid) {
                sessionManager.clearSession()
                ProfileManager(this@HomeActivity).activeProfileId = null

                val intent = Intent(this@HomeActivity, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
                return@launch
            }

            // Evita recarregar tudo a cada volta à Activity.
            if (!hasLoadedHomeData) {
                hasLoadedHomeData = true
                loadContent()
                loadBanners()
            }
        }
    }

    /**
     * Only the series row blocks downward focus, as it is the last row on the screen.
     */
    private fun setupRecyclerViews() {
        binding.rvTopChannels.layoutManager   = createBoundedLayoutManager()
        binding.rvRecentMovies.layoutManager  = createBoundedLayoutManager()
        binding.rvRecentSeries.layoutManager  = createBoundedLayoutManager(blockDown = true)
    }

    /**
     * Returns a horizontal manager whose onInterceptFocusSearch returns the focused view itself to
     * keep focus in place. It does this on RIGHT at the last adapter position (position 19 of 20
     * items) and, with blockDown, on every DOWN press. Other moves use the default search.
     */
    private fun createBoundedLayoutManager(blockDown: Boolean = false): LinearLayoutManager {
        // Segura o foco no último item da linha e, se pedido, impede descer
        return object : LinearLayoutManager(this@HomeActivity, LinearLayoutManager.HORIZONTAL, false) {
            override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
                if (blockDown && direction == View.FOCUS_DOWN) return focused
                if (direction == View.FOCUS_RIGHT) {
                    val item = findContainingItemView(focused)
                    if (item != null && getPosition(item) == itemCount - 1) return focused
                }
                return super.onInterceptFocusSearch(focused, direction)
            }
        }
    }

    /**
     * Each sidebar item starts its section. The profile selector also gets from_home = true.
     */
    private fun setupNavigation() {
        binding.navChannels.setOnClickListener {
            startActivity(Intent(this, LiveChannelsActivity::class.java))
        }
        binding.navMovies.setOnClickListener {
            startActivity(Intent(this, VodBrowserActivity::class.java))
        }
        binding.navSeries.setOnClickListener {
            startActivity(Intent(this, SeriesBrowserActivity::class.java))
        }
        binding.navSearch.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        binding.navSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.navUserProfile.setOnClickListener {
            val intent = Intent(this, ProfileSelectorActivity::class.java)
            intent.putExtra("from_home", true)
            startActivity(intent)
        }

        setupNavFocusListeners()
    }

    /**
     * A header click toggles the width. Focus landing on the sidebar container expands it only
     * when it is collapsed.
     */
    private fun setupSidebar() {
        binding.sidebarHeader.setOnClickListener { toggleSidebar() }

        binding.sidebar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !sidebarExpanded) {
                expandSidebar()
            }
        }

        loadSidebarLogo()
    }

    /**
     * Logo bytes load on IO for the MAC-header id. When they are null the view keeps its layout
     * image. If Glide cannot decode them it shows the app logo. The image then fades in over one
     * second. Exceptions are only logged.
     */
    private fun loadSidebarLogo() {
        lifecycleScope.launch {
            try {
                val deviceId = gerenciaRepo.getMacHeaderDeviceId()
                val logoBytes = withContext(Dispatchers.IO) { loadLogoBytes(this@HomeActivity, deviceId) }
                if (logoBytes != null) {
                    Glide.with(this@HomeActivity)
                        .load(logoBytes)
                        .error(R.drawable.ic_app_logo)
                        .into(binding.ivSidebarLogo)
                    binding.ivSidebarLogo.alpha = 0f
                    binding.ivSidebarLogo.animate().alpha(1f).setDuration(1000).start()
                }
            } catch (e: Exception) {
                android.util.Log.e("BGLoad", "Home loadSidebarLogo: ${e.message}")
            }
        }
    }

    private fun toggleSidebar() {
        if (sidebarExpanded) collapseSidebar() else expandSidebar()
    }

    /**
     * The early return stops repeated focus events from restarting the animation. Each animator
     * frame writes the new width into layoutParams. Labels fade in after a 100 ms delay, so they
     * appear once widening has begun.
     */
    private fun expandSidebar() {
        if (sidebarExpanded) return
        sidebarExpanded = true

        val density = resources.displayMetrics.density
        val fromWidth = (collapsedWidthDp * density).toInt()
        val toWidth = (expandedWidthDp * density).toInt()

        val animator = ValueAnimator.ofInt(fromWidth, toWidth).apply {
            duration = 250
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val width = anim.animatedValue as Int
                binding.sidebar.layoutParams = binding.sidebar.layoutParams.apply {
                    this.width = width
                }
            }
        }
        animator.start()

        for (labelId in navLabelIds) {
            findViewById<View?>(labelId)?.apply {
                visibility = View.VISIBLE
                alpha = 0f
                animate().alpha(1f).setDuration(200).setStartDelay(100).start()
            }
        }

        binding.userInfoTexts.apply {
            visibility = View.VISIBLE
            alpha = 0f
            animate().alpha(1f).setDuration(200).setStartDelay(100).start()
        }
    }

    /**
     * Mirrors expandSidebar: width animates from 140 dp to 56 dp over 250 ms with the same
     * interpolator.
     */
    private fun collapseSidebar() {
        if (!sidebarExpanded) return
        sidebarExpanded = false

        val density = resources.displayMetrics.density
        val fromWidth = (expandedWidthDp * density).toInt()
        val toWidth = (collapsedWidthDp * density).toInt()

        val animator = ValueAnimator.ofInt(fromWidth, toWidth).apply {
            duration = 250
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val width = anim.animatedValue as Int
                binding.sidebar.layoutParams = binding.sidebar.layoutParams.apply {
                    this.width = width
                }
            }
        }
        animator.start()

        // Labels and user texts are hidden at once so the narrow sidebar shows no clipped text.
        for (labelId in navLabelIds) {
            findViewById<View?>(labelId)?.visibility = View.GONE
        }
        binding.userInfoTexts.visibility = View.GONE
    }

    /**
     * The three lists are fetched one after another on IO. If one throws, lists fetched before it
     * stay assigned, updateUI is skipped and a toast is shown. The overlay is hidden on both
     * paths.
     */
    private fun loadContent() {
        lifecycleScope.launch {
            try {
                allChannels = withContext(Dispatchers.IO) { loadAllChannels(this@HomeActivity) }
                allMovies   = withContext(Dispatchers.IO) { loadAllMovies(this@HomeActivity) }
                allSeries   = withContext(Dispatchers.IO) { loadAllSeries(this@HomeActivity) }

                updateUI()
                binding.loadingOverlay.visibility = View.GONE

            } catch (e: Exception) {
                binding.loadingOverlay.visibility = View.GONE
                Toast.makeText(this@HomeActivity, "Erro ao carregar conteúdo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The hero gets only movies with an icon. The channel row shows the first 20 in source order.
     * Movies and series are sorted by id descending, with null counted as 0, before taking 20; ids
     * 5, null, 9 become 9, 5, null.
     */
    private fun updateUI() {
        val movieFeatured = allMovies
            .filter { !it.streamIcon.isNullOrBlank() }
        prepareFeaturedHero(movieFeatured)

        binding.rvTopChannels.adapter = ChannelAdapter(
            allChannels.take(20),
            onClick = { openChannel(it) }
        )

        binding.rvRecentMovies.adapter = ContentAdapter(
            allMovies.sortedByDescending { it.streamId ?: 0 }.take(20),
            onClick = { openMovieDetails(it) }
        )

        binding.rvRecentSeries.adapter = SeriesAdapter(
            allSeries.sortedByDescending { it.seriesId ?: 0 }.take(20),
            onItemClick = { openSeriesDetails(it) }
        )
    }

    /**
     * The year comes from the first "(dddd)" in the name, so "Title (2019)" gives "2019"; with no
     * match the year is blank. A null rating shows "N/A". Play and Info are rebound on each
     * rotation so they act on the movie now shown.
     */
    private fun setupFeaturedContent(movie: VodStream) {
        binding.tvFeaturedTitle.text = movie.name ?: ""
        binding.tvFeaturedRating.text = movie.rating ?: "N/A"

        val yearRegex = Regex("\\((\\d{4})\\)")
        val year = yearRegex.find(movie.name ?: "")?.groupValues?.get(1) ?: ""
        binding.tvFeaturedYear.text = year

        binding.tvFeaturedBadge.text = getString(R.string.label_movie)
        loadFeaturedCover(movie)

        binding.btnPlay.setOnClickListener { openMoviePlayer(movie) }
        binding.btnInfo.setOnClickListener { openMovieDetails(movie) }
    }

    /**
     * Null fields become defaults: 0 for the id, empty strings for text, and mp4 for the container
     * extension.
     */
    private fun openMovieDetails(movie: VodStream) {
        val intent = Intent(this, VodDetailsActivity::class.java).apply {
            putExtra("stream_id",           movie.streamId ?: 0)
            putExtra("stream_name",         movie.name ?: "")
            putExtra("stream_icon",         movie.streamIcon ?: "")
            putExtra("stream_rating",       movie.rating ?: "")
            putExtra("container_extension", movie.containerExtension ?: "mp4")
        }
        startActivity(intent)
    }

    private fun openMoviePlayer(stream: VodStream) {
        // A movie with no stream id opens nothing, since no URL can be built.
        val streamId = stream.streamId ?: return
        val url = repository.buildVodStreamUrl(
            streamId,
            stream.containerExtension ?: "mp4"
        )
        val intent = Intent(this, VodPlayerActivity::class.java).apply {
            putExtra("vod_url",    url)
            putExtra("vod_title",  stream.name ?: "")
            putExtra("vod_poster", stream.streamIcon ?: "")
            putExtra("movie_id",   streamId.toString())
        }
        startActivity(intent)
    }

    /**
     * Opens the episode screen straight from the series row, passing every series field with
     * empty-string or 0 defaults.
     */
    private fun openSeriesDetails(series: SeriesItem) {
        val intent = Intent(this, EpisodeActivity::class.java).apply {
            putExtra("series_id",     series.seriesId ?: 0)
            putExtra("series_name",   series.name ?: "")
            putExtra("series_cover",  series.cover ?: "")
            putExtra("series_plot",   series.plot ?: "")
            putExtra("series_cast",   series.cast ?: "")
            putExtra("series_genre",  series.genre ?: "")
            putExtra("series_rating", series.rating ?: "")
        }
        startActivity(intent)
    }

    private fun openChannel(channel: LiveStream) {
        // A channel with no stream id is ignored.
        val streamId = channel.streamId ?: return
        val url = repository.buildStreamUrl(streamId)
        val intent = Intent(this, LivePlayerActivity::class.java).apply {
            putExtra("stream_id",    streamId)
            putExtra("stream_name",  channel.name)
            putExtra("stream_icon",  channel.streamIcon)
            putExtra("stream_num",   channel.num?.toString() ?: "")
            putExtra("stream_url",   url)
        }
        startActivity(intent)
    }

    /**
     * Chooses the device id the same way as getStartupDeviceIdShort. The banner section stays
     * hidden when no URLs come back.
     */
    private fun loadBanners() {
        val deviceIdShort = sessionManager.deviceId.takeIf { it.isNotBlank() }
            ?: gerenciaRepo.getMacHeaderDeviceId()
        android.util.Log.d("BannerDebug", "Carregando banners com deviceIdShort=$deviceIdShort")
        lifecycleScope.launch {
            val urls = withContext(Dispatchers.IO) {
                loadBannerUrls(this@HomeActivity, deviceIdShort)
            }
            android.util.Log.d("BannerDebug", "URLs encontradas: ${urls.size} -> $urls")
            if (urls.isNotEmpty()) setupBannerSlider(urls, deviceIdShort)
        }
    }

    /**
     * The banner container is made visible only here. With clipping off, neighboring pages can
     * draw into the padding. One dot is built per URL and the first is marked active.
     */
    private fun setupBannerSlider(urls: List<String>, deviceIdShort: String) {
        binding.bannerContainer.visibility = View.VISIBLE
        val adapter = BannerAdapter(urls, deviceIdShort)
        binding.vpBanners.adapter = adapter
        binding.vpBanners.clipToPadding = false
        binding.vpBanners.clipChildren = false
        setupDots(urls.size)
        updateDots(0)

        binding.vpBanners.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position)
            }
        })

        // Auto scroll
        bannerRunnable = object : Runnable {
            override fun run() {
                // Wraps to the first page after the last; with 3 URLs, page 2 goes to (2+1)%3 = 0.
                // The runnable reposts itself every 4 s until onDestroy removes it.
                val next = (binding.vpBanners.currentItem + 1) % urls.size
                binding.vpBanners.setCurrentItem(next, true)
                bannerHandler.postDelayed(this, 4000)
            }
        }
        bannerHandler.postDelayed(bannerRunnable!!, 4000)
    }

    /**
     * Builds 8 dp dots with 4 dp side margins, all inactive to start.
     */
    private fun setupDots(count: Int) {
        binding.dotsContainer.removeAllViews()
        val density = resources.displayMetrics.density
        val sizePx = (8 * density).toInt()
        val marginPx = (4 * density).toInt()
        for (i in 0 until count) {
            val dot = ImageView(this).apply {
                setImageResource(R.drawable.dot_inactive)
                val params = LinearLayout.LayoutParams(sizePx, sizePx)
                params.setMargins(marginPx, 0, marginPx, 0)
                layoutParams = params
            }
            binding.dotsContainer.addView(dot)
        }
    }

    /**
     * Only the dot at the selected index gets the active drawable. The cast expects the container
     * to hold only the ImageViews from setupDots.
     */
    private fun updateDots(selected: Int) {
        for (i in 0 until binding.dotsContainer.childCount) {
            val dot = binding.dotsContainer.getChildAt(i) as ImageView
            dot.setImageResource(
                if (i == selected) R.drawable.dot_active else R.drawable.dot_inactive
            )
        }
    }

    /**
     * Both pending runnables are removed from the shared handler before destruction, so neither
     * fires against this destroyed activity.
     */
    override fun onDestroy() {
        stopFeaturedRotation()
        bannerRunnable?.let { bannerHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Called by the rotation runnable. The index wraps, so with 3 candidates index 2 goes to 0.
     * Rotation is rescheduled here because the runnable does not repost itself.
     */
    private fun advanceFeatured() {
        val candidates = featuredCandidates ?: return
        if (candidates.size <= 1) return
        featuredIndex = (featuredIndex + 1) % candidates.size
        setupFeaturedContent(candidates[featuredIndex])
        startFeaturedRotation()
    }

    /**
     * Blank URLs are not cached, so the next visit to that movie fetches again.
     */
    private fun cacheFeaturedBackdrop(streamId: Int, url: String?) {
        if (url.isNullOrBlank()) return
        featuredBackdropCache[streamId] = url
    }

    private fun displayFeaturedBackdrop(imageUrl: String?) {
        if (imageUrl == null) return
        val normalizedUrl = upgradeFeaturedImageUrl(imageUrl).takeIf { it.isNotBlank() } ?: return
        val fullUrl = if (normalizedUrl.startsWith("//")) "https:$normalizedUrl" else normalizedUrl

        Glide.with(this)
            .load(fullUrl)
            .override(1280, 720)
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(binding.ivFeaturedBackdrop)
    }

    /**
     * A cache hit is shown at once. Otherwise VodInfo is fetched on IO and the list icon is used
     * when no image is picked. The id is compared again after the fetch, because the hero may have
     * moved on meanwhile.
     */
    private fun loadFeaturedCover(stream: VodStream) {
        val streamId = stream.streamId ?: return
        featuredCurrentStreamId = streamId

        featuredBackdropCache[streamId]?.let { cached ->
            displayFeaturedBackdrop(cached)
            return
        }

        lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { repository.getVodInfo(streamId) }
                val imageUrl = pickFeaturedImageUrl(info) ?: stream.streamIcon
                if (imageUrl.isNullOrBlank() || streamId != featuredCurrentStreamId) return@launch

                cacheFeaturedBackdrop(streamId, imageUrl)
                displayFeaturedBackdrop(imageUrl)
            } catch (e: Exception) {
                android.util.Log.e("BGLoad", "Home loadFeaturedCover: ${e.message}")
            }
        }
    }

    /**
     * Clears the selected state on all seven nav items, then selects the focused one, so at most
     * one is highlighted.
     */
    private fun onNavFocused(view: View?) {
        binding.navHome.isSelected        = false
        binding.navChannels.isSelected    = false
        binding.navMovies.isSelected      = false
        binding.navSeries.isSelected      = false
        binding.navSearch.isSelected      = false
        binding.navSettings.isSelected    = false
        binding.navUserProfile.isSelected = false
        view?.isSelected = true
    }

    private fun pickFeaturedImageUrl(info: VodInfo?): String? {
        val details = info?.info ?: return null
        val backdrop = details.backdropPath
            ?.firstOrNull()
            ?.takeIf { it.isNotEmpty() && it != "None" }
        return when {
            backdrop != null -> "https://image.tmdb.org/t/p/w1280$backdrop"
            else -> details.movieImage ?: details.coverBig
        }
    }

    /**
     * Any pending rotation is cancelled first, so a second call cannot leave two schedules. An
     * empty list leaves the hero unchanged, and a single candidate is shown without rotating.
     */
    private fun prepareFeaturedHero(candidates: List<VodStream>) {
        stopFeaturedRotation()
        if (candidates.isEmpty()) return

        featuredCandidates = candidates
        featuredIndex = 0
        setupFeaturedContent(candidates[0])
        if (candidates.size > 1) startFeaturedRotation()
    }

    /**
     * Only TMDB image URLs change: w185, w342, w500 and w780 path segments become w1280, so
     * ".../t/p/w500/x.jpg" becomes ".../t/p/w1280/x.jpg". All other URLs come back unchanged.
     */
    private fun upgradeFeaturedImageUrl(url: String): String {
        if (url.isBlank()) return url
        if (!url.contains("image.tmdb.org/t/p/")) return url
        return url
            .replace("/w185/", "/w1280/")
            .replace("/w342/", "/w1280/")
            .replace("/w500/", "/w1280/")
            .replace("/w780/", "/w1280/")
    }

    /**
     * Skips the request once theme colors are loaded. Colors are fetched from the panel only on
     * starts that find them missing.
     */
    private fun refreshThemeFromPanel() {
        if (AppThemeColors.isLoaded()) {
            return
        }
        val panelUrl = ApiClient.GERENCIA_BASE_URL
        val deviceId = getStartupDeviceIdShort()
        AppThemeColors.loadFromPanelAndApply(this@HomeActivity, panelUrl, deviceId)
    }

    /**
     * One listener serves all seven items, so each focus gain routes through onNavFocused.
     */
    private fun setupNavFocusListeners() {
        val listener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) onNavFocused(v)
        }
        binding.navHome.onFocusChangeListener        = listener
        binding.navChannels.onFocusChangeListener    = listener
        binding.navMovies.onFocusChangeListener      = listener
        binding.navSeries.onFocusChangeListener      = listener
        binding.navSearch.onFocusChangeListener      = listener
        binding.navSettings.onFocusChangeListener    = listener
        binding.navUserProfile.onFocusChangeListener = listener
    }

    /**
     * The runnable is created once and reused. Removing it before posting keeps at most one
     * rotation pending, set to fire after 10 seconds.
     */
    private fun startFeaturedRotation() {
        val runnable = featuredRotationRunnable ?: Runnable { advanceFeatured() }.also {
            featuredRotationRunnable = it
        }
        bannerHandler.removeCallbacks(runnable)
        bannerHandler.postDelayed(runnable, 10_000L)
    }

    /**
     * Removes only the pending post and keeps the runnable for reuse by startFeaturedRotation.
     */
    private fun stopFeaturedRotation() {
        featuredRotationRunnable?.let { bannerHandler.removeCallbacks(it) }
    }
}
