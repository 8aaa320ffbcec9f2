/*
 * Turns a list of carousel items into a banner that seems to loop without end in a RecyclerView.
 * getItemCount reports many copies of the list, and getRealPosition maps any adapter position back
 * to a real index by modulo. startPosition is half of LOOP_MULTIPLIER copies in, so a caller that
 * scrolls there first can swipe both ways. For 3 items that is 1500, which maps to index 0.
 * updateData swaps the list and rebinds every view.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvidex.bilinovel.MainFragmentPager.Entity.CarouselItem
import com.melvidex.bilinovel.NovelInfoActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.loadWithReferer

class BannerAdapter(
    private var items: List<CarouselItem>
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    companion object {
        /**
         * Only lists of two or more items are multiplied; 3 items give 3000 adapter positions.
         */
        private const val LOOP_MULTIPLIER = 1000
    }

    // 创建 ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    // 绑定数据
    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // Position 1501 with 3 items resolves to index 1.
        val item = items[getRealPosition(position)]
        holder.image.loadWithReferer(item.coverImg)
        holder.desc.text = item.describe
        // 处理点击事件：跳转到小说详情
        holder.itemView.setOnClickListener {
            val context: Context = holder.itemView.context
            // Passes the bound image view along with the article id, cover URL and group.
            NovelInfoActivity.open(
                context = context,
                articleId = item.articleId,
                coverView = holder.image,
                coverUrl = item.coverImg,
                rGroup = item.rGroup
            )
        }
    }

    // 返回无限循环的总条目数
    override fun getItemCount(): Int {
        // Zero or one item is not repeated, so a single banner cannot be swiped through copies of
        // itself.
        return if (items.size <= 1) items.size else items.size * LOOP_MULTIPLIER
    }

    /**
     * 获取原始有效数据的数量
     */
    val realItemCount: Int get() = items.size

    /**
     * 无限轮播时，将当前 position 转换为 items 中的真实索引
     */
    fun getRealPosition(position: Int): Int {
        // The empty check avoids a modulo by zero.
        return if (items.isEmpty()) 0 else position % items.size
    }

    /**
     * 获取轮播的初始位置
     */
    val startPosition: Int get() = if (items.size <= 1) 0 else items.size * 500

    // 刷新数据
    @SuppressLint("NotifyDataSetChanged")
    fun updateData(newItems: List<CarouselItem>) {
        this.items = newItems
        // Both the size and the looped count can change, so every position is invalidated.
        notifyDataSetChanged()
    }

    // 内部 ViewHolder
    inner class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.bannerImage)
        val desc: TextView = view.findViewById(R.id.bannerDesc)
    }
}
