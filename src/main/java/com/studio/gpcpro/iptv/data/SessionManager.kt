/*
 * Stores the current IPTV login, the server choice and a signed cache of DNS servers in the
 * private "iptv_session" preferences. Each property maps one key to a getter and a setter that
 * calls apply, so every assignment is its own write, made visible in memory at once. saveSession
 * sets all login fields and marks the user as logged in, and clearSession wipes the whole file,
 * DNS cache included. ProfileManager reads the same DNS cache key to find server names.
 */
package com.studio.gpcpro.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.studio.gpcpro.iptv.model.XtreamAuthResponse

/**
 * Gerencia a sessão de login do usuário IPTV.
 * Usa SharedPreferences para persistir dados de autenticação.
 */
class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    // ─── DNS Cache ────────────────────────────────────────────────────────

    fun saveDnsCache(signature: String, servers: List<CachedDnsServer>) {
        // Signature and list are written in one edit, so getDnsCache never pairs a list with
        // another list's signature.
        prefs.edit()
            .putString(KEY_DNS_CACHE_SIGNATURE, signature)
            .putString(KEY_DNS_CACHE_JSON, gson.toJson(servers))
            .apply()
    }

    fun getDnsCache(signature: String): List<CachedDnsServer> {
        val cachedSignature = prefs.getString(KEY_DNS_CACHE_SIGNATURE, null) ?: return emptyList()
        // A cache saved under another signature counts as empty rather than stale. So does JSON
        // that fails to parse below.
        if (cachedSignature != signature) return emptyList()
        val json = prefs.getString(KEY_DNS_CACHE_JSON, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<CachedDnsServer>>() {}.type
            gson.fromJson<List<CachedDnsServer>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Defaults to false when the key is absent, for example after clearSession.
     */
    var isLoggedIn: Boolean
        get() = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_LOGGED_IN, value).apply()

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    var username: String
        get() = prefs.getString(KEY_USERNAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var password: String
        get() = prefs.getString(KEY_PASSWORD, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PASSWORD, value).apply()

    var resellerCode: String
        get() = prefs.getString(KEY_RESELLER_CODE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_RESELLER_CODE, value).apply()

    // Logo do app salvo na sessão para uso nas telas
    var appLogo: String
        get() = prefs.getString(KEY_APP_LOGO, "") ?: ""
        set(value) = prefs.edit().putString(KEY_APP_LOGO, value).apply()

    /** Identificador do dispositivo salvo na sessão. */
    var deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    /** ID numérico do servidor DNS escolhido. */
    var dnsId: Int
        get() = prefs.getInt(KEY_DNS_ID, -1)
        set(value) = prefs.edit().putInt(KEY_DNS_ID, value).apply()

    fun saveAuthResponse(response: XtreamAuthResponse) {
        prefs.edit().putString(KEY_AUTH_RESPONSE, gson.toJson(response)).apply()
    }

    val authResponse: XtreamAuthResponse?
        get() {
            val json = prefs.getString(KEY_AUTH_RESPONSE, null) ?: return null
            return try {
                // JSON that no longer fits XtreamAuthResponse gives null instead of throwing.
                gson.fromJson(json, XtreamAuthResponse::class.java)
            } catch (e: Exception) {
                null
            }
        }

    fun saveSession(
        serverUrl: String,
        username: String,
        password: String,
        resellerCode: String,
        authResponse: XtreamAuthResponse,
        appLogo: String = ""
    ) {
        this.serverUrl = serverUrl
        this.username = username
        this.password = password
        this.resellerCode = resellerCode
        this.appLogo = appLogo
        saveAuthResponse(authResponse)
        // The logged-in flag is set only after the credentials and the auth response have been
        // written.
        this.isLoggedIn = true
        // A new login clears any earlier manual-logout flag, whatever value setManualLogout
        // stored.
        prefs.edit().remove(KEY_MANUAL_LOGOUT).apply()
    }

    fun clearSession() {
        // Removes every key in this file, including deviceId, dnsId and the DNS cache, so
        // ProfileManager falls back to host labels afterward.
        prefs.edit().clear().apply()
    }

    fun setManualLogout(value: Boolean) {
        prefs.edit().putBoolean(KEY_MANUAL_LOGOUT, value).apply()
    }

    companion object {
        private const val PREFS_NAME = "iptv_session"
        private const val KEY_DNS_CACHE_SIGNATURE = "dns_cache_signature"
        private const val KEY_DNS_CACHE_JSON = "dns_cache_json"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_SERVER_URL   = "server_url"
        private const val KEY_USERNAME     = "username"
        private const val KEY_PASSWORD     = "password"
        private const val KEY_RESELLER_CODE = "reseller_code"
        private const val KEY_APP_LOGO     = "app_logo"
        private const val KEY_AUTH_RESPONSE = "auth_response"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DNS_ID = "dns_id"
        private const val KEY_MANUAL_LOGOUT = "manual_logout"
    }
}
