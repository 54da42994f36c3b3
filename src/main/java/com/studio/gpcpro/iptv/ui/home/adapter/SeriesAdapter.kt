/*
 * Binds a fixed list of series to poster cells with a title and a cross-faded cover image, and
 * reports taps through onItemClick, which does nothing by default.
 */
package com.studio.gpcpro.iptv.ui.home.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.studio.gpcpro.databinding.ItemSeriesBinding
import com.studio.gpcpro.iptv.model.SeriesItem
import com.studio.gpcpro.iptv.theme.AppThemeColors

/** Uma capa por série, como o ContentAdapter faz com os filmes. */
class SeriesAdapter(
    private val items: List<SeriesItem>,
    private val onItemClick: (SeriesItem) -> Unit = {}
) : RecyclerView.Adapter<SeriesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSeriesBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class ViewHolder(val binding: ItemSeriesBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The focus highlight is set once, when the holder is created, not on every bind.
            binding.root.foreground = AppThemeColors.getPosterFocusForeground()
        }

        fun bind(item: SeriesItem) {
            binding.tvSeriesTitle.text = item.name ?: ""
            if (!item.cover.isNullOrBlank()) {
                Glide.with(binding.root)
                    .load(item.cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(binding.ivSeriesCover)
            } else {
                // Clearing matters because holders are recycled: without it, a series with no
                // cover would keep the previous item's image.
                Glide.with(binding.root).clear(binding.ivSeriesCover)
            }
            // The listener is replaced on each bind, so it always refers to the item currently
            // shown.
            binding.root.setOnClickListener { onItemClick(item) }
        }
    }
}
