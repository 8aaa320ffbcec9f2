package com.melvidex.bilinovel.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.material.slider.RangeSlider

/** A slider with two thumbs that picks a range, e.g. a rating from 3.5 to 10. */
class DualRangeSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val slider = RangeSlider(context).apply {
        valueFrom = 0f
        valueTo = 1f
        values = listOf(0f, 1f)
    }
    private var onRangeChanged: ((Float, Float) -> Unit)? = null

    val selectedMin: Float
        get() = slider.values.first()

    val selectedMax: Float
        get() = slider.values.last()

    init {
        addView(slider, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        slider.addOnChangeListener { _, _, _ -> onRangeChanged?.invoke(selectedMin, selectedMax) }
    }

    /** Values are kept inside the new range. */
    fun setRange(min: Float, max: Float, step: Float) {
        val low = selectedMin.coerceIn(min, max)
        val high = selectedMax.coerceIn(min, max)
        slider.stepSize = 0f
        slider.valueFrom = min
        slider.valueTo = max
        slider.values = listOf(snap(low, min, step), snap(high, min, step))
        slider.stepSize = step
    }

    fun setValues(min: Float, max: Float) {
        val from = slider.valueFrom
        val to = slider.valueTo
        slider.values = listOf(
            snap(minOf(min, max).coerceIn(from, to), from, slider.stepSize),
            snap(maxOf(min, max).coerceIn(from, to), from, slider.stepSize),
        )
    }

    /** Called with (min, max) whenever a thumb moves or values are set. */
    fun setOnRangeChanged(listener: ((Float, Float) -> Unit)?) {
        onRangeChanged = listener
    }

    private fun snap(value: Float, from: Float, step: Float): Float =
        (if (step <= 0f) value else from + Math.round((value - from) / step) * step)
            .coerceIn(slider.valueFrom, slider.valueTo)
}
