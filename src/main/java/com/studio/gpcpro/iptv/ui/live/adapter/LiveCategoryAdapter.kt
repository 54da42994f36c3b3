/*
 * Shows live-TV categories and keeps one highlighted as selected. Selection is an index in
 * selectedPosition and changes by a row tap or by selectPosition; both redraw only the old and the
 * new row. A tap also forwards the category to onCategoryClick, but selectPosition does not, so
 * selecting from code fires no callback. submitList keeps selectedPosition, so after a new list
 * the same index stays highlighted.
 */
package com.studio.gpcpro.iptv.ui.live.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.studio.gpcpro.databinding.ItemLiveCategoryBinding
import com.studio.gpcpro.iptv.model.Category
import com.studio.gpcpro.iptv.theme.AppThemeColors

class LiveCategoryAdapter(
    private val onCategoryClick: (Category) -> Unit
) : RecyclerView.Adapter<LiveCategoryAdapter.ViewHolder>() {

    private var categories: List<Category> = emptyList()
    /**
     * -1 means no category is selected.
     */
    private var selectedPosition = -1

    fun submitList(list: List<Category>) {
        categories = list
        notifyDataSetChanged()
    }

    fun selectPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        // The old row is redrawn to drop its highlight; an index outside the list is stored but
        // redraws nothing, so passing -1 clears the selection.
        if (oldPosition >= 0) notifyItemChanged(oldPosition)
        if (position in categories.indices) notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemLiveCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(categories[position], position == selectedPosition)
    }

    override fun getItemCount() = categories.size

    inner class ViewHolder(private val binding: ItemLiveCategoryBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(category: Category, isSelected: Boolean) {
            binding.tvCategoryName.text = category.categoryName
            // Set on every bind so a recycled row loses a highlight it had for another category.
            binding.root.isSelected = isSelected
            binding.root.background = AppThemeColors.getCategoryItemBackground(binding.root.context)
            binding.tvCategoryName.setTextColor(android.graphics.Color.WHITE)
            binding.root.setOnClickListener {
                val oldPosition = selectedPosition
                // adapterPosition is read at click time rather than captured at bind, so the index
                // stays current if rows have moved.
                selectedPosition = adapterPosition
                if (oldPosition >= 0) notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)
                // The callback runs after both redraws have been requested.
                onCategoryClick(category)
            }
        }
    }
}
