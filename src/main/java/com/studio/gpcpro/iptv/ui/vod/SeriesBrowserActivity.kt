/*
 * Shows every series from the server in a five-column poster grid and opens EpisodeActivity for
 * the one tapped. The adapter is attached with an empty list, the series are fetched once on the
 * IO dispatcher, and the whole grid is redrawn when they arrive. A failure is logged and shown as
 * a toast, which leaves the grid empty. SearchActivity also uses the companion's episodesIntent,
 * so both screens open episodes the same way.
 */
package com.studio.gpcpro.iptv.ui.vod

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.studio.gpcpro.R
import com.studio.gpcpro.databinding.ActivitySeriesBrowserBinding
import com.studio.gpcpro.databinding.ItemVodPosterBinding
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.theme.AppThemeColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grade de séries do servidor; um toque abre a tela de episódios.
 */
class SeriesBrowserActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySeriesBrowserBinding
    /**
     * The adapter reads this list directly; it stays empty until the load succeeds.
     */
    private var series: List<SeriesItem> = emptyList()

    companion object {
        private const val TAG = "SeriesBrowserActivity"

        /** The same extras HomeActivity sends to EpisodeActivity. */
        fun episodesIntent(context: Context, series: SeriesItem) =
            Intent(context, EpisodeActivity::class.java).apply {
                // Null fields are sent as 0 or an empty string, so the episode screen always
                // receives every one of these extras.
                putExtra("series_id", series.seriesId ?: 0)
                putExtra("series_name", series.name ?: "")
                putExtra("series_cover", series.cover ?: "")
                putExtra("series_plot", series.plot ?: "")
                putExtra("series_cast", series.cast ?: "")
                putExtra("series_genre", series.genre ?: "")
                putExtra("series_rating", series.rating ?: "")
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivitySeriesBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val adapter = SeriesGridAdapter()
        // Five cells per row; for example, 12 series fill two full rows and two cells of a third.
        binding.rvGrid.layoutManager = GridLayoutManager(this, 5)
        binding.rvGrid.adapter = adapter
        AppThemeColors.applyToActivity(this)

        lifecycleScope.launch {
            try {
                series = withContext(Dispatchers.IO) { IptvRepository(SessionManager(this@SeriesBrowserActivity)).getSeries() }
                // The list is replaced wholesale, so it needs a full redraw rather than item-level
                // updates.
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao carregar séries: ${e.message}")
                Toast.makeText(this@SeriesBrowserActivity, "Erro ao carregar conteúdo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Poster cells (item_vod_poster) for series. */
    private inner class SeriesGridAdapter : RecyclerView.Adapter<SeriesGridAdapter.Holder>() {
        inner class Holder(val b: ItemVodPosterBinding) : RecyclerView.ViewHolder(b.root) {
            /**
             * The focus overlay goes on the poster's parent, which must therefore be a View; it is
             * set once per holder.
             */
            init {
                (b.imgPoster.parent as View).foreground = AppThemeColors.getPosterFocusForeground()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemVodPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = series[position]
            holder.b.tvName.text = item.name ?: ""
            // The placeholder also serves as the error image, so a missing or broken cover still
            // shows something.
            Glide.with(holder.b.imgPoster).load(item.cover)
                .placeholder(R.drawable.loading).error(R.drawable.loading).into(holder.b.imgPoster)
            // The intent is built from the item bound at this position, and the listener is
            // replaced on each bind.
            holder.b.root.setOnClickListener { startActivity(episodesIntent(this@SeriesBrowserActivity, item)) }
        }

        override fun getItemCount() = series.size
    }
}
