/*
 * Calls action with the full text after each edit, turning a null Editable into an empty string,
 * and ignores the other two callbacks.
 */
package com.melvidex.bilinovel

import android.text.Editable
import android.text.TextWatcher

class NovelReadTextWatcher(
    private val action: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        action(s?.toString().orEmpty())
    }
}
