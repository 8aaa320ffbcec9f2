/*
 * Extends AppCompatEditText to report a Back key release to onImeBack before the input method
 * handles it. At construction, it also passes its hint once through ChineseConverter.
 */
package com.melvidex.bilinovel.utlis

import androidx.appcompat.widget.AppCompatEditText
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

class BackAwareEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    // default style attribute resource id
    defStyleAttr: Int = 2130903462
) : AppCompatEditText(context, attrs, defStyleAttr) {

    var onImeBack: (() -> Unit)? = null

    init {
        convertCurrentHint()
    }

    /**
     * Only ACTION_UP triggers the callback, so one press calls onImeBack once. The event still
     * goes to super, so default Back handling is unchanged.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            onImeBack?.invoke()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * The hint is left untouched when it is null, or when the converted text equals the original.
     */
    private fun convertCurrentHint() {
        val hintText = hint ?: return
        val convertedHint = ChineseConverter.convert(hintText)
        if (convertedHint.toString() != hintText.toString()) {
            hint = convertedHint
        }
    }
}
