/*
 * Shows the picked image URIs as thumbnails in a RecyclerView, followed by an optional add tile.
 * submitUris replaces the whole list and rebinds every row. Clicks go out through onAddClick and
 * onRemoveClick, so the caller owns adding and removing and must call submitUris again for the
 * change to show. The row type is decided purely by position: indices below the URI count are
 * images, and the one after is the add tile.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R

class CircleComposerImageAdapter(
    private val onAddClick: () -> Unit,
    private val onRemoveClick: (Int) -> Unit,
    private val showAddTile: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is the adapter's only state. currentUris hands out a copy, so callers cannot change it
     * behind the adapter's back.
     */
    private val uris = mutableListOf<Uri>()

    inner class AddHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            itemView.setOnClickListener { onAddClick.invoke() }
        }
    }

    inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        private val removeButton: TextView = itemView.findViewById(R.id.btnRemove)

        fun bind(uri: Uri, position: Int) {
            thumbnail.setImageURI(uri)
            // The index is fixed at bind time. It stays correct because every list change goes
            // through submitUris, which rebinds all rows.
            removeButton.setOnClickListener { onRemoveClick.invoke(position) }
        }
    }

    fun currentUris(): List<Uri> = uris.toList()

    // The add tile is shown only while more images can still be added.
    override fun getItemCount(): Int {
        // With 3 images the count is 4 (add tile last); with MAX_IMAGES (9) it is 9.
        val limit = if (showAddTile && uris.size < MAX_IMAGES) 1 else 0
        return uris.size + limit
    }

    override fun getItemViewType(position: Int): Int {
        // With 2 URIs, positions 0 and 1 are images and position 2 is the add tile.
        return if (position < uris.size) TYPE_IMAGE else TYPE_ADD
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ImageHolder -> holder.bind(uris[position], position)
            is AddHolder -> holder.bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_IMAGE) {
            return ImageHolder(inflater.inflate(R.layout.item_circle_composer_image, parent, false))
        }
        return AddHolder(inflater.inflate(R.layout.item_circle_composer_image_add, parent, false))
    }

    /**
     * The list is not capped here. With more than MAX_IMAGES URIs, every one is shown and the add
     * tile is hidden.
     */
    fun submitUris(list: List<Uri>) {
        uris.clear()
        uris.addAll(list)
        notifyDataSetChanged()
    }

    companion object {
        const val MAX_IMAGES = 9
        private const val TYPE_ADD = 1
        private const val TYPE_IMAGE = 0
    }
}
