/*
 * Shows a post's images in a RecyclerView whose URL list is replaced as a whole by submitList.
 * Each row loads its own URL. A tap opens a paging preview over every URL, starting at that row. A
 * long press opens an action sheet for that single URL.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.NovelRead.ImageActionBottomSheetDialog
import com.melvidex.bilinovel.NovelRead.ImagePreviewDialog
import com.melvidex.bilinovel.utlis.loadWithReferer

/**
 * 帖子图片适配器
 * 负责加载和显示帖子中的所有图片,支持点击查看大图
 */
class CirclePostImageAdapter : RecyclerView.Adapter<CirclePostImageAdapter.ImageViewHolder>() {

    // 图片URL列表
    private val urls = mutableListOf<String>()

    /**
     * 创建ViewHolder,加载图片项布局
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_circle_post_image,
            parent,
            false
        )
        return ImageViewHolder(view)
    }

    /**
     * 绑定ViewHolder,调用方法加载图片
     */
    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // toList() hands the holder a copy, so a later submitList that clears urls does not change
        // the list an open preview already holds.
        holder.bind(urls[position], urls.toList(), position)
    }

    override fun getItemCount() = urls.size

    /**
     * 提交图片列表,刷新列表
     */
    fun submitList(list: List<String>) {
        // Clearing first makes this a full replacement rather than an append, and
        // notifyDataSetChanged rebinds every row because no diff is computed.
        urls.clear()
        urls.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * 图片ViewHolder
     */
    class ImageViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.ivImage)

        /**
         * 绑定图片数据,显示并设置点击事件
         */
        fun bind(url: String, allUrls: List<String>, index: Int) {
            image.loadWithReferer(url, null, true, 600)
            // Listeners are set again on every bind so a recycled view points at its current URL
            // and index.
            image.setOnClickListener { showImagePreview(url, allUrls, index, it) }
            image.setOnLongClickListener { showImageActions(url, it) }
        }

        /**
         * 显示图片预览
         */
        private fun showImagePreview(url: String, allUrls: List<String>, index: Int, view: android.view.View) {
            ImagePreviewDialog(
                view.context,
                url,
                null,
                null,
                imageUrls = allUrls,
                initialIndex = index
            ).show()
        }

        /**
         * 图片长按操作
         */
        private fun showImageActions(url: String, view: android.view.View) = true.also {
            // Returning true marks the long press as consumed, so the tap listener does not fire
            // as well.
            ImageActionBottomSheetDialog(view.context, url, null, title = "图片操作").show()
        }
    }
}
