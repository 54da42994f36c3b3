/*
 * Declares the movie and TV lookup endpoints and builds a client for them on every read of
 * TmdbClient.service. Each build reads the gpcpro.tmdb.key and gpcpro.tmdb.url system properties.
 * It also adds an interceptor that appends api_key to every request URL, so callers never pass the
 * key.
 */
package com.studio.gpcpro.iptv.api

import com.studio.gpcpro.iptv.model.tmdb.TmdbDetails
import com.studio.gpcpro.iptv.model.tmdb.TmdbMovie
import com.studio.gpcpro.iptv.model.tmdb.TmdbPersonMovieCredits
import com.studio.gpcpro.iptv.model.tmdb.TmdbSearchResult
import com.studio.gpcpro.iptv.model.tmdb.TmdbTvShow
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface TmdbService {
    @GET("search/movie")
    suspend fun searchMovie(@Query("query") query: String): TmdbSearchResult<TmdbMovie>

    /**
     * Details requests ask for credits in the same response, and the interceptor adds api_key
     * alongside this fixed parameter.
     */
    @GET("movie/{id}?append_to_response=credits")
    suspend fun getMovieDetails(@Path("id") id: Int): TmdbDetails

    @GET("search/tv")
    suspend fun searchTv(@Query("query") query: String): TmdbSearchResult<TmdbTvShow>

    @GET("tv/{id}?append_to_response=credits")
    suspend fun getTvShowDetails(@Path("id") id: Int): TmdbDetails

    @GET("person/{id}/movie_credits")
    suspend fun getPersonMovieCredits(@Path("id") personId: Int): TmdbPersonMovieCredits
}

object TmdbClient {

    /** Base e chave da API vêm da configuração (gpcpro.tmdb.url, gpcpro.tmdb.key) a cada uso. */
    val service: TmdbService
        get() {
            val key = System.getProperty("gpcpro.tmdb.key", "")
            val client = ApiClient.httpClient.newBuilder().addInterceptor { chain ->
                val req = chain.request()
                val url = req.url.newBuilder().addQueryParameter("api_key", key).build()
                chain.proceed(req.newBuilder().url(url).build())
            }.build()
            // Unlike createXtreamApi, this adds no slash, so a configured URL must already end
            // with "/" for Retrofit to accept it.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("gpcpro.tmdb.url", "http://localhost:8092/3/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TmdbService::class.java)
        }
}
