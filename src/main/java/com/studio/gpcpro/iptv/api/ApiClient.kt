/*
 * Central HTTP access: one shared OkHttp client, a panel base URL read from the gpcpro.panel.url
 * system property on every access, and a factory that builds a Retrofit XtreamApi for any server
 * URL. XtreamApi declares suspending GET calls on player_api.php, and each sends username and
 * password as query parameters. All calls except authenticate fix an action parameter in the path,
 * which Retrofit merges with the @Query values. Gson maps each JSON body to its model class.
 */
package com.studio.gpcpro.iptv.api

import com.studio.gpcpro.iptv.model.Category
import com.studio.gpcpro.iptv.model.EpgResponse
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.model.SeriesInfo
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.model.VodInfo
import com.studio.gpcpro.iptv.model.VodStream
import com.studio.gpcpro.iptv.model.XtreamAuthResponse
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

object ApiClient {

    /** URL base do painel GerenciaAPP (termina em "/"), lida da configuração a cada uso. */
    val GERENCIA_BASE_URL: String
        get() = System.getProperty("gpcpro.panel.url", "http://localhost:8090/")

    /**
     * Shared by every caller: TmdbClient derives its client from this one and the panel requests
     * run on it directly, all with a 15 s connect and 30 s read timeout.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun createXtreamApi(baseUrl: String): XtreamApi = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(XtreamApi::class.java)
}

/** player_api.php do servidor IPTV. */
interface XtreamApi {
    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String
    ): XtreamAuthResponse

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): List<Category>

    /**
     * Retrofit leaves a null categoryId out of the query; IptvRepository passes null to get the
     * full list.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String?
    ): List<LiveStream>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String
    ): List<VodStream>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String
    ): List<SeriesItem>

    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: Int
    ): VodInfo

    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int
    ): SeriesInfo

    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int
    ): EpgResponse
}
