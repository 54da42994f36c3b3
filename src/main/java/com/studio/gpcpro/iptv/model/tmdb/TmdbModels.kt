/*
 * Plain data holders for TMDB JSON read with Gson: search results wrap a list of movies or shows,
 * details carry credits with a cast list, and person credits list titles. Every field has a
 * default, so an absent JSON key leaves 0 or null, and @SerializedName maps the snake_case keys.
 */
package com.studio.gpcpro.iptv.model.tmdb

import com.google.gson.annotations.SerializedName

data class TmdbSearchResult<T>(val results: List<T>? = null)

data class TmdbMovie(val id: Int = 0, val title: String? = null)

data class TmdbTvShow(val id: Int = 0, val name: String? = null)

/** Detalhes de filme ou série com append_to_response=credits. */
data class TmdbDetails(
    val id: Int = 0,
    val overview: String? = null,
    val credits: TmdbCredits? = null
)

data class TmdbCredits(val cast: List<TmdbCastMember>? = null)

data class TmdbCastMember(
    val id: Int = 0,
    val name: String? = null,
    val character: String? = null,
    @SerializedName("profile_path") val profilePath: String? = null
)

data class TmdbPersonMovieCredits(val cast: List<TmdbPersonMovieCredit>? = null)

data class TmdbPersonMovieCredit(
    val id: Int = 0,
    val title: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null
)
