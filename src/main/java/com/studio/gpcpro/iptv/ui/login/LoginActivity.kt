/*
 * Drives the login screen: it derives the device MAC and short device id once, themes the form,
 * loads the logo and background, and offers two ways into the app. The MAC check asks the panel
 * for this device's license state and opens the splash screen when it is active. The credential
 * login checks the license, fetches the DNS server list, and tries each server's Xtream
 * authentication in order until one reports Active. It then registers the device, saves the
 * session and a profile, and either returns to the caller or opens the splash screen in sync mode.
 * setLoading and showError keep the buttons, fields and status line consistent while a request
 * coroutine runs.
 */
package com.studio.gpcpro.iptv.ui.login

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.gson.Gson
import com.studio.gpcpro.R
import com.studio.gpcpro.databinding.ActivityLoginBinding
import com.studio.gpcpro.iptv.api.ApiClient
import com.studio.gpcpro.iptv.api.StudioLib
import com.studio.gpcpro.iptv.data.CachedDnsServer
import com.studio.gpcpro.iptv.data.DnsServer
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.UserProfile
import com.studio.gpcpro.iptv.model.XtreamAuthResponse
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.BaseActivity
import com.studio.gpcpro.iptv.ui.splash.SplashActivity
import com.studio.gpcpro.iptv.util.TvEditTextHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {

    internal lateinit var binding: ActivityLoginBinding
    internal lateinit var gerenciaRepo: GerenciaAppRepository
    private lateinit var sessionManager: SessionManager
    private lateinit var profileManager: ProfileManager
    /**
     * In-memory DNS list, valid only for requests whose signature equals lastDnsCacheSignature;
     * getDnsServersWithCache always updates the two together.
     */
    private var cachedDnsServers: List<DnsServer> = emptyList()
    private var lastDnsCacheSignature: String = ""
    /**
     * Read from the launching intent; when true, a successful login finishes back to the caller
     * instead of opening the splash screen.
     */
    private var isAddingProfile = false
    /**
     * Taken from the launching intent, default 0, and stored on the profile created after a
     * successful login.
     */
    private var avatarIndex = 0
    /**
     * Both identifiers are set at the start of onCreate, before the logo, background and login
     * code read them; being lateinit, reading them earlier throws.
     */
    internal lateinit var loginMac: String
    internal lateinit var loginDeviceIdShort: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)
        gerenciaRepo = GerenciaAppRepository(this)
        profileManager = ProfileManager(this)

        // Calcula MAC e deviceId uma única vez e reutiliza em toda a Activity
        loginMac = gerenciaRepo.getCurrentMac().uppercase()
        // This short id is the key for each panel call on this screen: theme, logo, background,
        // license, DNS list and device registration.
        loginDeviceIdShort = gerenciaRepo.getMacHeaderDeviceId()

        // Carrega cores do painel para o Login também
        AppThemeColors.loadFromPanelAndApply(
            this,
            ApiClient.GERENCIA_BASE_URL,
            loginDeviceIdShort
        )
        AppThemeColors.applyToActivity(this)
        AppThemeColors.applyEditTextTheme(binding.etUsername)
        AppThemeColors.applyEditTextTheme(binding.etPassword)

        // Verifica integridade do app
        StudioLib.checkIntegrity()

        // Both extras are optional; when they are absent the screen behaves as a first login with
        // avatar 0.
        isAddingProfile = intent.getBooleanExtra(EXTRA_ADD_PROFILE, false)
        avatarIndex = intent.getIntExtra(EXTRA_AVATAR_INDEX, 0)

        loadLogo()
        loadBackground()

        // Shows the uppercased MAC; copyMacToClipboard and attemptLogin read the value back from
        // this view rather than from loginMac.
        binding.tvDeviceMac.text = loginMac

        AppThemeColors.applyEditTextTheme(binding.etUsername)
        AppThemeColors.applyEditTextTheme(binding.etPassword)

        // Manual EditText behavior for TV/Touch (Soft Keyboard logic)
        configureLoginTvFields()

        // Posted so that focus is requested after the view is attached and laid out, not during
        // onCreate.
        binding.etUsername.post {
            focusUsernameField()
        }

        binding.btnLogin.setOnClickListener {
            attemptLogin()
        }

        binding.btnCopyMac.setOnClickListener {
            copyMacToClipboard()
        }

        binding.btnMacCheck.setOnClickListener {
            verifyMacAccess()
        }
    }

    private fun copyMacToClipboard() {
        // The MAC is read from the screen; blank text returns early, and a missing clipboard
        // service only skips the copy while the toast still shows.
        val mac = binding.tvDeviceMac.text.toString().trim()
        if (mac.isBlank()) return
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("MAC", mac))
        Toast.makeText(this, getString(R.string.login_mac_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks this device's license without credentials. The when branches are tried in order, so
     * an active license wins, then an unregistered MAC, then unpaid, then expired. For example, a
     * registered, paid, expired license with a non-blank expireDate shows the message containing
     * that date. Any exception shows the validation error, and finally always clears the loading
     * state.
     */
    private fun verifyMacAccess() {
        val deviceIdShort = loginDeviceIdShort

        setLoading(true)
        binding.tvLoginStatus.text = getString(R.string.login_connecting)
        binding.tvLoginStatus.setTextColor(getColor(R.color.text_secondary))
        binding.tvLoginStatus.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val licenseStatus = withContext(Dispatchers.IO) {
                    gerenciaRepo.checkLicense(deviceIdShort)
                }
                when {
                    licenseStatus.isActive -> {
                        binding.tvLoginStatus.text = getString(R.string.login_mac_released)
                        binding.tvLoginStatus.setTextColor(getColor(R.color.text_secondary))
                        // An active license opens the splash screen without the sync_mode extra
                        // and closes this screen.
                        val intent = Intent(this@LoginActivity, SplashActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                    !licenseStatus.macRegistered -> {
                        showError(getString(R.string.login_mac_not_released))
                    }
                    !licenseStatus.isPaid -> {
                        showError(getString(R.string.login_error_license_inactive))
                    }
                    licenseStatus.isExpired -> {
                        val expire = licenseStatus.expireDate
                        if (!expire.isNullOrBlank()) {
                            showError(getString(R.string.login_error_license_expired_with_date, expire))
                        } else {
                            showError(getString(R.string.login_error_license_expired))
                        }
                    }
                    else -> {
                        showError(getString(R.string.login_mac_not_released))
                    }
                }
            } catch (_: Exception) {
                showError(getString(R.string.login_error_mac_validation))
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Background bytes are fetched on IO; a null result returns quietly and leaves the layout's
     * own background, and errors are only logged.
     */
    private fun loadBackground() {
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    val deviceIdShort = loginDeviceIdShort
                    gerenciaRepo.getBackgroundBytes(deviceIdShort)
                } ?: return@launch
                Glide.with(this@LoginActivity).load(bytes).centerCrop().into(binding.ivBackground)
            } catch (e: Exception) {
                Log.e("BGLoad", "Login loadBackground: ${e.message}")
            }
        }
    }

    /**
     * Cache key made of the four inputs joined with '|' and lowercased, e.g. ("AB12", "", "Joe",
     * "Pw") gives "ab12||joe|pw", so inputs that differ only in case share one entry.
     */
    private fun buildDnsCacheSignature(deviceIdShort: String, reseller: String, user: String, pass: String): String {
        return listOf(deviceIdShort, reseller, user, pass).joinToString("|").lowercase()
    }

    /**
     * Looks in three sources in order. First the in-memory list, used when forceRefresh is false,
     * the signature matches and the list is not empty. Then the persisted SessionManager cache for
     * that signature, again only without forceRefresh. Last, the panel on IO. A persisted hit
     * refills the in-memory copy. A fetch replaces the in-memory copy even when it is empty, but
     * only a non-empty result is persisted.
     */
    private suspend fun getDnsServersWithCache(
        forceRefresh: Boolean,
        deviceIdShort: String,
        reseller: String,
        user: String,
        pass: String
    ): List<DnsServer> {
        val signature = buildDnsCacheSignature(deviceIdShort, reseller, user, pass)
        if (!forceRefresh && signature == lastDnsCacheSignature && cachedDnsServers.isNotEmpty()) {
            Log.d("LoginFlow", "Usando DNS em cache de memoria: ${cachedDnsServers.size}")
            return cachedDnsServers
        }

        if (!forceRefresh) {
            val persisted = sessionManager.getDnsCache(signature)
            if (persisted.isNotEmpty()) {
                // Cached entries become DnsServer objects again with the same id, dns and name.
                val servers = persisted.map { DnsServer(id = it.id, dns = it.dns, name = it.name) }
                cachedDnsServers = servers
                lastDnsCacheSignature = signature
                Log.d("LoginFlow", "Usando DNS em cache persistido: ${servers.size}")
                return servers
            }
        }

        val fetched = withContext(Dispatchers.IO) {
            gerenciaRepo.getDnsList(deviceId = deviceIdShort, revenda = reseller, usuario = user, senha = pass)
        }

        if (fetched.isNotEmpty()) {
            sessionManager.saveDnsCache(signature, fetched.map { CachedDnsServer(it.id, it.dns, it.name) })
        }

        Log.d("LoginFlow", "DNS retornados pela API: ${fetched.size}")
        cachedDnsServers = fetched
        lastDnsCacheSignature = signature
        return fetched
    }

    /**
     * Runs the credential login. Only username and password are required, and the typed reseller
     * code appears only as a length in the log. The license check only has to finish without
     * throwing for the flow to continue. Exceptions not handled by an inner catch reach the outer
     * catch, which shows the generic error.
     */
    private fun attemptLogin() {
        val reseller = binding.etResellerCode.text.toString().trim()
        val user = binding.etUsername.text.toString().trim()
        val pass = binding.etPassword.text.toString().trim()

        Log.d("LoginFlow", "Clique em entrar: revendaLen=${reseller.length}, userLen=${user.length}, passLen=${pass.length}")

        // The values are trimmed before this check, so whitespace-only input counts as empty.
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, R.string.login_error_empty, Toast.LENGTH_SHORT).show()
            Log.w("LoginFlow", "Campos obrigatorios vazios")
            return
        }

        // Reutiliza os valores calculados no onCreate — sem recalcular a cada tentativa
        val deviceIdShort = loginDeviceIdShort
        // The displayed MAC is logged next to loginMac so the two can be compared.
        val expectedMac = binding.tvDeviceMac.text.toString().trim().uppercase()
        Log.d("LoginFlow", "MAC exibido=$expectedMac MAC usado=$loginMac deviceIdShort=$deviceIdShort")

        // Loading starts before the coroutine, and every exit below either goes through showError,
        // which clears it, or finishes the activity.
        setLoading(true)
        binding.tvLoginStatus.text = getString(R.string.login_connecting)
        binding.tvLoginStatus.setTextColor(getColor(R.color.text_secondary))
        binding.tvLoginStatus.visibility = View.VISIBLE

        // O login segue com código de revenda vazio; o valor digitado só entra no log
        val resellerCode = ""

        lifecycleScope.launch {
            val tag = "LoginFlow"
            try {
                binding.tvLoginStatus.text = getString(R.string.login_status_validating_license)
                try {
                    withContext(Dispatchers.IO) {
                        gerenciaRepo.checkLicense(deviceIdShort)
                    }
                } catch (e: Exception) {
                    Log.w(tag, "Falha ao validar acesso no painel: ${e.message}")
                    showError(getString(R.string.login_error_license_validation))
                    return@launch
                }

                // Busca sempre a lista de DNS no painel, sem ler o cache
                val dnsServers = getDnsServersWithCache(
                    forceRefresh = true,
                    deviceIdShort = deviceIdShort,
                    reseller = resellerCode,
                    user = user,
                    pass = pass
                )

                // An empty fetch ends the attempt with the server error; in that case the
                // in-memory copy is emptied and nothing is persisted.
                if (dnsServers.isEmpty()) {
                    Log.w(tag, "Lista de DNS vazia")
                    showError(getString(R.string.login_error_server))
                    return@launch
                }

                dnsServers.forEach { server ->
                    Log.d(tag, "DNS candidato: id=${server.id} url=${server.dns}")
                }

                var finalResponse: XtreamAuthResponse? = null
                var selectedServer: DnsServer? = null

                // Servers are tried in list order, and the first whose userInfo.status is exactly
                // "Active" wins. Blank URLs are skipped; inactive responses and exceptions are
                // logged and the loop moves on. For example, with three servers where the first
                // throws and the second returns Active, the third is never contacted.
                for (server in dnsServers) {
                    val baseUrl = server.dns
                    if (baseUrl.isBlank()) continue
                    binding.tvLoginStatus.text = getString(R.string.login_status_authenticating_server)
                    Log.d(tag, "Tentando autenticar em: $baseUrl (dnsId=${server.id})")
                    try {
                        val response = withContext(Dispatchers.IO) {
                            ApiClient.createXtreamApi(baseUrl).authenticate(user, pass)
                        }

                        // The comparison is case-sensitive; a null userInfo or status counts as
                        // not active.
                        val active = response.userInfo?.status == "Active"
                        if (active) {
                            finalResponse = response
                            selectedServer = server
                            break
                        } else {
                            Log.w(tag, "Resposta sem status Active em $baseUrl: status=${response.userInfo?.status}, expDate=${response.userInfo?.expDate}")
                        }
                    } catch (e: Exception) {
                        Log.e(tag, "Falha de autenticação em $baseUrl: ${e.message}", e)
                    }
                }

                // Both variables are set together inside the loop, and checking both lets the code
                // below use them as non-null.
                if (finalResponse != null && selectedServer != null) {
                    binding.tvLoginStatus.text = getString(R.string.login_status_registering_device)
                    // Registration runs before anything is saved; if it throws, the outer catch
                    // shows the generic error and no session or profile is written.
                    withContext(Dispatchers.IO) {
                        gerenciaRepo.registrarDispositivo(
                            deviceId = deviceIdShort,
                            revenda = resellerCode,
                            usuario = user,
                            senha = pass,
                            dnsServer = selectedServer
                        )
                    }

                    val baseUrl = selectedServer.dns
                    val gerenciaName = selectedServer.name?.trim()
                    // The label prefers the panel's trimmed server name; a null or blank name
                    // falls back to ProfileManager.resolveServerLabel for the base URL.
                    val resolvedLabel = if (!gerenciaName.isNullOrEmpty()) {
                        gerenciaName
                    } else {
                        ProfileManager.resolveServerLabel(this@LoginActivity, baseUrl, "")
                    }
                    sessionManager.saveSession(baseUrl, user, pass, resellerCode, finalResponse)
                    sessionManager.deviceId = deviceIdShort
                    sessionManager.dnsId = selectedServer.id
                    // The whole auth response is serialized with Gson and kept on the profile.
                    val summaryJson = Gson().toJson(finalResponse)
                    val profile = UserProfile(
                        name = resolvedLabel,
                        avatarIndex = avatarIndex,
                        username = user,
                        password = pass,
                        resellerCode = resellerCode,
                        serverUrl = baseUrl,
                        authResponseJson = summaryJson
                    )
                    if (isAddingProfile) {
                        // Adicionando novo perfil: salva o perfil
                        profileManager.saveProfile(profile)
                    } else {
                        // Primeiro login: salva o perfil padrão
                        profileManager.saveProfile(profile)
                    }
                    // In both modes the new profile becomes the active one.
                    profileManager.activeProfileId = profile.id

                    // Add-profile mode returns to the calling screen; otherwise Splash opens with
                    // sync_mode=true, unlike the MAC check path, which opens it without that
                    // extra.
                    if (isAddingProfile) {
                        // Volta para a tela anterior
                        Log.d(tag, "Login OK em modo adicionar perfil")
                        finish()
                    } else {
                        // Abre Splash em modo sync
                        Log.d(tag, "Login OK; abrindo Splash para sincronizacao")
                        val intent = Intent(this@LoginActivity, SplashActivity::class.java)
                        intent.putExtra("sync_mode", true)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    Log.w(tag, "Nenhum servidor autenticou com status Active")
                    showError(getString(R.string.login_error_auth))
                }

            } catch (e: Exception) {
                Log.e(tag, "Erro geral no login: ${e.message}", e)
                showError(getString(R.string.login_error_generic))
            }
        }
    }

    /**
     * Clears loading first, shows msg in red, then rescales the panel because the status text
     * changed.
     */
    private fun showError(msg: String) {
        setLoading(false)
        binding.tvLoginStatus.text = msg
        binding.tvLoginStatus.setTextColor(getColor(R.color.accent_red))
        binding.tvLoginStatus.visibility = View.VISIBLE
        scaleLoginToFitScreen()
    }

    /**
     * Enables or disables every field and button together and dims the buttons to half alpha while
     * loading; it is called with true before a request and with false from showError or the MAC
     * check's finally.
     */
    private fun setLoading(loading: Boolean) {
        binding.progressLogin.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !loading
        binding.btnLogin.alpha = if (loading) 0.5f else 1f
        binding.btnCopyMac.isEnabled = !loading
        binding.btnMacCheck.isEnabled = !loading
        binding.btnCopyMac.alpha = if (loading) 0.5f else 1f
        binding.btnMacCheck.alpha = if (loading) 0.5f else 1f
        binding.etResellerCode.isEnabled = !loading
        binding.etUsername.isEnabled = !loading
        binding.etPassword.isEnabled = !loading
        scaleLoginToFitScreen()
    }

    /**
     * panelCredentials may be null in this binding. From the panel, the code walks up two parents
     * and expects a ScrollView there; if either step fails, nothing is changed. Returning true
     * only for ACTION_MOVE consumes drags, while taps and other events reach the views.
     */
    private fun configureLoginScrollBlocking() {
        // Bloqueia scroll por toque no ScrollView do login
        val panel = binding.panelCredentials ?: return
        val scrollView = (panel.parent as? View)?.parent as? android.widget.ScrollView ?: return
        scrollView.setOnTouchListener { _, event ->
            event.action == android.view.MotionEvent.ACTION_MOVE // consome MOVE mas mantém o resto
        }
    }

    /**
     * Touch devices get the mobile field behavior plus panel scaling and scroll blocking; other
     * devices get only the D-pad field behavior.
     */
    private fun configureLoginTvFields() {
        val isTouch = TvEditTextHelper.isTouchDevice(this)
        if (isTouch) {
            // Mobile/Tablet — clique abre teclado normalmente
            TvEditTextHelper.applyForMobile(binding.etUsername)
            TvEditTextHelper.applyForMobile(binding.etPassword)
            binding.btnLogin.apply {
                isFocusableInTouchMode = true
                isClickable = true
            }
            scaleLoginToFitScreen()
            configureLoginScrollBlocking()
        } else {
            // TV (D-pad)
            TvEditTextHelper.applyForTv(binding.etUsername)
            TvEditTextHelper.applyForTv(binding.etPassword)
        }
    }

    /**
     * Acts only on non-DOWN actions while the username or password field has focus. Center or
     * enter opens the soft keyboard and consumes the event. D-pad arrows hide the keyboard but
     * still fall through to super so focus can move. ACTION_DOWN events always go to super
     * unchanged.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            val focused = currentFocus
            if (focused != null) {
                val id = focused.id
                val code = event.keyCode
                if (id == R.id.etUsername || id == R.id.etPassword) {
                    if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        TvEditTextHelper.showSoftInput(focused)
                        return true
                    }
                    if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN ||
                        code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        TvEditTextHelper.hideSoftInput(focused)
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Moves focus from the password field to the username field; onCreate calls it in a post after
     * layout.
     */
    fun focusUsernameField() {
        binding.etPassword.clearFocus()
        binding.etUsername.requestFocus()
    }

    /**
     * Delegates to loadLogoDirect, which loads the logo by URL rather than by bytes.
     */
    private fun loadLogo() {
        loadLogoDirect()
    }

    /**
     * Gives Glide the panel logo URL with a fixed User-Agent and the device-id header. Glide loads
     * asynchronously, so the view is made visible at once whether or not an image arrives.
     */
    private fun loadLogoDirect() {
        val deviceIdShort = loginDeviceIdShort
        val logoUrl = gerenciaRepo.getLogoUrl(deviceIdShort)
        try {
            Glide.with(this)
                .load(
                    GlideUrl(
                        logoUrl, LazyHeaders.Builder()
                            .addHeader("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 9; SM-S9180 Build/PQ3A.190705.01301014 release-keys)")
                            .addHeader("device-id", deviceIdShort)
                            .build()
                    )
                )
                .into(binding.ivLogo)
            binding.ivLogo.visibility = View.VISIBLE
            binding.ivLogo.alpha = 1f
        } catch (_: Exception) {
        }
    }

    /**
     * Shrinks the credentials container so it fits on screen. A posted Runnable re-posts itself
     * until both the container and the scroll view report non-zero heights. When the content fits,
     * scale resets to 1; otherwise it scales to 90% of the available height, pinned at the top
     * center. For example, availH 1000 and contentH 1200 give needed = 900 / 1200 = 0.75.
     */
    private fun scaleLoginToFitScreen() {
        val panel = binding.panelCredentials ?: return
        val scrollView = panel.parent as? View ?: return
        val container = scrollView.parent as? View ?: return
        container.post(object : Runnable {
            override fun run() {
                val availH = container.height
                if (availH <= 0) {
                    // Layout ainda não medido: tenta de novo no próximo frame
                    container.post(this)
                    return
                }
                val targetH = availH * 0.90f
                val contentH = scrollView.height
                if (contentH <= 0) {
                    container.post(this)
                    return
                }
                // Clipping is turned off on the container and the root so the scaled view is drawn
                // without being cut by its parents.
                if (container is ViewGroup) container.clipChildren = false
                binding.root.clipChildren = false
                if (contentH <= availH) {
                    scrollView.scaleX = 1f
                    scrollView.scaleY = 1f
                    return
                }
                val needed = targetH / contentH
                if (needed < 1f) {
                    scrollView.pivotX = (scrollView.width / 2).toFloat()
                    scrollView.pivotY = 0f
                    scrollView.scaleX = needed
                    scrollView.scaleY = needed
                }
            }
        })
    }

    /**
     * Extra keys read in onCreate; callers adding a profile pass EXTRA_ADD_PROFILE as true
     * together with the chosen EXTRA_AVATAR_INDEX.
     */
    companion object {
        const val EXTRA_ADD_PROFILE = "add_profile"
        const val EXTRA_AVATAR_INDEX = "avatar_index"
    }
}
