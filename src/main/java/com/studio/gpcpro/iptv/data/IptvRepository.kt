/*
 * Wraps XtreamApi with the current session, reading the server URL, username and password from
 * SessionManager on each call. List calls are memoized in companion fields shared by all
 * instances. VOD info, series info and EPG always go to the network, and the build*Url functions
 * compose direct playback URLs with the credentials in the path.
 */
package com.studio.gpcpro.iptv.data

import com.studio.gpcpro.iptv.api.ApiClient
import com.studio.gpcpro.iptv.model.Category
import com.studio.gpcpro.iptv.model.EpgProgram
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.model.SeriesInfo
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.model.VodInfo
import com.studio.gpcpro.iptv.model.VodStream
import java.util.concurrent.ConcurrentHashMap

/** Conteúdo do servidor IPTV da sessão; as listas ficam em memória até clearContentCache(). */
class IptvRepository(private val sessionManager: SessionManager) {

    /**
     * A new Retrofit service is built on every access, so a changed server URL takes effect on the
     * next call.
     */
    private val api get() = ApiClient.createXtreamApi(sessionManager.serverUrl)
    private val user get() = sessionManager.username
    private val pass get() = sessionManager.password

    /**
     * Only null triggers a fetch, so an empty list from the server is cached like any other
     * result.
     */
    suspend fun getLiveCategories(): List<Category> =
        liveCategories ?: api.getLiveCategories(user, pass).also { liveCategories = it }

    suspend fun getLiveStreams(): List<LiveStream> =
        liveStreams ?: api.getLiveStreams(user, pass, null).also { liveStreams = it }

    suspend fun getLiveStreamsByCategory(categoryId: String): List<LiveStream> =
        liveByCategory[categoryId] ?: api.getLiveStreams(user, pass, categoryId).also { liveByCategory[categoryId] = it }

    suspend fun getVodStreams(): List<VodStream> =
        vodStreams ?: api.getVodStreams(user, pass).also { vodStreams = it }

    suspend fun getSeries(): List<SeriesItem> =
        series ?: api.getSeries(user, pass).also { series = it }

    suspend fun getVodInfo(vodId: Int): VodInfo = api.getVodInfo(user, pass, vodId)

    suspend fun getSeriesInfo(seriesId: Int): SeriesInfo = api.getSeriesInfo(user, pass, seriesId)

    suspend fun getShortEpg(streamId: Int): List<EpgProgram> =
        api.getShortEpg(user, pass, streamId).epgListings ?: emptyList()

    fun buildStreamUrl(streamId: Int): String = "${base()}/live/$user/$pass/$streamId.ts"

    fun buildVodStreamUrl(streamId: Int, containerExtension: String): String =
        "${base()}/movie/$user/$pass/$streamId.$containerExtension"

    fun buildSeriesStreamUrl(episodeId: String, containerExtension: String): String =
        "${base()}/series/$user/$pass/$episodeId.$containerExtension"

    private fun base() = sessionManager.serverUrl.trimEnd('/')

    /**
     * The cache is keyed by neither server nor user; only clearContentCache drops it, including
     * every per-category list.
     */
    companion object {
        @Volatile private var liveCategories: List<Category>? = null
        @Volatile private var liveStreams: List<LiveStream>? = null
        @Volatile private var vodStreams: List<VodStream>? = null
        @Volatile private var series: List<SeriesItem>? = null
        private val liveByCategory = ConcurrentHashMap<String, List<LiveStream>>()

        fun clearContentCache() {
            liveCategories = null
            liveStreams = null
            vodStreams = null
            series = null
            liveByCategory.clear()
        }
    }
}
