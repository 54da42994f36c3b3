/*
 * Searches channels, movies and series by name as the user types. All three lists are loaded once
 * when the screen opens, on the IO dispatcher, and kept in fields. Every text change, plus one
 * pass after loading, reruns filter, which rebuilds a list of label-and-item pairs and redraws the
 * whole result list. A tapped result is handled by its runtime type: a channel goes straight to
 * LivePlayerActivity with a stream URL built from its id, while movies and series use intents from
 * the browser activities.
 */
package com.studio.gpcpro.iptv.ui.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.studio.gpcpro.databinding.ActivitySearchBinding
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.model.VodStream
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.live.LivePlayerActivity
import com.studio.gpcpro.iptv.ui.vod.SeriesBrowserActivity
import com.studio.gpcpro.iptv.ui.vod.VodBrowserActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Busca por nome em canais, filmes e séries; um resultado abre o mesmo que a Home abre.
 */
class SearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySearchBinding
    private lateinit var repository: IptvRepository

    /**
     * Until loading finishes these stay empty, so typing early finds nothing.
     */
    private var channels: List<LiveStream> = emptyList()
    private var movies: List<VodStream> = emptyList()
    private var series: List<SeriesItem> = emptyList()
    /**
     * Each pair holds the row label and the model object it opens; the item is typed Any and
     * sorted out in open.
     */
    private var results: List<Pair<String, Any>> = emptyList()

    companion object {
        private const val TAG = "SearchActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repository = IptvRepository(SessionManager(this))

        binding.rvResults.layoutManager = LinearLayoutManager(this)
        // The adapter reads results directly, so it can be attached before anything is loaded.
        binding.rvResults.adapter = ResultAdapter()
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit filters at once, with no delay or batching.
            override fun afterTextChanged(s: Editable?) = filter(s?.toString() ?: "")
        })
        AppThemeColors.applyToActivity(this)
        AppThemeColors.applyEditTextTheme(binding.etSearch)

        lifecycleScope.launch {
            try {
                // The three requests run one after another; if one throws, the lists after it stay
                // empty and no filter pass runs.
                withContext(Dispatchers.IO) {
                    channels = repository.getLiveStreams()
                    movies = repository.getVodStreams()
                    series = repository.getSeries()
                }
                // This pass applies any text typed while the lists were loading.
                filter(binding.etSearch.text.toString())
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao carregar conteúdo: ${e.message}")
                Toast.makeText(this@SearchActivity, "Erro ao carregar conteúdo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Case-insensitive "contains" over the three lists; a blank query shows nothing. */
    private fun filter(query: String) {
        // Trimming first means a query of only spaces counts as blank; for example, "  news "
        // searches for "news".
        val q = query.trim()
        // Matching ignores case and skips items with a null name; channels come first, then
        // movies, then series, each in source order.
        results = if (q.isEmpty()) emptyList() else
            channels.filter { it.name?.contains(q, true) == true }.map { "Canal: ${it.name}" to it as Any } +
            movies.filter { it.name?.contains(q, true) == true }.map { "Filme: ${it.name}" to it as Any } +
            series.filter { it.name?.contains(q, true) == true }.map { "Série: ${it.name}" to it as Any }
        // The whole list is redrawn because results is replaced wholesale.
        binding.rvResults.adapter?.notifyDataSetChanged()
    }

    private fun open(item: Any) {
        when (item) {
            is LiveStream -> {
                // A channel without a streamId is ignored.
                val streamId = item.streamId ?: return
                startActivity(Intent(this, LivePlayerActivity::class.java).apply {
                    putExtra("stream_id", streamId)
                    putExtra("stream_name", item.name)
                    putExtra("stream_icon", item.streamIcon)
                    putExtra("stream_num", item.num?.toString() ?: "")
                    // The repository builds the stream URL from the id, and a null channel number
                    // is sent as an empty string.
                    putExtra("stream_url", repository.buildStreamUrl(streamId))
                })
            }
            is VodStream -> startActivity(VodBrowserActivity.detailsIntent(this, item))
            is SeriesItem -> startActivity(SeriesBrowserActivity.episodesIntent(this, item))
        }
    }

    private inner class ResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val tv = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(24, 20, 24, 20)
                textSize = 18f
                // Focusable rows can take D-pad focus.
                isFocusable = true
                background = AppThemeColors.getVodSelectorBackground()
                setTextColor(AppThemeColors.getVodMenuTextColors())
            }
            return object : RecyclerView.ViewHolder(tv) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (label, item) = results[position]
            (holder.itemView as TextView).text = label
            // The listener is reset on each bind, so it opens the item now at this position.
            holder.itemView.setOnClickListener { open(item) }
        }

        override fun getItemCount() = results.size
    }
}
