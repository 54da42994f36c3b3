/*
 * Drives a list of text menu tabs whose chosen tab is held in selectedPosition and shown through
 * the view's selected state. Focusing a tab only reports its position to onItemFocused. A click or
 * a DPAD center/Enter press sets the selection and then calls onItemClicked. Every change of
 * selectedPosition redraws the old and new tab through safeNotifyItemChanged, which defers the
 * notify while the attached RecyclerView is laying out or animating. The RecyclerView reference is
 * held only while the adapter is attached.
 */
package com.studio.gpcpro.iptv.ui.vod.adapter

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.theme.AppThemeColors

class VodMenuAdapter(
    private val items: List<String>,
    private val onItemFocused: (Int) -> Unit,
    private val onItemClicked: (Int) -> Unit
) : RecyclerView.Adapter<VodMenuAdapter.MenuViewHolder>() {

    /**
     * Set only between attach and detach; while it is null, notifies are sent directly.
     */
    private var recyclerView: RecyclerView? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        // Drops pending deferred notifies so none of them runs after the adapter is detached.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Posts notifyItemChanged to the main looper while the RecyclerView
     * is computing layout or animating; otherwise notifies directly.
     */
    private fun safeNotifyItemChanged(position: Int) {
        val rv = recyclerView
        if (rv != null && (rv.isComputingLayout || rv.isAnimating)) {
            // RecyclerView throws an IllegalStateException if notified during layout, so the call
            // is posted to run after the current pass.
            handler.post { notifyItemChanged(position) }
        } else {
            notifyItemChanged(position)
        }
    }

    /**
     * Setting the same value notifies that one tab twice. The value should be below getItemCount()
     * so that it names a real tab.
     */
    var selectedPosition = 0
        set(value) {
            val old = field
            field = value
            safeNotifyItemChanged(old)
            safeNotifyItemChanged(field)
        }

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvMenu: TextView = itemView.findViewById(R.id.tv_menu_item)

        init {
            tvMenu.background = AppThemeColors.getVodSelectorBackground()
            tvMenu.setTextColor(AppThemeColors.getVodMenuTextColors())
        }

        fun bind(item: String, position: Int) {
            tvMenu.text = item
            tvMenu.isSelected = position == selectedPosition

            tvMenu.setOnClickListener {
                selectedPosition = position
                onItemClicked(position)
            }

            // Only ACTION_DOWN triggers the click, so a single key press fires once.
            tvMenu.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    tvMenu.performClick()
                    true
                } else false
            }

            // Focus only reports the position; the highlight follows selectedPosition, not focus,
            // until the tab is clicked.
            tvMenu.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onItemFocused(position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_menu_tab, parent, false)
        return MenuViewHolder(view)
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int = items.size
}
