/*
 * Shows a fixed list of VOD streams as poster tiles with a title and reports the tapped one
 * through the callback. It follows the same holder pattern as the channel list but sets no
 * placeholder or error drawable, so a poster with no URL or a failed load shows no fallback image.
 */
package com.studio.gpcpro.iptv.ui.home.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.studio.gpcpro.databinding.ItemContentBinding
import com.studio.gpcpro.iptv.model.VodStream
import com.studio.gpcpro.iptv.theme.AppThemeColors
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class ContentAdapter(
    private val items: List<VodStream>,
    private val onClick: (VodStream) -> Unit = {}
) : RecyclerView.Adapter<ContentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemContentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class ViewHolder(val binding: ItemContentBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Applied once per holder in init, not on each bind.
            binding.root.foreground = AppThemeColors.getPosterFocusForeground()
        }

        fun bind(item: VodStream) {
            // A null title becomes empty text, so recycled tiles do not keep an old title.
            binding.tvContentTitle.text = item.name ?: ""
            if (!item.streamIcon.isNullOrBlank()) {
                Glide.with(binding.root)
                    .load(item.streamIcon)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(binding.ivPoster)
            } else {
                // Without a URL the earlier item's load is cancelled and its image cleared.
                Glide.with(binding.root).clear(binding.ivPoster)
            }
            // Rebound each time so the click reports the current item.
            binding.root.setOnClickListener { onClick(item) }
        }
    }
}
