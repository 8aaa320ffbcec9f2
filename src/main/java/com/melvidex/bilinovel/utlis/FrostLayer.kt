/*
 * Blurs whatever lies behind source while at least one DrawerFrost owner is active, at the
 * strongest owner's strength. On hardware-accelerated API 31+ it sets a RenderEffect blur on
 * source whose radius scales with strength. Otherwise, when the first owner arrives, it samples a
 * frosted bitmap of source's window area once and adds it as an overlay whose alpha follows
 * strength. Removing the last owner drops that overlay.
 */
package com.melvidex.bilinovel.utlis

import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.View
import com.melvidex.bilinovel.R
import kotlin.math.roundToInt

class FrostLayer(
    private val host: android.view.Window,
    private val source: View,
) {
    // 每个 DrawerFrost 所有者对应的毛玻璃强度；为空表示无所有者。
    private val owners = LinkedHashMap<DrawerFrost, Float>()
    // 配置的最大模糊半径。
    private val radius = source.resources.getDimension(R.dimen.drawer_frost_radius)
//    是否可以走 RenderEffect 实时模糊。
    private val live = Build.VERSION.SDK_INT >= 31 && source.isHardwareAccelerated
    private var liveRadius = 0 // API 31+ 实时模糊：上次下发的半径，避免重复设置。
    private var image: BitmapDrawable? = null // scrim overlay (non-live path)


    val strength: Float get() = owners.values.maxOrNull() ?: 0f // 当前强度 = 所有所有者的最大 strength
    fun update(owner: DrawerFrost, strength: Float) {
        val wasIdle = owners.isEmpty()
        // put returns the previous strength, so resending an owner's current value does nothing; a
        // new owner gets null back and always continues.
        if (owners.put(owner, strength) == strength) return
        if (wasIdle && !live) {
            val loc = IntArray(2).also { source.getLocationInWindow(it) } // 只在从 idle→active 时采样一次（owners 已含新 owner）
            val w = source.width
            val h = source.height
            sampleFrosted(host, Rect(loc[0], loc[1], loc[0] + w, loc[1] + h), radius) { bmp ->
                if (bmp != null && owners.isNotEmpty() && source.isAttachedToWindow && source.width == w && source.height == h) {
                    image = BitmapDrawable(source.resources, bmp).also {
                        it.isFilterBitmap = true
                        it.setBounds(0, 0, w, h)
                        source.overlay.add(it)
                    }
                    applyStrength()
                }
            }
        }
        applyStrength()
    }

    fun remove(owner: DrawerFrost) {
        owners.remove(owner)
        applyStrength()
        if (owners.isEmpty()) {
            image?.let { source.overlay.remove(it) } // 移除 overlay
            image = null
            source.setTag(R.id.drawer_frost_layer, null)
        }
    }

    private fun applyStrength() {
        val s = strength // 所有所有者中的最大强度
        // For example, strength 0.5 gives alpha 128 and, with a 20px radius, a 10px blur; a target
        // of 0 removes the RenderEffect.
        image?.alpha = (s * 255).roundToInt() // 更新 scrim alpha（image 已添加到 overlay）
        val target = (s * radius).roundToInt() // 更新 RenderEffect 半径 setRenderEffect (RenderEffect.createBlurEffect)
        if (live && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && target != liveRadius) {
            liveRadius = target
            source.setRenderEffect(if (target == 0) null else RenderEffect.createBlurEffect(target.toFloat(), target.toFloat(), Shader.TileMode.CLAMP))
        }
    }
}
