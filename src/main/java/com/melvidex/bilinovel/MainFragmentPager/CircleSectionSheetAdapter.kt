/*
 * Lists section labels in a RecyclerView, colors the row at selectedIndex with the accent color
 * and every other row with the ink color, and reports taps by position through onSectionClick. The
 * labels and selection are fixed at construction, so showing a new selection needs a new adapter.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R

class CircleSectionSheetAdapter(
    private val sections: List<String>,
    private val selectedIndex: Int,
    private val onSectionClick: (Int) -> Unit
) : RecyclerView.Adapter<CircleSectionSheetAdapter.SectionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_circle_section_dropdown, parent, false)
        return SectionViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        holder.bind(sections[position], position)
    }

    override fun getItemCount(): Int = sections.size

    inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The inflated row's root must itself be a TextView, or this cast throws.
         */
        private val nameText = itemView as TextView

        fun bind(label: String, position: Int) {
            nameText.text = label
            nameText.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (position == selectedIndex) R.color.circle_accent else R.color.circle_ink
                )
            )
            // Set on every bind so a recycled row reports its current position.
            itemView.setOnClickListener {
                onSectionClick.invoke(position)
            }
        }
    }
}
