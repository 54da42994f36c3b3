/*
 * Shows the provider's movie catalogue as a five-column grid and opens the details screen for a
 * tapped movie. onCreate inflates the layout and wires a VodGridAdapter whose click callback
 * builds its intent through detailsIntent. It then starts a coroutine tied to the activity's
 * lifecycle, which fetches the movie list on the IO dispatcher and submits it to the adapter on
 * the main thread. A failed fetch is logged and shown as a short toast, and the grid stays empty.
 * ActorMovieAdapter uses detailsIntent too, so both entry points send the same extras.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.studio.gpcpro.databinding.ActivityVodBrowserBinding
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.VodStream
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.vod.adapter.VodGridAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grade de filmes do servidor; um toque abre os detalhes do filme.
 */
class VodBrowserActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVodBrowserBinding

    companion object {
        private const val TAG = "VodBrowserActivity"

        /** The same extras HomeActivity sends to VodDetailsActivity. */
        fun detailsIntent(context: Context, movie: VodStream) =
            Intent(context, VodDetailsActivity::class.java).apply {
                // Null fields become defaults (0, empty text, or "mp4" as the container), so the
                // details screen receives every extra key even for a sparse movie.
                putExtra("stream_id", movie.streamId ?: 0)
                putExtra("stream_name", movie.name ?: "")
                putExtra("stream_icon", movie.streamIcon ?: "")
                putExtra("stream_rating", movie.rating ?: "")
                putExtra("container_extension", movie.containerExtension ?: "mp4")
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityVodBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val adapter = VodGridAdapter { startActivity(detailsIntent(this, it)) }
        binding.rvGrid.layoutManager = GridLayoutManager(this, 5)
        binding.rvGrid.adapter = adapter
        AppThemeColors.applyToActivity(this)

        lifecycleScope.launch {
            try {
                // A new session and repository are built for each load. The network call runs off
                // the main thread, and submitList runs back on the main dispatcher once
                // withContext returns.
                val movies = withContext(Dispatchers.IO) { IptvRepository(SessionManager(this@VodBrowserActivity)).getVodStreams() }
                adapter.submitList(movies)
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao carregar filmes: ${e.message}")
                Toast.makeText(this@VodBrowserActivity, "Erro ao carregar conteúdo", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
