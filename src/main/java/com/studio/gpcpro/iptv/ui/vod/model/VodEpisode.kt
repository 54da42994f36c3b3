/*
 * Holds one series episode's identity, stream URL and images, along with display titles and a JSON
 * round trip. toJson writes each field under its property name, and fromJson reads the same keys
 * back. A list saved as a JSON array of these objects is therefore restored by fromJsonString.
 */
package com.studio.gpcpro.iptv.ui.vod.model

import org.json.JSONArray
import org.json.JSONObject

data class VodEpisode(
    val episodeId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val streamUrl: String,
    val durationSeconds: Long = 0L,
    val coverUrl: String = "",
    val backdropUrl: String = ""
) {
    val displayName: String get() = "E$episodeNumber - $title"
    val fullDisplayName: String get() = "S${seasonNumber}E$episodeNumber - $title"

    fun toJson(): JSONObject = JSONObject()
        .put("episodeId", episodeId).put("seasonNumber", seasonNumber)
        .put("episodeNumber", episodeNumber).put("title", title)
        .put("streamUrl", streamUrl).put("durationSeconds", durationSeconds)
        .put("coverUrl", coverUrl).put("backdropUrl", backdropUrl)

    companion object {
        // Missing keys become empty strings or zero, except seasonNumber, which defaults to 1.
        fun fromJson(o: JSONObject) = VodEpisode(
            o.optString("episodeId"), o.optInt("seasonNumber", 1), o.optInt("episodeNumber"),
            o.optString("title"), o.optString("streamUrl"), o.optLong("durationSeconds"),
            o.optString("coverUrl"), o.optString("backdropUrl")
        )

        fun fromJsonString(json: String): List<VodEpisode> {
            // A malformed string, or an element that is not an object, throws JSONException.
            val arr = JSONArray(json)
            return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        }
    }
}
