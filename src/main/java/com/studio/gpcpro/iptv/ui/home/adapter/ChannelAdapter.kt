/*
 * Renders a fixed list of live streams as rows with a name and an icon, and hands the tapped
 * stream to the click callback. The list is taken once at construction and nothing here replaces
 * it, so new data needs a new adapter. The focus foreground is set once per holder, while text,
 * image and click listener are reset on every bind because holders are reused.
 */
package com.studio.gpcpro.iptv.ui.home.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.studio.gpcpro.R
import com.studio.gpcpro.databinding.ItemChannelBinding
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.theme.AppThemeColors
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * The default no-op callback lets the adapter be built without click handling.
 */
class ChannelAdapter(
    private val items: List<LiveStream>,
    private val onClick: (LiveStream) -> Unit = {}
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class ViewHolder(val binding: ItemChannelBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Set in init rather than in bind, so it runs once per inflated row instead of on
            // every rebind.
            binding.root.foreground = AppThemeColors.getPosterFocusForeground()
        }

        fun bind(item: LiveStream) {
            // A null name becomes empty text, so a reused row never keeps the previous item's
            // name.
            binding.tvChannelName.text = item.name ?: ""
            // Whitespace-only URLs count as missing, the same as null or empty ones.
            if (!item.streamIcon.isNullOrBlank()) {
                // Loading into the ImageView replaces any earlier request on that view, so a
                // recycled row does not receive a late image meant for its former item.
                Glide.with(binding.root)
                    .load(item.streamIcon)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.ic_channels)
                    .error(R.drawable.ic_channels)
                    .into(binding.ivChannelIcon)
            } else {
                // Without a URL the earlier load is cancelled first, then the default icon is set,
                // overwriting whatever a reused row last showed.
                Glide.with(binding.root).clear(binding.ivChannelIcon)
                binding.ivChannelIcon.setImageResource(R.drawable.ic_channels)
            }
            // Set on every bind so the lambda captures the item now shown, not the one the holder
            // was first bound to.
            binding.root.setOnClickListener { onClick(item) }
        }
    }
}
