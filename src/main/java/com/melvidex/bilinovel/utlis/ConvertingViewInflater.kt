/*
 * Makes the Material inflater create AutoConvertButton and AutoConvertTextView wherever a layout
 * asks for a button or text view, so those widgets replace the plain ones.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.theme.MaterialComponentsViewInflater

class ConvertingViewInflater : MaterialComponentsViewInflater() {
    override fun createButton(context: Context, attrs: AttributeSet): MaterialButton = AutoConvertButton(context, attrs)
    override fun createTextView(context: Context, attrs: AttributeSet): AppCompatTextView = AutoConvertTextView(context, attrs)
}
