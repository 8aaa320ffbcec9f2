/*
 * Manages a frost layer behind a drawer for one window's content view. show sets full strength and
 * waits until the view is laid out before attaching. attach shares one FrostLayer per source view
 * through a view tag. setStrength forwards a clamped strength, and clear cancels any pending
 * attach and detaches this instance.
 */
package com.melvidex.bilinovel.utlis

import android.view.View
import android.view.Window
import androidx.core.view.OneShotPreDrawListener
import com.melvidex.bilinovel.R

class DrawerFrost(private val host: Window, private val source: View) {
    private var layer: FrostLayer? = null
    private var pending: OneShotPreDrawListener? = null
    private var strength = 1f

    internal fun attach() {
        // A zero-sized view is skipped, and nothing retries unless show or attach runs again.
        if (source.width == 0 || source.height == 0) return
        val frost = source.getTag(R.id.drawer_frost_layer) as? FrostLayer
            ?: FrostLayer(host, source).also {
                source.setTag(R.id.drawer_frost_layer, it)
            }
        layer = frost
        frost.update(this, strength)
    }

    fun clear() {
        pending?.removeListener()
        pending = null
        layer?.remove(this)
        layer = null
    }

    fun setStrength(value: Float) {
        strength = value.coerceIn(0f, 1f)
        layer?.update(this, strength)
    }

    fun show() {
        strength = 1f
        if (source.isAttachedToWindow && source.isLaidOut)
            attach()
        else if (pending == null)
            // At most one pre-draw listener is pending at a time, and it clears itself before
            // attaching.
            pending = OneShotPreDrawListener.add(source) {
                pending = null
                attach()
            }
    }

    companion object {
        fun forWindow(window: Window): DrawerFrost {
            val source = window.findViewById<View>(R.id.readerContentRoot)
                ?: window.findViewById<View>(android.R.id.content)
                ?: window.decorView
            return DrawerFrost(window, source)
        }
    }
}
