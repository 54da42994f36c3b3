/*
 * Shows a fixed list of playback speeds as a single-choice list and reports the chosen speed with
 * its index. The selection lives in selectedPosition, which starts at the first speed.
 * setSelectedSpeed moves it and rebinds only the old and new rows. A tap calls setSelectedSpeed
 * before onSpeedClick, so the callback already sees the updated selection, and getSelectedPosition
 * lets the caller read the current choice.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.theme.AppThemeColors

/**
 * Playback speeds as a single-choice list, drawn with the audio row layout.
 */
class VodSpeedAdapter(
    private val speeds: List<Float>,
    private val onSpeedClick: (Float, Int) -> Unit
) : RecyclerView.Adapter<VodSpeedAdapter.SpeedViewHolder>() {

    private var selectedPosition = 0

    fun getSelectedPosition() = selectedPosition

    fun setSelectedSpeed(speed: Float) {
        // Speeds are matched by exact Float equality. A speed not in the list, such as 1.1 when
        // only 1.0 and 1.25 exist, leaves the selection unchanged.
        val pos = speeds.indexOf(speed)
        if (pos < 0) return
        val old = selectedPosition
        selectedPosition = pos
        notifyItemChanged(old)
        notifyItemChanged(pos)
    }

    inner class SpeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_audio_name)
        private val indicator: ImageView = itemView.findViewById(R.id.selected_indicator)

        init {
            itemView.background = AppThemeColors.getVodSelectorBackground()
            tvName.setTextColor(AppThemeColors.getVodMenuTextColors())
        }

        fun bind(speed: Float, position: Int) {
            // Kotlin formats Floats with a decimal part, so 1.0 reads "1.0x" and 1.25 reads
            // "1.25x".
            tvName.text = "${speed}x"
            indicator.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
            itemView.isSelected = position == selectedPosition
            itemView.setOnClickListener {
                setSelectedSpeed(speed)
                onSpeedClick(speed, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SpeedViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_vod_audio, parent, false)
    )

    override fun onBindViewHolder(holder: SpeedViewHolder, position: Int) =
        holder.bind(speeds[position], position)

    override fun getItemCount(): Int = speeds.size
}
