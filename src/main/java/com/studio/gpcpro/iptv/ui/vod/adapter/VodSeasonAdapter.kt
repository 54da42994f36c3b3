/*
 * Shows a list of season numbers as selectable tabs and keeps one selected index. Each row is
 * bound with its position. A click moves the selection, rebinds the old and new rows and then
 * reports the season and position to the callback. A D-pad center or Enter key press goes through
 * the same click path. setSelectedSeason moves the selection from outside without calling the
 * callback.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.theme.AppThemeColors

class VodSeasonAdapter(
    private val seasons: List<Int>,
    private val onSeasonClick: (season: Int, position: Int) -> Unit
) : RecyclerView.Adapter<VodSeasonAdapter.SeasonViewHolder>() {

    /**
     * Index into seasons. It starts at the first row and stays 0 even when the list is empty.
     */
    private var selectedPosition = 0

    fun getSelectedPosition() = selectedPosition

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vod_menu_tab, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        holder.bind(seasons[position], position)
    }

    override fun getItemCount(): Int = seasons.size

    fun setSelectedSeason(season: Int) {
        // indexOf gives the first match, or -1 for an absent season, and -1 leaves the selection
        // unchanged.
        val pos = seasons.indexOf(season)
        if (pos >= 0) {
            val old = selectedPosition
            selectedPosition = pos
            // Both rows are rebound so only one shows as selected. For example, seasons [1, 2, 3]
            // with selection 0 and season 3 gives pos 2, so rows 0 and 2 are rebound.
            notifyItemChanged(old)
            notifyItemChanged(selectedPosition)
        }
    }

    inner class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvSeason: TextView = itemView.findViewById(R.id.tv_menu_item)

        init {
            tvSeason.background = AppThemeColors.getVodSelectorBackground()
            tvSeason.setTextColor(AppThemeColors.getVodMenuTextColors())
        }

        fun bind(season: Int, position: Int) {
            tvSeason.text = "Temporada $season"

            // MARCA A TEMPORADA SELECIONADA
            tvSeason.isSelected = (position == selectedPosition)

            // Clicking the row that is already selected still fires the callback.
            tvSeason.setOnClickListener {
                val oldPosition = selectedPosition
                selectedPosition = position

                notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)

                // CHAMA O CALLBACK
                onSeasonClick(season, position)
            }

            // Only key-down is handled: performClick runs the listener above and true consumes the
            // key.
            tvSeason.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER -> {
                            tvSeason.performClick()
                            true
                        }
                        else -> false
                    }
                } else false
            }

            tvSeason.setOnFocusChangeListener { _, _ -> }
        }
    }
}
