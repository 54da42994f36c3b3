/*
 * Shows the live channel list, one row per channel with number, name, logo and a favorite star.
 * The adapter makes no choices itself: a click, a gained focus, and a long click or a star tap are
 * passed to the four constructor callbacks. isFavorite is asked again at every bind, which is how
 * a refreshed row picks up a changed star.
 */
package com.studio.gpcpro.iptv.ui.live.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.studio.gpcpro.R
import com.studio.gpcpro.databinding.ItemLiveChannelBinding
import com.studio.gpcpro.iptv.model.LiveStream
import com.studio.gpcpro.iptv.theme.AppThemeColors

class LiveChannelAdapter(
    private val onChannelClick: (LiveStream) -> Unit,
    private val onChannelFocus: (LiveStream) -> Unit,
    private val onFavoriteClick: (LiveStream) -> Unit,
    private val isFavorite: (LiveStream) -> Boolean
) : RecyclerView.Adapter<LiveChannelAdapter.ViewHolder>() {

    private var channels: List<LiveStream> = emptyList()

    fun submitList(list: List<LiveStream>) {
        channels = list
        // The whole list is replaced, so every visible row is rebound.
        notifyDataSetChanged()
    }

    /** Redesenha só a linha do canal, para a estrela acompanhar o favorito. */
    fun refreshChannelFavoriteState(channel: LiveStream) {
        // Rows are found by streamId, so a different object for the same channel still matches,
        // and an unknown channel changes nothing.
        val pos = channels.indexOfFirst { it.streamId == channel.streamId }
        if (pos >= 0) notifyItemChanged(pos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemLiveChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(channels[position])
    }

    override fun getItemCount() = channels.size

    inner class ViewHolder(private val binding: ItemLiveChannelBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The background is set once per holder, when it is created.
            binding.root.background = AppThemeColors.getChannelBackground(binding.root.context)
        }

        fun bind(channel: LiveStream) {
            binding.tvChannelNumber.text = channel.num?.toString() ?: ""
            binding.tvChannelName.text = channel.name ?: ""
            Glide.with(binding.root)
                .load(channel.streamIcon)
                .placeholder(R.drawable.ic_channels)
                .error(R.drawable.ic_channels)
                .into(binding.imgChannelIcon)
            val fav = isFavorite(channel)
            binding.tvFavorite.text = if (fav) "★" else "☆"
            // Channels that are not favorites use a fixed color literal instead of the theme
            // accent.
            binding.tvFavorite.setTextColor(if (fav) AppThemeColors.getAccent() else 0x66FFFFFF)
            binding.root.setOnClickListener { onChannelClick(channel) }
            // No controle remoto o favorito é alternado segurando OK sobre o canal.
            binding.root.setOnLongClickListener { onFavoriteClick(channel); true }
            // A tap on the star also toggles the favorite, while a tap anywhere else on the row
            // goes to onChannelClick.
            binding.tvFavorite.setOnClickListener { onFavoriteClick(channel) }
            // Only gaining focus is reported; losing focus is ignored.
            binding.root.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onChannelFocus(channel) }
        }
    }
}
