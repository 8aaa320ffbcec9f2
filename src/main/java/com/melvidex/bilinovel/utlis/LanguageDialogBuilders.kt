package com.melvidex.bilinovel.utlis

import android.text.Spanned

// Styled text is passed through unchanged; plain text goes through the Chinese converter
internal fun translated(text: CharSequence?): CharSequence? {
	// Null stays null, so optional texts can pass through directly.
	return when (text) {
		null -> null
		is Spanned -> text
		else -> ChineseConverter.convert(text)
	}
}
