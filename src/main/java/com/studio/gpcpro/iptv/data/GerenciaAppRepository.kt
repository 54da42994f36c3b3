package com.studio.gpcpro.iptv.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import com.studio.gpcpro.iptv.api.ApiClient
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Painel GerenciaAPP: licença por MAC, lista de DNS, registro do aparelho, logo, fundo e banners.
 * Cada chamada leva o cabeçalho "device-id".
 */
class GerenciaAppRepository(context: Context) {

    private val appContext = context.applicationContext

    /** MAC do aparelho (derivado do ANDROID_ID), ex. "AA:BB:CC:DD:EE:FF". */
    fun getCurrentMac(): String {
        val hex = MessageDigest.getInstance("SHA-256").digest(deviceSeed().toByteArray())
            .take(6).joinToString("") { "%02X".format(it) }
        return hex.chunked(2).joinToString(":")
    }

    /** deviceIdShort: UUID derivado do MAC. */
    fun getMacHeaderDeviceId(): String =
        UUID.nameUUIDFromBytes(getCurrentMac().toByteArray()).toString()

    fun getLogoUrl(deviceIdShort: String): String = ApiClient.GERENCIA_BASE_URL + "api/logo.php"

    /** Lança exceção quando o painel não responde; a licença vem só da resposta. */
    suspend fun checkLicense(deviceIdShort: String): LicenseStatus {
        val body = fetch("guim.php", deviceIdShort, "mac" to getCurrentMac())
            ?: throw IOException("guim.php sem resposta")
        return LicenseStatus.fromJson(JSONObject(String(body)))
    }

    suspend fun getDnsList(deviceId: String, revenda: String, usuario: String, senha: String): List<DnsServer> {
        val body = fetch(
            "api/dns.php", deviceId,
            "revenda" to revenda, "usuario" to usuario, "senha" to senha, "device_id" to deviceId
        ) ?: throw IOException("dns.php sem resposta")
        return Gson().fromJson(String(body), Array<DnsServer>::class.java)?.toList() ?: emptyList()
    }

    suspend fun registrarDispositivo(
        deviceId: String,
        revenda: String,
        usuario: String,
        senha: String,
        dnsServer: DnsServer
    ): Boolean = try {
        val body = fetch(
            "api/register.php", deviceId,
            "device_id" to deviceId, "revenda" to revenda, "usuario" to usuario,
            "senha" to senha, "dns_id" to dnsServer.id.toString()
        )
        body != null && JSONObject(String(body)).optBoolean("success")
    } catch (e: Exception) {
        Log.w(TAG, "Registro do dispositivo falhou: ${e.message}")
        false
    }

    suspend fun getLogoBytes(deviceIdShort: String): ByteArray? = fetch("api/logo.php", deviceIdShort)

    suspend fun getBackgroundBytes(deviceIdShort: String): ByteArray? = fetch("api/background.php", deviceIdShort)

    suspend fun getBannerUrls(deviceIdShort: String): List<String> {
        val arr = JSONArray(String(fetch("api/banners.php", deviceIdShort) ?: return emptyList()))
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /** GET no painel; corpo da resposta, ou null se o status não for 2xx ou vier vazio. */
    private suspend fun fetch(path: String, deviceId: String, vararg query: Pair<String, String>): ByteArray? =
        withContext(Dispatchers.IO) {
            val url = (ApiClient.GERENCIA_BASE_URL + path).toHttpUrl().newBuilder().apply {
                query.forEach { addQueryParameter(it.first, it.second) }
            }.build()
            val request = Request.Builder().url(url).header("device-id", deviceId).build()
            ApiClient.httpClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.bytes()?.takeIf { it.isNotEmpty() } else null
            }
        }

    // ANDROID_ID; sem ele, os dados fixos do aparelho (Build), para o MAC não mudar entre execuções.
    @SuppressLint("HardwareIds")
    private fun deviceSeed(): String {
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        return if (!androidId.isNullOrEmpty()) androidId else Build.FINGERPRINT + Build.MODEL
    }

    companion object {
        private const val TAG = "GerenciaApp"
    }
}
