/*
 * Shows season names as selectable tabs and reports the index of a tapped tab to the caller. The
 * highlighted tab is held in selectedPosition, which starts at 0 and changes only through
 * setSelectedSeason. A tap alone does not move the highlight; it follows the tap only if the
 * caller then calls setSelectedSeason.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.theme.AppThemeColors

/**
 * Season tabs of the series screen; a tap reports the season's index.
 */
class SeasonDetailAdapter(
    private val context: Context,
    private val onSeasonClick: (Int) -> Unit
) : RecyclerView.Adapter<SeasonDetailAdapter.SeasonViewHolder>() {

    private var seasons: List<String> = emptyList()
    private var selectedPosition = 0

    fun setSeasons(list: List<String>) {
        seasons = list
        notifyDataSetChanged()
    }

    /**
     * Rebinds just the old and new rows so their isSelected state flips. The index is not checked
     * against the size of the season list.
     */
    fun setSelectedSeason(index: Int) {
        val old = selectedPosition
        selectedPosition = index
        notifyItemChanged(old)
        notifyItemChanged(index)
    }

    inner class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvSeason: TextView = itemView.findViewById(R.id.tv_season_name)

        init {
            itemView.background = AppThemeColors.getVodSelectorBackground()
            tvSeason.setTextColor(AppThemeColors.getVodMenuTextColors())
        }

        fun bind(name: String, position: Int) {
            tvSeason.text = name
            itemView.isSelected = position == selectedPosition
            // The reported index is the adapter position at bind time.
            itemView.setOnClickListener { onSeasonClick(position) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SeasonViewHolder(
        LayoutInflater.from(context).inflate(R.layout.item_season_detail, parent, false)
    )

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) =
        holder.bind(seasons[position], position)

    override fun getItemCount(): Int = seasons.size
}
