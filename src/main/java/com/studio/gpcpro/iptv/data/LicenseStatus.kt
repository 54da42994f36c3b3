/*
 * Turns the panel's license JSON into a LicenseStatus and decides whether it counts as active.
 * fromJson normalizes loosely typed flags, blank text and the url list. isExpired and isActive are
 * recomputed on each read against the current clock.
 */
package com.studio.gpcpro.iptv.data

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

data class LicenseUrl(val name: String, val url: String)

/** Resposta de licença do painel (guim.php); só o que o painel diz a torna ativa. */
data class LicenseStatus(
    val isPaid: Boolean,
    val isGooglePaid: Boolean,
    val macRegistered: Boolean,
    val status: String?,
    val expireDate: String?,
    val returnedMacAddress: String?,
    val urls: List<LicenseUrl>
) {
    val isExpired: Boolean
        get() = status.equals("expired", ignoreCase = true) || isPast(expireDate)

    /**
     * All three flags must be true, the license must not be expired, and status must be active in
     * any case, "1" or "true"; a null status never passes.
     */
    val isActive: Boolean
        get() = isPaid && isGooglePaid && macRegistered && !isExpired &&
            (status.equals("active", ignoreCase = true) || status == "1" || status == "true")

    companion object {
        fun fromJson(o: JSONObject): LicenseStatus {
            val arr = o.optJSONArray("urls")
            // A missing urls array gives an empty range, so arr!! runs only when arr exists, and
            // entries that are not objects are skipped.
            val urls = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                arr!!.optJSONObject(i)?.let { LicenseUrl(it.optString("name", ""), it.optString("url", "")) }
            }
            return LicenseStatus(
                isPaid = flag(o, "is_paid"),
                isGooglePaid = flag(o, "is_google_paid"),
                macRegistered = flag(o, "mac_registered"),
                status = text(o, "status"),
                expireDate = text(o, "expire_date"),
                returnedMacAddress = text(o, "mac_address"),
                urls = urls
            )
        }

        // JSON null and empty strings both become null.
        private fun text(o: JSONObject, key: String): String? =
            if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotEmpty() }

        // Aceita true/false, 1/0 e "true"/"1".
        private fun flag(o: JSONObject, key: String): Boolean = when (val v = o.opt(key)) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v.equals("true", ignoreCase = true) || v == "1"
            else -> false
        }

        // "yyyy-MM-dd[ HH:mm:ss]" ou epoch em segundos; data ilegível não conta como vencida.
        private fun isPast(date: String?): Boolean {
            val d = date?.trim().orEmpty()
            if (d.isEmpty()) return false
            // All-digit values are epoch seconds; otherwise the first ten characters are parsed as
            // a day in the default time zone, and one day is added so the license lasts through
            // that day.
            val endMs = d.toLongOrNull()?.let { it * 1000 } ?: try {
                SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d.take(10))!!.time + 86_400_000L
            } catch (_: Exception) {
                return false
            }
            // The end instant itself already counts as past.
            return endMs <= System.currentTimeMillis()
        }
    }
}
