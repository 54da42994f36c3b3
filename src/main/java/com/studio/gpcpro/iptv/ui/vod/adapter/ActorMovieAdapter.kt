/*
 * Shows movies as poster-and-title rows and opens the details screen for a tapped movie. setItems
 * replaces the whole list and redraws every row. Each ViewHolder themes its background once, when
 * it is created. On every bind it sets the title, starts a Glide poster load and replaces the
 * click listener with one that builds its intent through VodBrowserActivity.detailsIntent.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.model.VodStream
import com.studio.gpcpro.iptv.theme.AppThemeColors
import com.studio.gpcpro.iptv.ui.vod.VodBrowserActivity

/**
 * An actor's films that exist in the provider catalogue; a tap opens the movie's details.
 */
class ActorMovieAdapter : RecyclerView.Adapter<ActorMovieAdapter.MovieViewHolder>() {

    private var items: List<VodStream> = emptyList()

    /**
     * Takes the list as given and redraws all rows without diffing; an empty list clears the view.
     */
    fun setItems(list: List<VodStream>) {
        items = list
        notifyDataSetChanged()
    }

    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPoster: ImageView = itemView.findViewById(R.id.iv_actor_movie_poster)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_actor_movie_title)

        init {
            itemView.background = AppThemeColors.getEpisodeFocusDrawable()
        }

        fun bind(movie: VodStream) {
            tvTitle.text = movie.name ?: ""
            // The loading drawable is used both while the image loads and when the icon is null or
            // fails. A recycled row therefore shows the loading image, not the previous poster,
            // until the new one arrives.
            Glide.with(ivPoster).load(movie.streamIcon)
                .placeholder(R.drawable.loading).error(R.drawable.loading).into(ivPoster)
            itemView.setOnClickListener {
                itemView.context.startActivity(VodBrowserActivity.detailsIntent(itemView.context, movie))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MovieViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_actor_movie, parent, false)
    )

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size
}
