/*
 * Thin suspend loaders that fetch the Home screen's logo, its channel, movie and series lists, and
 * its banner URLs. Each call builds a fresh repository from the given Context, so nothing is
 * cached here between calls.
 */
package com.studio.gpcpro.iptv.ui.home

import android.content.Context
import android.util.Log
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.model.VodStream

// Cargas da Home (chamadas em Dispatchers.IO).

suspend fun loadLogoBytes(context: Context, deviceId: String): ByteArray? =
    GerenciaAppRepository(context).getLogoBytes(deviceId)

/**
 * Exceptions from the repository reach the caller unchanged; only loadBannerUrls below catches
 * failures.
 */
suspend fun loadAllChannels(context: Context): List<LiveStream> =
    IptvRepository(SessionManager(context)).getLiveStreams()

suspend fun loadAllMovies(context: Context): List<VodStream> =
    IptvRepository(SessionManager(context)).getVodStreams()

suspend fun loadAllSeries(context: Context): List<SeriesItem> =
    IptvRepository(SessionManager(context)).getSeries()

/** Sem banners (ou painel fora do ar) devolve lista vazia: a Home não mostra o carrossel. */
suspend fun loadBannerUrls(context: Context, deviceIdShort: String): List<String> = try {
    GerenciaAppRepository(context).getBannerUrls(deviceIdShort)
} catch (e: Exception) {
    Log.w("BannerDebug", "Falha ao carregar banners: ${e.message}")
    emptyList()
}
