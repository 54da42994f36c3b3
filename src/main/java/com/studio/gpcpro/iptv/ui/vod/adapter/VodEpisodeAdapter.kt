/*
 * Lists episodes and tracks two positions: the selected row, shown through the view's selected
 * state, and the playing row, marked by an accent-tinted indicator. A click or a DPAD center/Enter
 * press moves only the selection, redraws the old and new rows, and passes the episode and its
 * position to onEpisodeClick. setCurrentPlayingPosition moves both positions together, so the
 * caller decides when a clicked episode becomes the playing one. updateEpisodes swaps the list and
 * leaves both positions unchanged.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.content.res.ColorStateList
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.vod.model.VodEpisode

class VodEpisodeAdapter(
    private var episodes: List<VodEpisode>,
    private val onEpisodeClick: (VodEpisode, Int) -> Unit
) : RecyclerView.Adapter<VodEpisodeAdapter.EpisodeViewHolder>() {

    var selectedPosition = 0
        private set
    /**
     * -1 means nothing is playing; no row index equals it, so every playing indicator stays
     * hidden.
     */
    private var currentPlayingPosition = -1

    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvEpisodeName: TextView = itemView.findViewById(R.id.tv_episode_name)
        private val playingIndicator: ImageView = itemView.findViewById(R.id.playing_indicator)

        init {
            // Runs once per holder, so the tint stays in place when the holder is rebound to other
            // rows.
            playingIndicator.imageTintList = ColorStateList.valueOf(
                AppThemeColors.getAccent()
            )
            itemView.background = AppThemeColors.getVodSelectorBackground()
            tvEpisodeName.setTextColor(AppThemeColors.getVodMenuTextColors())
        }

        fun bind(episode: VodEpisode, position: Int) {
            tvEpisodeName.text = episode.displayName
            playingIndicator.visibility = if (position == currentPlayingPosition) View.VISIBLE else View.GONE
            itemView.isSelected = position == selectedPosition

            itemView.setOnClickListener {
                val old = selectedPosition
                selectedPosition = position
                notifyItemChanged(old)
                notifyItemChanged(selectedPosition)
                onEpisodeClick(episode, position)
            }

            // Only ACTION_DOWN triggers the click, so a single press does not fire twice.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    itemView.performClick()
                    true
                } else false
            }

            itemView.setOnFocusChangeListener { _, _ -> }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.bind(episodes[position], position)
    }

    override fun getItemCount(): Int = episodes.size

    /**
     * Sets the playing and selected rows to the same position and redraws the old playing row, the
     * old selected row and the new row, skipping negative indices. For example, with playing 2,
     * selected 4 and a new position of 3, rows 2, 4 and 3 are redrawn. Passing -1 leaves no row
     * playing or selected.
     */
    fun setCurrentPlayingPosition(position: Int) {
        val old = currentPlayingPosition
        val oldSelected = selectedPosition
        currentPlayingPosition = position
        selectedPosition = position
        if (old >= 0) notifyItemChanged(old)
        if (oldSelected >= 0) notifyItemChanged(oldSelected)
        if (position >= 0) notifyItemChanged(position)
    }

    /**
     * Neither selectedPosition nor currentPlayingPosition is reset, so both keep their old indices
     * against the new list.
     */
    fun updateEpisodes(newEpisodes: List<VodEpisode>) {
        episodes = newEpisodes
        notifyDataSetChanged()
    }
}
