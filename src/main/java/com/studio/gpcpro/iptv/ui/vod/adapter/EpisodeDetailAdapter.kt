/*
 * Lists the episodes of one season with a number, title, duration and thumbnail, and passes the
 * tapped episode and its position to the caller. setEpisodes swaps the list and redraws.
 * setSeriesCover only stores the fallback image, so it must come before setEpisodes, or before the
 * next redraw, for rows to use it. Each bind works out the shown number, minutes and image from
 * the episode's optional fields.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.model.SeriesEpisodeInfo
import com.studio.gpcpro.iptv.theme.AppThemeColors

/**
 * Episodes of the selected season; the episode image falls back to the series cover.
 */
class EpisodeDetailAdapter(
    private val context: Context,
    private val onEpisodeClick: (SeriesEpisodeInfo, Int) -> Unit
) : RecyclerView.Adapter<EpisodeDetailAdapter.EpisodeViewHolder>() {

    private var episodes: List<SeriesEpisodeInfo> = emptyList()
    private var seriesCover: String? = null

    fun setEpisodes(list: List<SeriesEpisodeInfo>) {
        episodes = list
        notifyDataSetChanged()
    }

    /**
     * Does not notify the adapter, so rows already bound keep their old image until they are bound
     * again.
     */
    fun setSeriesCover(cover: String?) {
        seriesCover = cover
    }

    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivThumb: ImageView = itemView.findViewById(R.id.iv_episode_thumb)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_episode_title)
        private val tvDuration: TextView = itemView.findViewById(R.id.tv_episode_duration)

        init {
            itemView.background = AppThemeColors.getEpisodeFocusDrawable()
        }

        fun bind(episode: SeriesEpisodeInfo, position: Int) {
            // A missing episode number falls back to position plus one. For example, the third row
            // with no number shows "3." and, with no title, "Episódio 3".
            val num = episode.episodeNum ?: (position + 1)
            tvTitle.text = "$num. ${episode.title ?: "Episódio $num"}"
            val secs = episode.info?.durationSecs ?: 0
            // Whole minutes come from integer division: 2700 seconds shows "45 min" and 59 seconds
            // shows "0 min". A zero or missing duration leaves the text empty.
            tvDuration.text = if (secs > 0) "${secs / 60} min" else ""
            // Empty strings count as missing. The order is the episode image, then the big cover,
            // then the series cover, which may itself be null.
            val image = episode.info?.movieImage?.takeIf { it.isNotEmpty() }
                ?: episode.info?.coverBig?.takeIf { it.isNotEmpty() } ?: seriesCover
            Glide.with(ivThumb).load(image)
                .placeholder(R.drawable.loading).error(R.drawable.loading).centerCrop().into(ivThumb)
            itemView.setOnClickListener { onEpisodeClick(episode, position) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = EpisodeViewHolder(
        LayoutInflater.from(context).inflate(R.layout.item_episode_detail, parent, false)
    )

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) =
        holder.bind(episodes[position], position)

    override fun getItemCount(): Int = episodes.size
}
