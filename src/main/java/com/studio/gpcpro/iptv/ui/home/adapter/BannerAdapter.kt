/*
 * Turns a fixed list of banner URLs into full-page image views, loading each one through Glide
 * with a device-id request header.
 */
package com.studio.gpcpro.iptv.ui.home.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.studio.gpcpro.databinding.ItemBannerBinding

/** Páginas do ViewPager2 de banners; cada imagem é pedida ao painel com o cabeçalho device-id. */
class BannerAdapter(
    private val urls: List<String>,
    private val deviceIdShort: String
) : RecyclerView.Adapter<BannerAdapter.ViewHolder>() {

    /**
     * The holder's only view is the inflated layout's root, which the binding types as an
     * ImageView.
     */
    class ViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemBannerBinding.inflate(LayoutInflater.from(parent.context), parent, false).root)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * Headers are rebuilt on every bind, and wrapping them in a GlideUrl makes Glide send them
         * with the image request.
         */
        val headers = LazyHeaders.Builder().addHeader("device-id", deviceIdShort).build()
        Glide.with(holder.image).load(GlideUrl(urls[position], headers)).centerCrop().into(holder.image)
    }

    override fun getItemCount() = urls.size
}
