/*
 * Binds VodStream items to poster cells that show a name and an icon loaded with Glide, and hands
 * the tapped item to onItemClick. submitList replaces the list and redraws every cell. Each holder
 * sets its focus highlight once when it is created.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.studio.gpcpro.R
import com.studio.gpcpro.databinding.ItemVodPosterBinding
import com.studio.gpcpro.iptv.model.VodStream
import com.studio.gpcpro.iptv.theme.AppThemeColors

class VodGridAdapter(
    private val onItemClick: (VodStream) -> Unit
) : RecyclerView.Adapter<VodGridAdapter.ViewHolder>() {

    private var items: List<VodStream> = emptyList()

    fun submitList(list: List<VodStream>) {
        items = list
        notifyDataSetChanged()
    }

    inner class ViewHolder(private val binding: ItemVodPosterBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * A foreground is drawn over the view's content, so the focus highlight sits on top of the
         * poster image.
         */
        init {
            (binding.imgPoster.parent as View).foreground = AppThemeColors.getPosterFocusForeground()
        }

        fun bind(item: VodStream) {
            // A null name is shown as empty text.
            binding.tvName.text = item.name ?: ""

            // Loads the icon resized to 240x340, starting with a quarter-size thumbnail. The
            // loading drawable is shown while the image loads and again if the load fails. The
            // result cross-fades in over 200 ms. Calling into() on a reused cell replaces any
            // earlier request for that image view.
            Glide.with(binding.imgPoster)
                .load(item.streamIcon)
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(240, 340)
                .thumbnail(0.25f)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(binding.imgPoster)

            binding.root.setOnClickListener { onItemClick(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemVodPosterBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
