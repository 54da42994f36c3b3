/*
 * Keeps four integer lists in the "favorites" preferences, each stored as one comma-separated
 * string. Every query parses the string again and every change rewrites it whole. Toggles flip
 * membership, and the watch history is kept most recent first.
 */
package com.studio.gpcpro.iptv.data

import android.content.Context

/** Favoritos (canais, filmes, séries) e histórico de canais assistidos. */
class FavoritesManager(context: Context) {

    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    fun isLiveFavorite(streamId: Int) = streamId in ids(KEY_LIVE)
    fun getFavoriteLiveIds(): List<Int> = ids(KEY_LIVE)
    fun toggleLiveFavorite(streamId: Int) = toggle(KEY_LIVE, streamId)

    fun isFavorite(streamId: Int) = streamId in ids(KEY_VOD)
    fun toggleFavorite(streamId: Int) = toggle(KEY_VOD, streamId)

    fun isSeriesFavorite(seriesId: Int) = seriesId in ids(KEY_SERIES)
    fun toggleSeriesFavorite(seriesId: Int) = toggle(KEY_SERIES, seriesId)

    /** Mais recente primeiro, sem repetição, até [MAX_HISTORY] canais. */
    fun getWatchedLiveIds(): List<Int> = ids(KEY_HISTORY)

    fun addWatchedLiveChannel(streamId: Int?) {
        if (streamId == null) return
        val list = ids(KEY_HISTORY)
        // Moves an existing id to the front: history 5,3,9 plus 3 gives 3,5,9, and then take trims
        // the list to MAX_HISTORY.
        list.remove(streamId)
        list.add(0, streamId)
        save(KEY_HISTORY, list.take(MAX_HISTORY))
    }

    /** Devolve o novo estado (true = favorito). */
    private fun toggle(key: String, id: Int): Boolean {
        val list = ids(key)
        // remove returns true when the id was present, so a present id is removed and an absent
        // one is appended.
        val added = !list.remove(id)
        if (added) list.add(id)
        save(key, list)
        return added
    }

    /**
     * A missing key reads as "", which splits into one blank entry that toIntOrNull drops, giving
     * an empty list; malformed entries vanish the same way.
     */
    private fun ids(key: String): MutableList<Int> =
        prefs.getString(key, "").orEmpty().split(',').mapNotNull { it.toIntOrNull() }.toMutableList()

    private fun save(key: String, list: List<Int>) {
        prefs.edit().putString(key, list.joinToString(",")).apply()
    }

    companion object {
        private const val KEY_LIVE = "live_favorites"
        private const val KEY_VOD = "vod_favorites"
        private const val KEY_SERIES = "series_favorites"
        private const val KEY_HISTORY = "live_history"
        private const val MAX_HISTORY = 50
    }
}
