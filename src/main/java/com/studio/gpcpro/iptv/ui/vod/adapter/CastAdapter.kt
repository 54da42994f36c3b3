/*
 * Shows cast members as rows with a photo, a name and a character, and passes a tapped member to
 * the caller's callback. setCastList replaces the list and redraws every row. Each ViewHolder sets
 * its themed focus background once, at creation, and fills in the text, the image and the click
 * listener on every bind. The adapter keeps no selection state; onActorClick alone decides what a
 * tap does.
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
import com.studio.gpcpro.iptv.model.tmdb.TmdbCastMember
import com.studio.gpcpro.iptv.theme.AppThemeColors

/**
 * TMDB cast row; a tap hands the actor to onActorClick (filmography).
 */
class CastAdapter(
    private val onActorClick: (TmdbCastMember) -> Unit
) : RecyclerView.Adapter<CastAdapter.CastViewHolder>() {

    private var cast: List<TmdbCastMember> = emptyList()

    fun setCastList(list: List<TmdbCastMember>) {
        cast = list
        notifyDataSetChanged()
    }

    inner class CastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPhoto: ImageView = itemView.findViewById(R.id.iv_cast_photo)
        private val tvName: TextView = itemView.findViewById(R.id.tv_cast_name)
        private val tvCharacter: TextView = itemView.findViewById(R.id.tv_cast_character)

        init {
            itemView.background = AppThemeColors.getEpisodeFocusDrawable()
        }

        fun bind(actor: TmdbCastMember) {
            tvName.text = actor.name ?: ""
            tvCharacter.text = actor.character ?: ""
            // profilePath is a path fragment appended to the fixed TMDB image base at size w185,
            // so "/abc.jpg" becomes that base followed by "/abc.jpg". A null path gives a null
            // model, and the loading drawable is shown instead of a photo.
            Glide.with(ivPhoto)
                .load(actor.profilePath?.let { "https://image.tmdb.org/t/p/w185$it" })
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .centerCrop()
                .into(ivPhoto)
            // The listener is set again on each bind, so a recycled row reports the actor it
            // currently shows.
            itemView.setOnClickListener { onActorClick(actor) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CastViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_cast, parent, false)
    )

    override fun onBindViewHolder(holder: CastViewHolder, position: Int) = holder.bind(cast[position])

    override fun getItemCount(): Int = cast.size
}
