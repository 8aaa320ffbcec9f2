/*
 * Fills an ImageView with a blurred cover backdrop in two stages. preview() at once shows a copy
 * of a given drawable whose longer side is scaled to 32px. load() then fetches the cover at the
 * same size cap, and keeps the current image until that load is ready. Once the fetched image is
 * ready, load() sets a view tag, and preview() checks that tag so it never replaces the loaded
 * cover.
 */
package com.melvidex.bilinovel.NovelInfo

import android.graphics.Bitmap
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.loadWithReferer
import kotlin.math.roundToInt

/**
 * 书封模糊背景：先用缩小后拉伸的位图即时铺好，再异步加载封面。
 * Android 12 以下没有 RenderEffect，只保留拉伸位图。
 */
object BookCoverBackdrop {

    private fun applyBlur(view: ImageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The radius is 18dp in pixels, so a density of 3 gives 54px.
            val radius = 18f * view.resources.displayMetrics.density
            view.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP))
        }
    }

    fun load(view: ImageView, url: String) {
        // A blank url leaves the view as it is.
        if (url.isBlank()) return

        applyBlur(view)
        view.loadWithReferer(
            url,
            maxDecodeSizePx = DECODE_SIZE,
            previewDrawable = view.drawable,
            onResourceReady = { view.setTag(R.id.novelBackdrop, true) }
        )
    }

    /**
     * 即时预览：把封面原图按比例缩到长边约 32px 铺成背景；封面已加载完成时跳过。
     */
    fun preview(view: ImageView, drawable: Drawable) {
        if (view.getTag(R.id.novelBackdrop) == true) return

        applyBlur(view)

        val source = (drawable as? BitmapDrawable)?.bitmap
        val preview = if (source != null && !source.isRecycled) {
            // A 300x450 cover gives a scale of 32/450, about 0.071, which yields 21x32.
            val scale = DECODE_SIZE / source.width.coerceAtLeast(source.height).toFloat()
            val width = (source.width * scale).roundToInt().coerceAtLeast(1)
            val height = (source.height * scale).roundToInt().coerceAtLeast(1)
            BitmapDrawable(
                view.resources,
                Bitmap.createScaledBitmap(source, width, height, true)
            ).apply { isFilterBitmap = true }
        } else {
            // For a drawable without a usable bitmap, a mutated copy from its constant state is
            // used, or the drawable itself if it has none.
            drawable.constantState?.newDrawable(view.resources)?.mutate() ?: drawable
        }
        view.setImageDrawable(preview)
    }

    private const val DECODE_SIZE = 32
}
