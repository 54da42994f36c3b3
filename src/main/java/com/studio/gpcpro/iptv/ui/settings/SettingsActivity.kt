/*
 * Shows a settings screen with a sidebar of tabs, each revealing one section: account details from
 * the stored session, a player choice and a language choice kept in a private preferences file, a
 * PIN change form backed by the parental manager, cache size and clearing, and a logout entry.
 * onCreate binds views first, then each setup method wires one section, then the first tab is
 * selected and the theme applied. The tab list, the section list and the first-focus id array are
 * parallel by index, so selectTab and the D-pad handlers depend on their order matching. Key
 * handling is split between per-tab listeners and dispatchKeyEvent, which forces explicit focus
 * moves around the back button and the PIN fields.
 */
package com.studio.gpcpro.iptv.ui.settings

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.ParentalManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.BaseActivity
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.util.TvEditTextHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : BaseActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var parentalManager: ParentalManager
    /**
     * Used for the MAC shown in the account section and for the device id passed to the background
     * loader.
     */
    lateinit var gerenciaRepo: GerenciaAppRepository

    // Tabs
    private lateinit var tabAccount: LinearLayout
    private lateinit var tabPlayer: LinearLayout
    private lateinit var tabPin: LinearLayout
    private lateinit var tabCache: LinearLayout
    private lateinit var tabLanguage: LinearLayout
    private lateinit var tabLogout: LinearLayout

    // Sections
    private lateinit var sectionAccount: LinearLayout
    private lateinit var sectionPlayer: LinearLayout
    private lateinit var sectionPin: LinearLayout
    private lateinit var sectionCache: LinearLayout
    private lateinit var sectionLanguage: LinearLayout

    /**
     * Filled once in bindViews; index i of allTabs belongs to index i of allSections and of
     * sectionFirstFocusIds, so a new tab must be added at the same position in all three.
     */
    private val allTabs = mutableListOf<LinearLayout>()
    private val allSections = mutableListOf<LinearLayout>()

    // Preferences keys
    private val PREF_NAME = "settings_prefs"
    /**
     * Player and language choices share the PREF_NAME file, which logout empties completely with
     * clear().
     */
    private val KEY_PLAYER = "player_type"
    private val KEY_LANGUAGE = "language"

    /**
     * The order matters: the managers and bindViews must run before any setup method, because
     * those read the lateinit fields and the repositories.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        sessionManager  = SessionManager(this)
        parentalManager = ParentalManager(this)
        gerenciaRepo    = GerenciaAppRepository(this)

        bindViews()
        loadBackground()
        setupTabs()
        setupAccount()
        setupPlayer()
        setupPin()
        setupCache()
        setupLanguage()
        setupLogout()

        // Select first tab by default
        selectTab(0)
        // Runs after every setup method so the theme is applied to views in their final state;
        // onResume applies it again, so on first launch it runs twice.
        AppThemeColors.applyToActivity(this)
    }

    private fun bindViews() {
        tabAccount  = findViewById(R.id.tabAccount)
        tabPlayer   = findViewById(R.id.tabPlayer)
        tabPin      = findViewById(R.id.tabPin)
        tabCache    = findViewById(R.id.tabCache)
        tabLanguage = findViewById(R.id.tabLanguage)
        tabLogout   = findViewById(R.id.tabLogout)

        sectionAccount  = findViewById(R.id.sectionAccount)
        sectionPlayer   = findViewById(R.id.sectionPlayer)
        sectionPin      = findViewById(R.id.sectionPin)
        sectionCache    = findViewById(R.id.sectionCache)
        sectionLanguage = findViewById(R.id.sectionLanguage)

        // The logout tab is left out of allTabs, so it has no section, no focus or key listeners
        // from setupTabs, and only the click listener from setupLogout.
        allTabs.addAll(listOf(tabAccount, tabPlayer, tabPin, tabCache, tabLanguage))
        allSections.addAll(listOf(sectionAccount, sectionPlayer, sectionPin, sectionCache, sectionLanguage))

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    // ── Abas do menu ────────────────────────────────────────────────────────

    private fun setupTabs() {
        // Each tab gets three listeners: click and focus both select its section, and D-pad right
        // also moves focus into that section.
        allTabs.forEachIndexed { index, tab ->
            tab.setOnClickListener { selectTab(index) }
            
            // Direita na barra lateral: seleciona a aba e foca o primeiro item da seção
            tab.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    selectTab(index)
                    // Looked up by the same index as the tab, so the Player tab (index 1) sends
                    // focus to optPlayerInternal.
                    val firstFocusId = sectionFirstFocusIds[index]
                    // The 0 guard skips the lookup for an id of 0; any other id goes to
                    // findViewById, which may return null, hence the safe call.
                    if (firstFocusId != 0) {
                        findViewById<View>(firstFocusId)?.requestFocus()
                    }
                    // Returning true consumes the key, so the default focus search does not also
                    // move focus to the right.
                    true
                } else {
                    false
                }
            }

            // Selecting on focus means that stepping up and down the sidebar with the D-pad
            // switches the visible section without a click.
            tab.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) selectTab(index)
            }
        }
    }

    // Primeiro item focável de cada seção, na ordem das abas
    private val sectionFirstFocusIds = intArrayOf(
        R.id.sectionAccount,          // Conta
        R.id.optPlayerInternal,       // Player
        R.id.etCurrentPin,            // Senha
        R.id.btnClearCache,           // Cache
        R.id.optLangPt                // Idioma
    )

    /**
     * Clears every tab and hides every section before showing the one at index; index must be 0 to
     * 4, or the list access throws.
     */
    internal fun selectTab(index: Int) {
        allTabs.forEach { it.isSelected = false }
        allSections.forEach { it.visibility = View.GONE }
        allTabs[index].isSelected = true
        allSections[index].visibility = View.VISIBLE
    }

    // ── Seção: Conta ────────────────────────────────────────────────────────

    private fun setupAccount() {
        val username = sessionManager.username
        // A blank username, including one made only of spaces, shows a dash.
        findViewById<TextView>(R.id.tvAccountUser).text = if (username.isBlank()) "—" else username

        // When the session has no auth response or no user info, the status, expiry and connection
        // views keep whatever the layout sets.
        val auth = sessionManager.authResponse
       val info = auth?.userInfo
        if (info != null) {
           val status = info.status
            val tvStatus = findViewById<TextView>(R.id.tvAccountStatus)
            // Only the exact string "Active" counts as active; any other value, such as "Expired",
            // is shown as-is in red, and a null status shows a dash.
            if (status == "Active") {
                tvStatus.text = getString(R.string.settings_account_active)
                tvStatus.setTextColor(getColor(R.color.accent_green))
            } else {
                tvStatus.text = status ?: "—"
                tvStatus.setTextColor(getColor(R.color.accent_red))
            }

            val expDate = info.expDate
            val tvExpiry = findViewById<TextView>(R.id.tvAccountExpiry)
            if (expDate != null) {
                try {
                    val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
                    // expDate is read as seconds and multiplied by 1000 for Date, which takes
                    // milliseconds; for example "86400" becomes 86400000 ms.
                    tvExpiry.text = sdf.format(Date(expDate.toLong() * 1000))
                } catch (e: Exception) {
                    // A value that does not parse as a number throws and is shown unformatted
                    // instead.
                    tvExpiry.text = expDate
                }
            } else {
                tvExpiry.text = "—"
            }

            val max = info.maxConnections
            val active = info.activeCons
            // A null active count shows 0 and a null maximum shows ∞; for example active 2 with no
            // maximum gives "2 / ∞".
            findViewById<TextView>(R.id.tvAccountConnections).text =
                "${active ?: 0} / ${max ?: "∞"}"
        }

        findViewById<TextView>(R.id.tvAccountMac).text =
            gerenciaRepo.getCurrentMac().uppercase()
    }

    // ── Seção: Player ────────────────────────────────────────────────────────

    private fun setupPlayer() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // With no saved value the player defaults to "internal".
        val current = prefs.getString(KEY_PLAYER, "internal") ?: "internal"

        val optInternal = findViewById<LinearLayout>(R.id.optPlayerInternal)
        val optExternal = findViewById<LinearLayout>(R.id.optPlayerExternal)
        val dotInternal = findViewById<View>(R.id.dotInternal)
        val dotExternal = findViewById<View>(R.id.dotExternal)

        fun updatePlayerUI(selected: String) {
            // Each dot gets the themed selection drawable only when its option matches; a stored
            // value other than "internal" or "external" leaves both dots plain.
            if (selected == "internal") dotInternal.background = AppThemeColors.getSelectionDotDrawable() else dotInternal.setBackgroundResource(R.drawable.bg_icon_circle)
            if (selected == "external") dotExternal.background = AppThemeColors.getSelectionDotDrawable() else dotExternal.setBackgroundResource(R.drawable.bg_icon_circle)
        }
        updatePlayerUI(current)

        // Each click saves the choice asynchronously with apply() and then redraws both dots.
        optInternal.setOnClickListener {
            prefs.edit().putString(KEY_PLAYER, "internal").apply()
            updatePlayerUI("internal")
        }
        optExternal.setOnClickListener {
            prefs.edit().putString(KEY_PLAYER, "external").apply()
            updatePlayerUI("external")
        }
    }

    // ── Seção: Senha Live ────────────────────────────────────────────────────

    private fun setupPin() {
        // The lock status is drawn once here; saving a new PIN below does not call this again.
        updatePinUI()

        val pinContainer = findViewById<LinearLayout>(R.id.pinChangeContainer)
        val etCurrent = findViewById<EditText>(R.id.etCurrentPin)
        val etNew = findViewById<EditText>(R.id.etNewPin)
        val etConfirm = findViewById<EditText>(R.id.etConfirmPin)
        val tvError = findViewById<TextView>(R.id.tvPinError)

        // Cancel empties all three fields, hides any message and returns focus to the first field.
        findViewById<TextView>(R.id.btnPinCancel).setOnClickListener {
            etCurrent.setText("")
            etNew.setText("")
            etConfirm.setText("")
            tvError.visibility = View.GONE
            etCurrent.requestFocus()
        }

        findViewById<TextView>(R.id.btnPinSave).setOnClickListener {
            val currentPin = etCurrent.text.toString()
            val newPin     = etNew.text.toString()
            val confirmPin = etConfirm.text.toString()

            validateAndSavePin(currentPin, newPin, confirmPin, tvError, etCurrent, etNew, etConfirm)
        }

        // Esconde a mensagem de erro ao digitar
        val clearErrorWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Any edit to any of the three fields hides the current message, including the success
            // message.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tvError.visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        etCurrent.addTextChangedListener(clearErrorWatcher)
        etNew.addTextChangedListener(clearErrorWatcher)
        etConfirm.addTextChangedListener(clearErrorWatcher)

        // Theme colours come first, then the search-field background replaces the field
        // background, then the TV helper runs last on each field.
        AppThemeColors.applyEditTextTheme(etCurrent)
        AppThemeColors.applyEditTextTheme(etNew)
        AppThemeColors.applyEditTextTheme(etConfirm)
        etCurrent.background = AppThemeColors.getSearchFieldBackground()
        etNew.background = AppThemeColors.getSearchFieldBackground()
        etConfirm.background = AppThemeColors.getSearchFieldBackground()
        TvEditTextHelper.applyForTv(etCurrent)
        TvEditTextHelper.applyForTv(etNew)
        TvEditTextHelper.applyForTv(etConfirm)
    }

    /**
     * Checks run in a fixed order and the first failure wins: wrong current PIN, then new PIN
     * length, then confirmation mismatch, then a new PIN equal to the current one. For example
     * "1234", "12", "12" fails on length even though new and confirm match.
     */
    private fun validateAndSavePin(
        currentPin: String,
        newPin: String,
        confirmPin: String,
        tvError: TextView,
        etCurrent: EditText,
        etNew: EditText,
        etConfirm: EditText
    ) {
        when {
            !parentalManager.verifyPin(currentPin) -> {
                etCurrent.setText("")
                tvError.text = "Senha atual incorreta"
                tvError.visibility = View.VISIBLE
                etCurrent.requestFocus()
            }
            // Only the length is compared here, so any four characters pass this step.
            newPin.length != 4 -> {
                tvError.text = "Nova senha deve ter 4 dígitos"
                tvError.visibility = View.VISIBLE
                etNew.requestFocus()
            }
            newPin != confirmPin -> {
                etConfirm.setText("")
                tvError.text = "As senhas não conferem"
                tvError.visibility = View.VISIBLE
                etConfirm.requestFocus()
            }
            // Reached only when the new and confirm values already match and have length 4, so an
            // unchanged PIN is caught last.
            currentPin == newPin -> {
                etNew.setText("")
                tvError.text = "Nova senha deve ser diferente da atual"
                tvError.visibility = View.VISIBLE
                etNew.requestFocus()
            }
            else -> {
                parentalManager.setPin(newPin)
                etCurrent.setText("")
                etNew.setText("")
                etConfirm.setText("")
                tvError.text = "Senha alterada com sucesso!"
                // The success text shares tvError with the error messages, so its colour is
                // switched to green for the success case.
                tvError.setTextColor(getColor(R.color.accent_green))
                tvError.visibility = View.VISIBLE
                Toast.makeText(this, "Senha alterada com sucesso!", Toast.LENGTH_SHORT).show()
                etCurrent.requestFocus()
                // Two seconds later the colour goes back to red, because the error branches set
                // only the text and rely on the view already being red.
                etCurrent.postDelayed({
                    tvError.setTextColor(getColor(R.color.accent_red))
                }, 2000)
            }
        }
    }

    /**
     * Picks the gold locked or secondary open status text and icon from whether the parental
     * manager reports the PIN as enabled.
     */
    private fun updatePinUI() {
        val isEnabled = parentalManager.isPinEnabled()
        val tvStatus = findViewById<TextView>(R.id.tvPinStatus)
        val imgLock  = findViewById<ImageView>(R.id.imgPinLock)

        if (isEnabled) {
            tvStatus.text = getString(R.string.settings_pin_status_locked)
            tvStatus.setTextColor(getColor(R.color.accent_gold))
            imgLock.setImageResource(R.drawable.ic_lock)
        } else {
            tvStatus.text = getString(R.string.settings_pin_status_open)
            tvStatus.setTextColor(getColor(R.color.text_secondary))
            imgLock.setImageResource(R.drawable.ic_lock_open)
        }
    }

    // ── Seção: Cache ─────────────────────────────────────────────────────────

    private fun setupCache() {
        // Shown once on setup and recomputed after each clear.
        findViewById<TextView>(R.id.tvCacheSize).text = getCacheSize()
        findViewById<View>(R.id.btnClearCache).setOnClickListener {
            clearAppCache()
            // clearAppCache removes the cache directories themselves, so getDirSize usually sees
            // no directory here and the label drops to "0 B".
            findViewById<TextView>(R.id.tvCacheSize).text = getCacheSize()
            Toast.makeText(this, R.string.cache_cleared, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Adds the internal cache to the external cache when the latter exists; a null
     * externalCacheDir adds nothing.
     */
    private fun getCacheSize(): String {
        var size = getDirSize(cacheDir)
        externalCacheDir?.let { size += getDirSize(it) }
        return formatSize(size)
    }

    /**
     * Sums file lengths recursively; a path that is not a directory, or whose listFiles returns
     * null, contributes 0.
     */
    private fun getDirSize(dir: File): Long {
        var size = 0L
        if (dir.isDirectory) {
            dir.listFiles()?.forEach { file ->
                size += if (file.isDirectory) getDirSize(file) else file.length()
            }
        }
        return size
    }

    /**
     * Uses binary units and pt-BR formatting, so 1572864 bytes gives "1,5 MB", 2048 gives "2,0 KB"
     * and 500 gives "500 B".
     */
    private fun formatSize(size: Long): String {
        return when {
            size >= 1_048_576L -> String.format(Locale("pt", "BR"), "%.1f MB", size / 1_048_576.0)
            size >= 1_024L     -> String.format(Locale("pt", "BR"), "%.1f KB", size / 1_024.0)
            else               -> "$size B"
        }
    }

    /**
     * Exceptions are swallowed, so a partial delete is not reported; the caller still shows the
     * cleared toast.
     */
    private fun clearAppCache() {
        try {
            cacheDir.deleteRecursively()
            externalCacheDir?.deleteRecursively()
        } catch (e: Exception) { /* ignora */ }
    }

    // ── Seção: Idioma ────────────────────────────────────────────────────────

    private fun setupLanguage() {
        val prefs   = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // With no saved value the language defaults to "pt"; this screen only stores the choice
        // and redraws the dots.
        val current = prefs.getString(KEY_LANGUAGE, "pt") ?: "pt"

        val optPt = findViewById<LinearLayout>(R.id.optLangPt)
        val optEn = findViewById<LinearLayout>(R.id.optLangEn)
        val optEs = findViewById<LinearLayout>(R.id.optLangEs)
        val dotPt = findViewById<View>(R.id.dotPt)
        val dotEn = findViewById<View>(R.id.dotEn)
        val dotEs = findViewById<View>(R.id.dotEs)

        fun updateLangUI(selected: String) {
            if (selected == "pt") dotPt.background = AppThemeColors.getSelectionDotDrawable() else dotPt.setBackgroundResource(R.drawable.bg_icon_circle)
            if (selected == "en") dotEn.background = AppThemeColors.getSelectionDotDrawable() else dotEn.setBackgroundResource(R.drawable.bg_icon_circle)
            if (selected == "es") dotEs.background = AppThemeColors.getSelectionDotDrawable() else dotEs.setBackgroundResource(R.drawable.bg_icon_circle)
        }
        updateLangUI(current)

        optPt.setOnClickListener {
            prefs.edit().putString(KEY_LANGUAGE, "pt").apply()
            updateLangUI("pt")
        }
        optEn.setOnClickListener {
            prefs.edit().putString(KEY_LANGUAGE, "en").apply()
            updateLangUI("en")
        }
        optEs.setOnClickListener {
            prefs.edit().putString(KEY_LANGUAGE, "es").apply()
            updateLangUI("es")
        }
    }

    // ── Fundo ────────────────────────────────────────────────────────────────
    private fun loadBackground() {
        // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed before it
        // finishes.
        lifecycleScope.launch {
            try {
               // The device id is fetched before switching threads and passed to
               // loadBackgroundBytes, which runs on the IO dispatcher.
               val macUuid = gerenciaRepo.getMacHeaderDeviceId()
                val bytes = withContext(Dispatchers.IO) {
                    loadBackgroundBytes(this@SettingsActivity, macUuid)
                } ?: return@launch
                // A null result returns from the coroutine before this point, leaving the layout's
                // background image in place.
                Glide.with(this@SettingsActivity)
                    .load(bytes)
                    .centerCrop()
                    .into(findViewById<ImageView>(R.id.ivBackground))
            } catch (e: Exception) {
                // Any failure, in the id lookup, the byte loading or the Glide call, is only
                // logged under the BGLoad tag.
                Log.e("BGLoad", "Settings loadBackground: ${e.message}")
            }
        }
    }

    private fun setupLogout() {
        // Logout runs its steps in a fixed order: session wipe, manual-logout flag, cache delete,
        // package clear, settings wipe, then a new login task and process exit.
        tabLogout.setOnClickListener {
            sessionManager.clearSession()
            // Set after clearSession, which wipes the whole file, so Splash still finds it.
            sessionManager.setManualLogout(true)
            clearAppCache()
            try {
                // waitFor blocks the UI thread until the command ends; any exception from starting
                // it is ignored and logout continues.
                Runtime.getRuntime().exec("pm clear $packageName").waitFor()
            } catch (e: Exception) { }
            // commit() writes synchronously, so the cleared settings are on disk before
            // System.exit ends the process; apply() would write in the background.
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().clear().commit()
            val intent = Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            // CLEAR_TASK with NEW_TASK starts LoginActivity as the root of a fresh task, and
            // finishAffinity closes the activities of this task.
            finishAffinity()
            System.exit(0)
        }
    }

    // ── D-Pad Navigation ─────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN events are redirected below, before the default focus search moves
        // focus. Other events go straight to super.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // With nothing focused there is no view to route from, so the event goes to the
            // default handling.
            val focused = currentFocus ?: return super.dispatchKeyEvent(event)

            // Botão voltar → primeira aba
            if (focused.id == R.id.btnBack && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down from the back button jumps straight to the first tab, and up from that tab
                // goes back to the button.
                findViewById<View>(R.id.tabAccount).requestFocus()
                return true
            }
            // Primeira aba → voltar
            if (focused.id == R.id.tabAccount && event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                findViewById<View>(R.id.btnBack).requestFocus()
                return true
            }

            // ── Navegação interna da seção Senha ───────────────────────────────
            when (focused.id) {
                // Right is not handled here and falls through to the default focus search.
                R.id.etCurrentPin -> {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            findViewById<View>(R.id.etNewPin).requestFocus()
                            return true
                        }
                        // Esquerda/cima voltam para a aba Senha
                        KeyEvent.KEYCODE_DPAD_LEFT,
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            findViewById<View>(R.id.tabPin).requestFocus()
                            return true
                        }
                    }
                }
                // Left is not handled for the middle field, so it goes through default focus
                // handling.
                R.id.etNewPin -> {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            findViewById<View>(R.id.etConfirmPin).requestFocus()
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            findViewById<View>(R.id.etCurrentPin).requestFocus()
                            return true
                        }
                    }
                }
                // Down leaves the field stack for the Cancel button rather than whichever view the
                // default search would pick.
                R.id.etConfirmPin -> {
                    when (event.keyCode) {
                        // Baixo vai para o botão cancelar
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            findViewById<View>(R.id.btnPinCancel).requestFocus()
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            findViewById<View>(R.id.etNewPin).requestFocus()
                            return true
                        }
                        // Esquerda volta para a aba Senha
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            findViewById<View>(R.id.tabPin).requestFocus()
                            return true
                        }
                    }
                }
            }
        }
        // Reached by every ACTION_UP event and by any ACTION_DOWN not routed above.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Reapplies the theme each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        AppThemeColors.applyToActivity(this)
    }
}
