/*
 * Matches an actor's movie credits against the provider's movie catalogue by normalised title and
 * shows the matches in ActorMovieAdapter. loadActorFilmography runs in the given owner's lifecycle
 * scope. Both remote calls and the matching run on the IO dispatcher, and the result then goes to
 * the adapter on the main thread, with a toast when nothing matched.
 */
package com.studio.gpcpro.iptv.util

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.studio.gpcpro.iptv.api.TmdbClient
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.tmdb.TmdbCastMember
import com.studio.gpcpro.iptv.ui.vod.adapter.ActorMovieAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "ActorFilmography"

/** Strips "(yyyy)" and "[..]" tags and lowercases, so TMDB and provider titles compare. */
fun cleanMovieTitle(title: String): String = title
    .replace(Regex("""\(\d{4}\)"""), "")
    .replace(Regex("""\[[^\]]*\]"""), "")
    .trim()
    .lowercase()

/**
 * Loads the actor's TMDB movie credits and shows, in credit order, those the provider's
 * catalogue has.
 */
fun loadActorFilmography(
    actor: TmdbCastMember,
    lifecycleScope: LifecycleOwner,
    filmographyAdapter: ActorMovieAdapter,
    session: SessionManager,
    context: Context
) {
    lifecycleScope.lifecycleScope.launch {
        try {
            val movies = withContext(Dispatchers.IO) {
                val credits = TmdbClient.service.getPersonMovieCredits(actor.id).cast.orEmpty()
                val catalogue = IptvRepository(session).getVodStreams()
                    .associateBy { cleanMovieTitle(it.name ?: "") }
                // Credits without a title are skipped. distinct drops repeats when several credits
                // resolve to the same stream, and the order follows the credits list.
                credits.mapNotNull { c -> c.title?.let { catalogue[cleanMovieTitle(it)] } }.distinct()
            }
            Log.d(TAG, "Filmografia de ${actor.name}: ${movies.size} no catálogo")
            filmographyAdapter.setItems(movies)
            if (movies.isEmpty()) {
                Toast.makeText(context, "Nenhum filme deste ator no catálogo", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Failures are only logged, and the adapter keeps whatever it showed before.
            Log.e(TAG, "Erro ao buscar filmografia: ${e.message}", e)
        }
    }
}
