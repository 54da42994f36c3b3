/*
 * Gson targets for the IPTV server's JSON replies, with @SerializedName mapping the snake_case
 * keys. Every property is nullable with a default, so Kotlin gives each class a no-argument
 * constructor and Gson leaves missing keys at their defaults. Some count and date fields, such as
 * exp_date and max_connections, are typed String.
 */
package com.studio.gpcpro.iptv.model

import com.google.gson.annotations.SerializedName

// Respostas do player_api.php (Xtream Codes).

data class XtreamAuthResponse(
    @SerializedName("user_info") val userInfo: UserInfo? = null
)

data class UserInfo(
    val status: String? = null,
    @SerializedName("exp_date") val expDate: String? = null,
    @SerializedName("max_connections") val maxConnections: String? = null,
    @SerializedName("active_cons") val activeCons: String? = null
)

/**
 * category_id is a String, matching the key IptvRepository uses for its per-category cache.
 */
data class Category(
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("parent_id") val parentId: Int? = null
)

/**
 * streamId is the id that buildStreamUrl and getShortEpg take.
 */
data class LiveStream(
    val num: Int? = null,
    val name: String? = null,
    @SerializedName("stream_id") val streamId: Int? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null
)

/**
 * containerExtension becomes the file suffix in buildVodStreamUrl, e.g. id 7 with mkv ends in
 * /movie/u/p/7.mkv.
 */
data class VodStream(
    val name: String? = null,
    @SerializedName("stream_id") val streamId: Int? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    val rating: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null
)

/**
 * seriesId is the value getSeriesInfo sends as series_id.
 */
data class SeriesItem(
    @SerializedName("series_id") val seriesId: Int? = null,
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val genre: String? = null,
    val rating: String? = null
)

data class VodInfo(
    val info: VodInfoData? = null
)

/** Bloco "info" de get_vod_info; também usado no "info" de cada episódio. */
data class VodInfoData(
    val name: String? = null,
    val title: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    @SerializedName("releasedate", alternate = ["release_date"]) val releaseDate: String? = null,
    val cast: String? = null,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @SerializedName("movie_image") val movieImage: String? = null,
    @SerializedName("cover_big") val coverBig: String? = null,
    val duration: String? = null,
    @SerializedName("duration_secs") val durationSecs: Int? = null
)

data class SeriesInfo(
    val info: SeriesInfoData? = null,
    /** Temporada ("1", "2", ...) -> episódios. */
    val episodes: Map<String, List<SeriesEpisodeInfo>>? = null
)

data class SeriesInfoData(
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null
)

/**
 * id is a String and goes unchanged into buildSeriesStreamUrl together with containerExtension.
 */
data class SeriesEpisodeInfo(
    val id: String? = null,
    @SerializedName("episode_num") val episodeNum: Int? = null,
    val title: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    val season: Int? = null,
    val info: VodInfoData? = null
)

/**
 * Programs carry both text start/end and numeric start_timestamp/stop_timestamp, each nullable.
 */
data class EpgProgram(
    val id: String? = null,
    val title: String? = null,
    val start: String? = null,
    val end: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: Long? = null,
    @SerializedName("stop_timestamp") val stopTimestamp: Long? = null
)

/**
 * A reply without epg_listings leaves this null, which getShortEpg turns into an empty list.
 */
data class EpgResponse(
    @SerializedName("epg_listings") val epgListings: List<EpgProgram>? = null
)
