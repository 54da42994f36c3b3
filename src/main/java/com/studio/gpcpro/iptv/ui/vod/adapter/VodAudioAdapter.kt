/*
 * Shows audio tracks in a list with one track marked as selected, for both remote and touch input.
 * Each row shows an indicator and sets its selected state when its position equals
 * selectedPosition. A click or a DPAD center/Enter press moves the selection, redraws the old and
 * new rows, then passes the track and its position to onAudioClick. updateTracks replaces the
 * whole list and clamps the starting selection into range.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.vod.model.AudioTrack

class VodAudioAdapter(
    private var audioTracks: List<AudioTrack>,
    private val onAudioClick: (AudioTrack, Int) -> Unit
) : RecyclerView.Adapter<VodAudioAdapter.AudioViewHolder>() {

    /**
     * Index of the highlighted row; only the click handler and updateTracks change it, so callers
     * can read it but not set it.
     */
    var selectedPosition = 0
        private set

    inner class AudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvAudioName: TextView = itemView.findViewById(R.id.tv_audio_name)
        private val selectedIndicator: ImageView = itemView.findViewById(R.id.selected_indicator)

        init {
            itemView.background = AppThemeColors.getVodSelectorBackground()
            tvAudioName.setTextColor(AppThemeColors.getVodMenuTextColors())
        }

        fun bind(audio: AudioTrack, position: Int) {
            tvAudioName.text = audio.displayName
            selectedIndicator.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
            itemView.isSelected = position == selectedPosition

            // The old row is notified before the new one so both redraw; clicking the already
            // selected row notifies that one row twice.
            itemView.setOnClickListener {
                val oldPosition = selectedPosition
                selectedPosition = position
                notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)
                onAudioClick(audio, position)
            }

            // Only ACTION_DOWN is handled, so one key press fires one click rather than one on
            // press and another on release.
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_audio, parent, false)
        return AudioViewHolder(view)
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        holder.bind(audioTracks[position], position)
    }

    override fun getItemCount(): Int = audioTracks.size

    fun updateTracks(newTracks: List<AudioTrack>, selectedPos: Int = 0) {
        audioTracks = newTracks
        // Clamps into 0..size-1: selectedPos 5 with 3 tracks becomes 2, and with an empty list the
        // upper bound is raised to 0, so the result is 0.
        selectedPosition = selectedPos.coerceIn(0, (newTracks.size - 1).coerceAtLeast(0))
        notifyDataSetChanged()
    }
}
