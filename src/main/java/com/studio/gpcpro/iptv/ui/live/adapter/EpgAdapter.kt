/*
 * Lists EPG programs with their time slot and marks the one airing now with the accent color and a
 * live badge. submitList swaps the whole list, recomputes onAirPosition through EpgTimeUtil and
 * redraws every row, so onAirPosition matches the list only after that call. Each row also decides
 * "on air" by itself from the clock at bind time, so a badge can change on rebind while
 * onAirPosition only changes on submit.
 */
package com.studio.gpcpro.iptv.ui.live.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.databinding.ItemEpgProgramBinding
import com.studio.gpcpro.iptv.model.EpgProgram
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.util.EpgTimeUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EpgAdapter : RecyclerView.Adapter<EpgAdapter.ViewHolder>() {

    private var programs: List<EpgProgram> = emptyList()
    /**
     * NO_POSITION until a list is submitted; readable from outside, written only here.
     */
    var onAirPosition: Int = RecyclerView.NO_POSITION
        private set

    fun submitList(list: List<EpgProgram>) {
        programs = list
        // Updated before the redraw is requested, so the value already fits the new list when rows
        // rebind.
        refreshOnAirState()
        notifyDataSetChanged()
    }

    private fun refreshOnAirState() {
        onAirPosition = EpgTimeUtil.findOnAirPosition(programs)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemEpgProgramBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(programs[position])
    }

    override fun getItemCount() = programs.size

    inner class ViewHolder(private val binding: ItemEpgProgramBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * One instance per holder avoids sharing a SimpleDateFormat, which is not thread-safe,
         * without creating one on every bind.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale("pt", "BR")).apply {
            timeZone = TimeZone.getDefault()
        }

        private val parseFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("pt", "BR")).apply {
            // Source times are read as UTC and shown in the device zone: a 12:00:00 UTC start
            // prints as 09:00 on a device set to UTC-3.
            timeZone = TimeZone.getTimeZone("UTC")
        }

        fun bind(program: EpgProgram) {
            binding.tvEpgTitle.text = program.title

            val start = EpgTimeUtil.parseStart(program, parseFormat)
            // The end is normalised against the start only when the start parsed; otherwise the
            // raw end is kept.
            val end = EpgTimeUtil.parseEnd(program, parseFormat)?.let { if (start != null) EpgTimeUtil.normalizeEnd(start, it) else it }

            // If either time is missing the text is cleared, so a recycled row shows no stale
            // slot.
            if (start != null && end != null) {
                val startStr = timeFormat.format(start)
                val endStr = timeFormat.format(end)
                binding.tvEpgTime.text = "$startStr - $endStr"
            } else {
                binding.tvEpgTime.text = ""
            }

            val now = Date()
            // Bounds are strict: a program is not on air at the exact start or end instant.
            val isOnAir = start != null && end != null && now.after(start) && now.before(end)

            binding.tvBadgeLive.visibility = if (isOnAir) View.VISIBLE else View.GONE

            if (isOnAir) {
                binding.tvEpgTitle.setTextColor(AppThemeColors.getAccent())
                AppThemeColors.applyAccentBadge(binding.tvBadgeLive)
            } else {
                // Non-airing rows are reset to white because a reused holder may have been colored
                // as live.
                binding.tvEpgTitle.setTextColor(Color.WHITE)
            }
        }
    }
}
