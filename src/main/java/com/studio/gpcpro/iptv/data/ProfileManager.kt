/*
 * Keeps a list of UserProfile entries as one JSON array in private SharedPreferences, along with
 * the id of the active profile, and works out display names for profiles and servers. Every read
 * goes through loadStoredProfilesMutable, which parses entries one at a time, removes duplicates
 * and writes the cleaned list back. Saves and deletes load that list, change it and rewrite the
 * whole array. Two profiles count as the same when their ids match, or when their usernames match
 * ignoring case and their normalized server keys match. Names fall back from a saved name, to a
 * name in the DNS cache that SessionManager stores under "iptv_session", to the host of the URL.
 */
package com.studio.gpcpro.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.model.UserProfile

/**
 * Gerencia múltiplos perfis de usuário.
 * Um perfil pode ser marcado como "ativo".
 */
class ProfileManager(context: Context) {

    /**
     * Both the profile list and the active id live in this one preferences file, so
     * deleteAllProfiles can clear them together.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREFS_NAME = "webplayer_profiles"
        private const val KEY_PROFILES = "profiles_list"
        private const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"

    // Mapeamento de índices de avatar para drawables
    val AVATAR_DRAWABLES = intArrayOf(
        R.drawable.perfil0, R.drawable.perfil1, R.drawable.perfil2,
        R.drawable.perfil3, R.drawable.perfil4, R.drawable.perfil5,
        R.drawable.perfil8
    )

        // Any index outside AVATAR_DRAWABLES falls back to the first drawable, so -1 or 7 both
        // give perfil0.
        fun getAvatarResource(avatarIndex: Int): Int {
            return if (avatarIndex in AVATAR_DRAWABLES.indices) {
                AVATAR_DRAWABLES[avatarIndex]
            } else {
                AVATAR_DRAWABLES[0]
            }
        }

        // Keeps the earliest of each group of matching entries and removes the later ones in
        // place. Index j is only advanced when nothing is removed, because a removal shifts the
        // next entry into slot j.
        private fun dedupeProfilesInPlace(list: MutableList<UserProfile>?) {
            if (list == null || list.size < 2) return
            var i = 0
            while (i < list.size) {
                // O Gson pode deixar entradas nulas na lista
                val profile: UserProfile? = list[i]
                if (profile == null) {
                    list.removeAt(i)
                    continue
                }
                val id = profile.id
                val user = profile.username
                val sNorm = normalizeServerKey(profile.serverUrl)
                var j = i + 1
                while (j < list.size) {
                    val other = list[j]
                    if (isSameProfile(other, id, user, sNorm)) {
                        list.removeAt(j)
                    } else {
                        j++
                    }
                }
                i++
            }
        }

        private fun isSameProfile(
            profile: UserProfile?,
            candidateId: String?,
            candidateUser: String?,
            candidateServerNorm: String?
        ): Boolean {
            // An id match wins by itself; otherwise a null or empty candidate username never
            // matches. A null serverUrl normalizes to "", so two entries with the same username
            // and no server do match.
            if (profile == null) return false
            if (candidateId != null && profile.id == candidateId) return true
            if (candidateUser == null || candidateUser.isEmpty()) return false
            val username = profile.username ?: return false
            if (!username.equals(candidateUser, ignoreCase = true)) return false
            return normalizeServerKey(profile.serverUrl) == candidateServerNorm
        }

        @JvmStatic
        fun normalizeServerKey(raw: String?): String {
            if (raw == null) return ""
            var s = raw.trim().lowercase(java.util.Locale.US)
            while (s.endsWith("/") && s.length > 1) {
                s = s.substring(0, s.length - 1)
            }
            if (s.startsWith("http://")) {
                s = s.substring(7)
            } else if (s.startsWith("https://")) {
                s = s.substring(8)
            }
            val i = s.indexOf("/get.php")
            // The test is i > 0, so a value that starts with "/get.php" is not cut.
            if (i > 0) {
                s = s.substring(0, i)
            }
            val q = s.indexOf('?')
            if (q > 0) {
                s = s.substring(0, q)
            }
            return s
        }

        /**
         * Extrai um identificador legível de host:porta a partir de qualquer URL.
         * Usado quando o servidor não tem nome no DNS cache.
         */
        @JvmStatic
        fun serverLabelFromUrl(raw: String?): String {
            if (raw.isNullOrBlank()) return "Perfil"
            val trimmed = raw.trim()
            try {
                val uri = java.net.URI(trimmed)
                val host = uri.host
                if (!host.isNullOrEmpty()) {
                    val port = uri.port
                    return if (port >= 0 && port != 80 && port != 443) {
                        "$host:$port"
                    } else host
                }
            } catch (_: Exception) { }
            // Fallback: tenta obter o host prefixando "http://"
            return try {
                // A bare "h.com:8080" is read above as a scheme with no host, so it ends up here
                // and keeps only "h.com". Text that still fails to parse is returned trimmed.
                java.net.URI("http://$trimmed").host?.takeIf { it.isNotEmpty() } ?: "Perfil"
            } catch (_: Exception) {
                trimmed
            }
        }

        // Treats blank names, "Perfil", names that begin with "Perfil " (a case-sensitive check)
        // and a few fixed device or app names as placeholders.
        private fun isGenericProfileName(name: String?): Boolean {
            if (name.isNullOrBlank()) return true
            val trimmed = name.trim()
            if (trimmed.equals("Perfil", ignoreCase = true)) return true
            if (trimmed.startsWith("Perfil ")) return true
            if (trimmed.equals("gpc", ignoreCase = true)) return true
            if (trimmed.equals("gpc device", ignoreCase = true)) return true
            if (trimmed.equals("MD TV PRO", ignoreCase = true)) return true
            return false
        }

        private fun lookupDnsNameFromCache(context: Context, serverUrl: String?): String? {
            if (serverUrl.isNullOrBlank()) return null
            val target = serverUrl.trim()
            // Reads the same file and key that SessionManager.saveDnsCache writes, but ignores the
            // stored signature. The first entry whose "dns" matches wins.
            val prefs = context.getSharedPreferences("iptv_session", Context.MODE_PRIVATE)
            val json = prefs.getString("dns_cache_json", null) ?: return null
            try {
                val arr = org.json.JSONArray(json)
                for (i in 0 until arr.length()) {
                    val entry = arr.getJSONObject(i)
                    val dns = entry.optString("dns", "")
                    if (urlsMatch(dns, target)) {
                        val name = entry.optString("name", dns)
                        if (!name.isNullOrBlank()) return name.trim()
                    }
                }
            } catch (_: Exception) { }
            return null
        }

        private fun urlsMatch(a: String, b: String): Boolean {
            if (a.equals(b, ignoreCase = true)) return true
            return serverLabelFromUrl(a).equals(serverLabelFromUrl(b), ignoreCase = true)
        }

        /**
         * Resolve o nome do servidor para exibição.
         */
        @JvmStatic
        fun resolveServerLabel(
            context: Context,
            serverUrl: String?,
            savedLabel: String?
        ): String {
            val saved = savedLabel?.trim().orEmpty()
            if (saved.isNotEmpty()) return saved

            val cached = lookupDnsNameFromCache(context, serverUrl)?.trim().orEmpty()
            if (cached.isNotEmpty()) return cached

            return serverLabelFromUrl(serverUrl)
        }

        /**
         * Resolve o nome completo a exibir para um perfil.
         * Perfil e DNS podem ter nomes iguais; nome customizado prevalece.
         */
        @JvmStatic
        fun resolveDisplayName(
            context: Context,
            displayName: String?,
            serverUrl: String?
        ): String {
            val savedName = displayName?.trim().orEmpty()
            val dnsName = serverLabelFromUrl(serverUrl)

            if (savedName.isEmpty()) {
                return resolveServerLabel(context, serverUrl, "")
            }

            // Nome genérico → mostra DNS limpo
            if (isGenericProfileName(savedName)) {
                return resolveServerLabel(context, serverUrl, "")
            }

            // Se o "nome" salvo é só o host do DNS → usa DNS limpo
            if (savedName.equals(dnsName, ignoreCase = true)) {
                return resolveServerLabel(context, serverUrl, "")
            }

            return savedName
        }
    }

    // ─── Perfis ───────────────────────────────────────────────────────────

    private fun loadStoredProfilesMutable(): MutableList<UserProfile> {
        val raw = prefs.getString(KEY_PROFILES, null) ?: return mutableListOf()
        // Each entry is parsed alone: one that no longer fits the model is skipped, and the write
        // below drops it, so the others are kept. Only a string that is not a JSON array returns
        // an empty list and stays unchanged until the next save overwrites it.
        return try {
            // The token is for a single UserProfile because each array element is converted on its
            // own by the lambda below.
            val type = object : TypeToken<UserProfile>() {}.type
            val list = JsonParser.parseString(raw).asJsonArray
                .mapNotNullTo(mutableListOf()) { try { gson.fromJson<UserProfile>(it, type) } catch (_: Exception) { null } }
            dedupeProfilesInPlace(list)
            // This write happens on every read, even when nothing changed, so any getter here also
            // rewrites storage.
            prefs.edit()
                .putString(KEY_PROFILES, gson.toJson(list))
                .apply()
            list
        } catch (_: Exception) { mutableListOf() }
    }

    fun getProfiles(): List<UserProfile> {
        // Entries without an id or a username stay in storage but are hidden from every caller
        // that goes through this method.
        return loadStoredProfilesMutable().filter { it.id != null && it.username != null }
    }

    fun saveProfile(profile: UserProfile) {
        val profiles = loadStoredProfilesMutable()
        val id = profile.id
        val user = profile.username
        val sNorm = normalizeServerKey(profile.serverUrl)
        var idx = profiles.indexOfFirst { isSameProfile(it, id, user, sNorm) }
        if (idx < 0) {
            profiles.add(profile)
        } else {
            // On replace, the stored id is kept, so an activeProfileId that points at the old
            // entry still resolves.
            profiles[idx] = profile.copy(id = profiles[idx].id)
        }
        prefs.edit().putString(KEY_PROFILES, gson.toJson(profiles)).apply()
    }

    /** Salva o perfil somente se ainda não existir (mesmo usuário + servidor). */
    fun saveProfileIfNew(profile: UserProfile) {
        val profiles = loadStoredProfilesMutable()
        val user = profile.username
        val sNorm = normalizeServerKey(profile.serverUrl)
        for (existing in profiles) {
            // Passing a null id means only username plus server can match, so a profile with a
            // blank username is always appended.
            if (isSameProfile(existing, null, user, sNorm)) {
                return
            }
        }
        profiles.add(profile)
        prefs.edit().putString(KEY_PROFILES, gson.toJson(profiles)).apply()
    }


    fun deleteProfile(profileId: String) {
        // Starting from getProfiles means entries lacking an id or a username are also left out of
        // the rewritten array.
        val profiles = getProfiles().toMutableList()
        profiles.removeAll { it.id == profileId }
        prefs.edit().putString(KEY_PROFILES, gson.toJson(profiles)).apply()
        if (activeProfileId == profileId) {
            activeProfileId = null
        }
    }

    // ─── Perfil Ativo ─────────────────────────────────────────────────────

    var activeProfileId: String?
        get() = prefs.getString(KEY_ACTIVE_PROFILE_ID, null)
        set(value) = prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, value).apply()

    fun getActiveProfile(): UserProfile? {
        val id = activeProfileId ?: return null
        // If the stored id no longer exists, this returns null but leaves the id stored.
        return getProfiles().find { it.id == id }
    }

    fun hasProfiles(): Boolean = getProfiles().isNotEmpty()

    fun getProfileCount(): Int = getProfiles().size

    /**
     * Returns the lowest avatar index that no profile uses, or 0 when all seven are taken.
     */
    fun getNextAvailableAvatarIndex(): Int {
        val used = getProfiles().map { it.avatarIndex }.toSet()
        for (i in AVATAR_DRAWABLES.indices) {
            if (i !in used) return i
        }
        return 0
    }

    fun deleteAllProfiles() {
        prefs.edit()
            .remove(KEY_PROFILES)
            .remove(KEY_ACTIVE_PROFILE_ID)
            .apply()
    }

    fun addProfile(profile: UserProfile) = saveProfile(profile)

    fun getNextProfileDisplayName(displayName: String?): String {
        val baseName = displayName?.trim().orEmpty().ifEmpty { "Perfil" }
        var maxSuffix = 0
        for (profile in getProfiles()) {
            val savedName = profile.name ?: continue
            // An exact match of the base name counts as suffix 1, so the next name becomes "Base
            // 2".
            if (baseName.equals(savedName, ignoreCase = true)) {
                maxSuffix = maxOf(maxSuffix, 1)
                continue
            }
            val prefix = "$baseName "
            if (savedName.startsWith(prefix)) {
                // Example: with saved names "Casa" and "Casa 3", the highest suffix is 3 and the
                // result is "Casa 4". The prefix check is case-sensitive.
                savedName.substring(prefix.length).toIntOrNull()?.let { maxSuffix = maxOf(maxSuffix, it) }
                continue
            }
            if (isGenericProfileName(savedName)) {
                when {
                    // Placeholder names raise the counter even for another base, so a saved
                    // "Perfil 5" turns the base "Casa" into "Casa 6".
                    savedName.equals("Perfil", ignoreCase = true) -> maxSuffix = maxOf(maxSuffix, 1)
                    savedName.startsWith("Perfil ") -> {
                        savedName.substring("Perfil ".length).toIntOrNull()?.let { maxSuffix = maxOf(maxSuffix, it) }
                    }

                    else -> Unit
                }
            }
        }

        return if (maxSuffix == 0) baseName else "$baseName ${maxSuffix + 1}"
    }
}
