/*
 * Runs the startup splash screen. It shows the license logo with a fade-in, decides whether the
 * device has usable access, and then sends the user to login, profile selection, or a content sync
 * that ends on the home screen. On a normal start it checks the license for the device id, splits
 * the first playlist URL into server, username and password, and authenticates those credentials
 * against the Xtream API; on success it saves the session and an active profile. A manual-logout
 * preference flag or a sync_mode intent extra skips that check. Every failure path clears the
 * session and active profile, so routing falls through to login.
 */
package com.studio.gpcpro.iptv.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.gson.Gson
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.api.ApiClient
import com.studio.gpcpro.iptv.api.StudioLib
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.LicenseStatus
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.UserProfile
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.BaseActivity
import com.studio.gpcpro.iptv.ui.home.HomeActivity
import com.studio.gpcpro.iptv.ui.live.LiveChannelsActivity
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.profile.ProfileSelectorActivity
import com.studio.gpcpro.iptv.data.CachedDnsServer
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : BaseActivity() {

    /**
     * Both are lateinit and assigned in onCreate before loadLogo and the coroutine run, since both
     * of those reach them through getDeviceIdShort.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var gerenciaRepo: GerenciaAppRepository
    /**
     * The view fields are nullable and every use goes through a safe call, so a layout without one
     * of these ids does not throw.
     */
    private var ivLogoView: ImageView? = null
    private var progressBarView: ProgressBar? = null
    private var syncStatusView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        ivLogoView = findViewById(R.id.ivLogo)
        progressBarView = findViewById(R.id.progressBar)
        syncStatusView = findViewById(R.id.tvSyncStatus)
        // These must be assigned before loadLogo(), because loadLogo calls getDeviceIdShort, which
        // reads both sessionManager and gerenciaRepo.
        sessionManager = SessionManager(this)
        gerenciaRepo = GerenciaAppRepository(this)

        StudioLib.checkIntegrity()

        // Carregar logo da licença
        loadLogo()

        // Animar entrada
        val fadeIn = AlphaAnimation(0f, 1f).apply { duration = 1000 }
        ivLogoView?.startAnimation(fadeIn)

        // The coroutine is tied to the activity lifecycle, so the startup checks stop if the
        // activity is destroyed before routing.
        lifecycleScope.launch {
            // Se o usuário fez logout manual, nunca passar pelo startup/guim.php.
            val hasManualLogoutFlag = getSharedPreferences("iptv_session", MODE_PRIVATE)
                .getBoolean("manual_logout", false)
            // The flag is only read here, never cleared, so while it stays true every start goes
            // to login after 1200 ms.
            if (hasManualLogoutFlag) {
                routeAfterStartupChecks(hasValidAccess = false)
                return@launch
            }
            // Se chegamos com sync_mode, não fazer check de licença
            val isSyncReload = intent.getBooleanExtra("sync_mode", false)
            // A sync reload drops cached content and releases the background transfer player so
            // the new playlist starts fresh. It then routes with valid access, which in
            // routeAfterStartupChecks goes straight to startSync.
            if (isSyncReload) {
                IptvRepository.clearContentCache()
                // Resetar player ao trocar playlist
                LiveChannelsActivity.bgTransferPlayer?.release()
                LiveChannelsActivity.bgTransferPlayer = null
                LiveChannelsActivity.sTransferToPlayerPending = false
                routeAfterStartupChecks(hasValidAccess = true)
                return@launch
            }
            val deviceIdShort = getDeviceIdShort()
            val hasValidAccess = ensureSessionFromGuim(deviceIdShort)
            // refreshDnsCacheName starts its own global coroutine, so routing does not wait for
            // the DNS list. It reads whatever session ensureSessionFromGuim just saved or cleared.
            refreshDnsCacheName()
            routeAfterStartupChecks(hasValidAccess)
        }
    }

    /**
     * Returns true only when the license is active, a playlist URL parses into credentials, and
     * Xtream reports status "Active". Every false path first calls clearSessionForInvalidLicense.
     * Any exception from the network calls lands in the final catch and is handled the same way.
     */
    private suspend fun ensureSessionFromGuim(deviceIdShort: String): Boolean {
        return try {
            val status = withContext(Dispatchers.IO) { gerenciaRepo.checkLicense(deviceIdShort) }
            Log.d(
                "GUIM_STARTUP",
                "paid=${status.isGooglePaid} mac_registered=${status.macRegistered} urls=${status.urls.size} returned_mac=${status.returnedMacAddress ?: ""}"
            )

            // Expired versus otherwise inactive only changes the logged reason; both return false.
            if (!status.isActive) {
                if (status.isExpired) {
                    clearSessionForInvalidLicense("Licença expirada em ${status.expireDate ?: "data inválida"}")
                } else {
                    clearSessionForInvalidLicense("Licença inválida: is_paid/status/is_google_paid")
                }
                return false
            }

            // Salvar todas as playlists como perfis para o usuário poder trocar depois
            restoreAllPlaylistProfiles(status)

            // Only the first URL with a nonblank value drives the session. For example, urls
            // [blank, A, B] picks A.
            val validUrl = status.urls.firstOrNull { !it.url.isNullOrBlank() }
            if (validUrl == null) {
                clearSessionForInvalidLicense("Licença sem playlist no startup")
                return false
            }

            // The return inside run exits ensureSessionFromGuim itself, not just the lambda.
            val creds = parsePlaylistCredentials(validUrl.url) ?: run {
                clearSessionForInvalidLicense("Playlist inválida na licença")
                return false
            }

            val xtream = withContext(Dispatchers.IO) {
                ApiClient.createXtreamApi(creds.serverUrl).authenticate(creds.username, creds.password)
            }
            // The comparison is exact and case-sensitive, and a null userInfo also fails it.
            if (xtream.userInfo?.status != "Active") {
                Log.w("GUIM_STARTUP", "Credenciais da URL inválidas para Xtream: status=${xtream.userInfo?.status}")
                clearSessionForInvalidLicense("Xtream status inválido: ${xtream.userInfo?.status}")
                return false
            }

            sessionManager.saveSession(
                serverUrl = creds.serverUrl,
                username  = creds.username,
                password  = creds.password,
                resellerCode = "",
                authResponse = xtream
            )
            // Storing the id here makes later getDeviceIdShort calls return it instead of the
            // repository's MAC-header id.
            sessionManager.deviceId = deviceIdShort

            val pm = ProfileManager(this)
            // Matching on username plus normalized server key finds the profile
            // restoreAllPlaylistProfiles may have just saved. Copying it keeps its id, so
            // saveProfile updates that entry instead of adding another.
            val existingProfile = pm.getProfiles().firstOrNull {
                it.username == creds.username &&
                ProfileManager.normalizeServerKey(it.serverUrl) == ProfileManager.normalizeServerKey(creds.serverUrl)
            }
            val profile = if (existingProfile != null) {
                existingProfile.copy(
                    name = validUrl.name.ifBlank { creds.username },
                    password = creds.password,
                    authResponseJson = Gson().toJson(xtream)
                )
            } else {
                UserProfile(
                    name = validUrl.name.ifBlank { creds.username },
                    username = creds.username,
                    password = creds.password,
                    resellerCode = "",
                    serverUrl = creds.serverUrl,
                    authResponseJson = Gson().toJson(xtream)
                )
            }
            pm.saveProfile(profile)
            pm.activeProfileId = profile.id

            Log.d("GUIM_STARTUP", "Sessão configurada automaticamente via guim.php")
            true
        } catch (e: Exception) {
            Log.w("GUIM_STARTUP", "Falha no check inicial: ${e.message}")
            clearSessionForInvalidLicense("Falha ao validar licença: ${e.message}")
            false
        }
    }

    /**
     * Used by every failure path; it clears the stored session and unsets the active profile
     * together.
     */
    private fun clearSessionForInvalidLicense(reason: String) {
        Log.w("GUIM_STARTUP", "Sessão invalidada: $reason")
        sessionManager.clearSession()
        ProfileManager(this).activeProfileId = null
    }

    /**
     * Routing order: no access goes to login after 1200 ms; sync_mode syncs at once; logged in
     * with zero profiles goes to the selector after 2000 ms; logged in with profiles syncs;
     * anything else goes to login after 2000 ms. The delays keep the splash on screen for that
     * long.
     */
    private fun routeAfterStartupChecks(hasValidAccess: Boolean) {
        val isSyncMode = intent.getBooleanExtra("sync_mode", false)
        if (!hasValidAccess) {
            Handler(Looper.getMainLooper()).postDelayed({
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }, 1200)
        } else if (isSyncMode) {
            // Pular ProfileSelector e ir direto para sync
            startSync()
        } else if (sessionManager.isLoggedIn) {
            val pm = ProfileManager(this)
            if (pm.getProfileCount() < 1) {
                Handler(Looper.getMainLooper()).postDelayed({
                    startActivity(Intent(this, ProfileSelectorActivity::class.java))
                    finish()
                }, 2000)
            } else {
                startSync()
            }
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }, 2000)
        }
    }

    private data class ParsedPlaylistCredentials(
        val serverUrl: String,
        val username: String,
        val password: String
    )

    private fun parsePlaylistCredentials(playlistUrl: String): ParsedPlaylistCredentials? {
        return try {
            val raw = playlistUrl.trim()
            val username = extractFirstQueryParam(raw, "username")
            val password = extractFirstQueryParam(raw, "password")

            if (username.isBlank() || password.isBlank()) return null

            val serverBaseUrl = extractServerBaseUrl(raw) ?: return null

            ParsedPlaylistCredentials(
                serverUrl = serverBaseUrl,
                username = username,
                password = password
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun extractFirstQueryParam(url: String, key: String): String {
        // The key goes into the pattern unescaped, and it only matches after ? or &. The first
        // nonblank decoded value wins, so "?username=&username=bob" yields "bob". URLDecoder turns
        // + into a space before the trim.
        val regex = Regex("(?:[?&])$key=([^&]*)")
        for (match in regex.findAll(url)) {
            val value = URLDecoder.decode(match.groupValues[1], "UTF-8").trim()
            if (value.isNotBlank()) return value
        }
        return ""
    }

    private fun extractServerBaseUrl(url: String): String? {
        return try {
            // Captures the scheme and authority up to the first slash; anything that is not http
            // or https returns null.
            val schemeHostMatch = Regex("^(https?://[^/]+)", RegexOption.IGNORE_CASE).find(url)
            val schemeHost = schemeHostMatch?.groupValues?.getOrNull(1)?.trim().orEmpty()
            if (schemeHost.isBlank()) return null

            URI(schemeHost).let { uri ->
                val port = if (uri.port > 0) ":${uri.port}" else ""
                "${uri.scheme}://${uri.host}$port"
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any exception is swallowed and the logo stays empty. A null ivLogoView returns before Glide
     * loads.
     */
    private fun loadLogo() {
        val deviceIdShort = getDeviceIdShort()
        val logoUrl = gerenciaRepo.getLogoUrl(deviceIdShort)
        try {
            // The request sends a fixed User-Agent plus the device id as a header.
            val headers = LazyHeaders.Builder()
                .addHeader("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 9; SM-S9180 Build/PQ3A.190705.01301014 release-keys)")
                .addHeader("device-id", deviceIdShort)
                .build()
            val glideUrl = GlideUrl(logoUrl, headers)
            Glide.with(this).load(glideUrl).into(ivLogoView ?: return)
        } catch (_: Exception) {}
    }

    /** Prioridade: deviceId salvo na sessão → deviceId do cabeçalho MAC do repositório */
    private fun getDeviceIdShort(): String {
        val saved = sessionManager.deviceId
        if (!saved.isNullOrBlank()) return saved
        return gerenciaRepo.getMacHeaderDeviceId()
    }

    /**
     * Clears cached content and shows progress, then runs theme loading, the license call and the
     * three list fetches in sequence inside one lifecycle coroutine.
     */
    private fun startSync() {
        // Limpar cache de conteúdo para forçar recarga completa
        IptvRepository.clearContentCache()

        progressBarView?.visibility = View.VISIBLE
        syncStatusView?.visibility = View.VISIBLE

        val repository = IptvRepository(sessionManager)
        val deviceIdShort = getDeviceIdShort()

        lifecycleScope.launch {
            // ── 1. Baixar tema do painel GerenciaAPP ──────────────────────────────
            AppThemeColors.loadFromPanel(ApiClient.GERENCIA_BASE_URL, deviceIdShort)
            AppThemeColors.applyToActivity(this@SplashActivity)

            // ── 2. Carregar dados da licença para debug dos banners ───────────────
            try {
                Log.d("BannerDebug", "checkLicense mac=${gerenciaRepo.getCurrentMac()} deviceId=$deviceIdShort")
                // The result is not used here; a failure is only logged, and sync continues.
                gerenciaRepo.checkLicense(deviceIdShort)
            } catch (e: Exception) {
                Log.w("BannerDebug", "checkLicense falhou: ${e.message}")
            }

            // ── 3. Sync Xtream ────────────────────────────────────────────────────
            try {
                syncStatusView?.text = getString(R.string.splash_sync_channels)
                // Each fetch falls back to an empty list, so a failing category gives a count of 0
                // instead of stopping navigation.
                val channels = try { repository.getLiveStreams() } catch (_: Exception) { emptyList() }

                syncStatusView?.text = getString(R.string.splash_sync_movies)
                val movies = try { repository.getVodStreams() } catch (_: Exception) { emptyList() }

                syncStatusView?.text = getString(R.string.splash_sync_series)
                val series = try { repository.getSeries() } catch (_: Exception) { emptyList() }

                // HomeActivity receives only the three counts as extras, not the lists.
                val intent = Intent(this@SplashActivity, HomeActivity::class.java)
                intent.putExtra("channels_count", channels.size)
                intent.putExtra("movies_count", movies.size)
                intent.putExtra("series_count", series.size)
                startActivity(intent)
                finish()

            } catch (e: Exception) {
                // Errors raised outside the per-list fallbacks show this message and rerun
                // startSync after 3000 ms.
                syncStatusView?.text = "Erro ao sincronizar. Tentando novamente..."
                Handler(Looper.getMainLooper()).postDelayed({ startSync() }, 3000)
            }
        }
    }

    /** Salva todos os URLs da licença como perfis, mantendo o nome original */
    private fun restoreAllPlaylistProfiles(status: LicenseStatus) {
        // Each playlist gets a fresh random UUID, and saveProfileIfNew decides whether an
        // equivalent profile already exists.
        val pm = ProfileManager(this)
        for (plUrl in status.urls) {
            val rawUrl = plUrl.url
            // Only null or empty URLs are skipped here. A blank one still reaches
            // parsePlaylistCredentials, which returns null because its username is blank.
            if (rawUrl.isNullOrEmpty()) continue
            val creds = parsePlaylistCredentials(rawUrl) ?: continue
            // The name falls back with ifEmpty, so a name of only spaces is kept here, while
            // ensureSessionFromGuim uses ifBlank.
            val profile = UserProfile(
                UUID.randomUUID().toString(),
                plUrl.name.ifEmpty { creds.username },
                0,
                creds.username,
                creds.password,
                "",
                creds.serverUrl,
                "",
                0L
            )
            pm.saveProfileIfNew(profile)
        }
    }

    /** Atualiza o cache DNS da sessão com a lista de servidores do painel */
    fun refreshDnsCacheName() {
        // Reads the credentials through a fresh SessionManager, maps each DNS entry to its id, dns
        // and name, and stores the list under "guim_dns". Any failure is ignored and leaves the
        // previous cache in place.
        GlobalScope.launch {
            try {
                val sm = SessionManager(this@SplashActivity)
                val resellerCode = sm.resellerCode
                val username     = sm.username
                val password     = sm.password
                val deviceIdShort = getDeviceIdShort()
                val list = gerenciaRepo.getDnsList(deviceIdShort, resellerCode, username, password)
                val cached = list.map { dns ->
                    CachedDnsServer(id = dns.id, dns = dns.dns, name = dns.name)
                }
                SessionManager(this@SplashActivity).saveDnsCache("guim_dns", cached)
            } catch (_: Exception) { }
        }
    }
}
