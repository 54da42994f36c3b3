/*
 * Lists subtitle tracks by display name and keeps one selected row, shown by an indicator icon and
 * the row's selected state. Each row is bound with its position. A click moves the selection,
 * rebinds the old and new rows and passes the track and position to the callback. A D-pad center
 * or Enter key press goes through the same click path. updateTracks swaps the whole list and
 * clamps the chosen index into range.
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
import com.studio.gpcpro.iptv.ui.vod.model.SubtitleTrack

class VodSubtitleAdapter(
    private var subtitleTracks: List<SubtitleTrack>,
    private val onSubtitleClick: (track: SubtitleTrack, position: Int) -> Unit
) : RecyclerView.Adapter<VodSubtitleAdapter.SubtitleViewHolder>() {

    /**
     * Starts at 0 whatever the tracks' own isSelected flags say; only clicks and updateTracks
     * change it.
     */
    private var selectedPosition = 0

    fun getSelectedPosition() = selectedPosition

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubtitleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vod_subtitle, parent, false)
        return SubtitleViewHolder(view)
    }

    override fun onBindViewHolder(holder: SubtitleViewHolder, position: Int) {
        val track = subtitleTracks[position]
        holder.bind(track, position)
    }

    override fun getItemCount(): Int = subtitleTracks.size

    inner class SubtitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvSubtitleName: TextView = itemView.findViewById(R.id.tv_subtitle_name)
        private val selectedIndicator: ImageView = itemView.findViewById(R.id.selected_indicator)

        init {
            itemView.background = AppThemeColors.getVodSelectorBackground()
            tvSubtitleName.setTextColor(AppThemeColors.getVodMenuTextColors())
        }

        fun bind(subtitle: SubtitleTrack, position: Int) {
            tvSubtitleName.text = subtitle.getDisplayName()

            // ✅ MOSTRAR/ESCONDER ÍCONE DE SELECIONADO
            val isSelected = position == selectedPosition
            // GONE rather than INVISIBLE, so unselected rows keep no space for the icon.
            selectedIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE
            itemView.isSelected = isSelected

            // Listeners sit on itemView, the view that also carries the selector background and
            // selected state, so the whole row takes focus and clicks.
            itemView.setOnClickListener {
                val oldPosition = selectedPosition
                selectedPosition = position

                // ✅ ATUALIZAR AMBOS OS ITENS
                notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)

                // CHAMA O CALLBACK
                onSubtitleClick(subtitle, position)
            }

            // Key-down of D-pad center or Enter becomes a click and is consumed. Every other key,
            // and every key-up, returns false.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            itemView.performClick()
                            true
                        }
                        else -> false
                    }
                } else false
            }

            itemView.setOnFocusChangeListener { _, _ -> }
        }
    }

    // ✅ ATUALIZAR LISTA COMPLETA
    fun updateTracks(newTracks: List<SubtitleTrack>, selectedPos: Int = 0) {
        this.subtitleTracks = newTracks
        // Keeps the index inside the list. With 3 tracks, 5 becomes 2. With an empty list the
        // upper bound is maxOf(0, -1) = 0, so the index is 0.
        this.selectedPosition = selectedPos.coerceIn(0, maxOf(0, newTracks.size - 1))
        // Every row is rebound, since both the list and the selection may have changed.
        notifyDataSetChanged()
    }
}
