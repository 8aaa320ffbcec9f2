/*
 * Holds the shared text converter, translated, along with Material and framework dialog builders
 * that mirror the AppCompat builder setter for setter. Each setter converts its text, hands it to
 * the base builder and returns this, and each resource-id overload goes through context.getText
 * and the CharSequence overload. Because of this the three builders convert dialog text the same
 * way, whichever dialog API the caller uses.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.DialogInterface
import android.text.Spanned
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// Styled text is passed through unchanged; plain text goes through the Chinese converter
internal fun translated(text: CharSequence?): CharSequence? {
	// A null input stays null, and a String or any other non-Spanned sequence is passed to
	// ChineseConverter.convert, whose result is returned as is.
	return when (text) {
		null -> null
		is Spanned -> text
		else -> ChineseConverter.convert(text)
	}
}

/**
 * Material counterpart of [LanguageAlertDialogBuilder]: every text setter runs its text through
 * translated, and each returns this so chained calls keep these overrides.
 */
class LanguageMaterialDialogBuilder(context: Context) :
	MaterialAlertDialogBuilder(context) {

	override fun setItems(
		items: Array<out CharSequence?>?,
		listener: DialogInterface.OnClickListener?
	): LanguageMaterialDialogBuilder {
		// A null array stays null. A null item, or an item that converts to null, becomes "" so
		// the array keeps its length and the click indices stay valid.
		val convertedItems = items
			?.map { translated(it) ?: "" }
			?.toTypedArray()
		super.setItems(convertedItems, listener)
		return this
	}

	override fun setSingleChoiceItems(
		items: Array<out CharSequence?>?,
		checkedItem: Int,
		listener: DialogInterface.OnClickListener?
	): LanguageMaterialDialogBuilder {
		val convertedItems = items
			?.map { translated(it) ?: "" }
			?.toTypedArray()
		super.setSingleChoiceItems(convertedItems, checkedItem, listener)
		return this
	}
	override fun setMessage(text: CharSequence?): LanguageMaterialDialogBuilder {
		// Returning this after the super call keeps the concrete type, so a chained call after
		// setMessage still reaches these overrides.
		super.setMessage(translated(text))
		return this
	}

	override fun setMessage(@StringRes resId: Int): LanguageMaterialDialogBuilder {
		// Resolving the id here sends resource text through the same conversion as literal text.
		return setMessage(context.getText(resId))
	}

	override fun setNegativeButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguageMaterialDialogBuilder {
		// The listener is passed on untouched, and only the label is converted.
		super.setNegativeButton(translated(text), listener)
		return this
	}

	override fun setNegativeButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguageMaterialDialogBuilder {
		return setNegativeButton(context.getText(resId), listener)
	}

	override fun setNeutralButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguageMaterialDialogBuilder {
		super.setNeutralButton(translated(text), listener)
		return this
	}

	override fun setNeutralButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguageMaterialDialogBuilder {
		return setNeutralButton(context.getText(resId), listener)
	}

	override fun setPositiveButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguageMaterialDialogBuilder {
		super.setPositiveButton(translated(text), listener)
		return this
	}

	override fun setPositiveButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguageMaterialDialogBuilder {
		return setPositiveButton(context.getText(resId), listener)
	}

	override fun setTitle(text: CharSequence?): LanguageMaterialDialogBuilder {
		// Spanned titles keep their styling because translated returns them as they are.
		super.setTitle(translated(text))
		return this
	}

	override fun setTitle(@StringRes resId: Int): LanguageMaterialDialogBuilder {
		return setTitle(context.getText(resId))
	}
}

/**
 * Framework AlertDialog counterpart of [LanguageAlertDialogBuilder], with the same converting
 * setters.
 */
class LanguagePlatformDialogBuilder(context: Context) :
	android.app.AlertDialog.Builder(context) {

	/**
	 * Converts the items the same way as the other two builders, with nulls becoming "" and the
	 * order kept.
	 */
	override fun setItems(
		items: Array<out CharSequence?>?,
		listener: DialogInterface.OnClickListener?
	): LanguagePlatformDialogBuilder {
		val convertedItems = items
			?.map { translated(it) ?: "" }
			?.toTypedArray()
		super.setItems(convertedItems, listener)
		return this
	}

	override fun setSingleChoiceItems(
		items: Array<out CharSequence?>?,
		checkedItem: Int,
		listener: DialogInterface.OnClickListener?
	): LanguagePlatformDialogBuilder {
		val convertedItems = items
			?.map { translated(it) ?: "" }
			?.toTypedArray()
		// The checked position refers to the converted array, which has the same order as the
		// input.
		super.setSingleChoiceItems(convertedItems, checkedItem, listener)
		return this
	}
	override fun setMessage(text: CharSequence?): LanguagePlatformDialogBuilder {
		super.setMessage(translated(text))
		return this
	}

	override fun setMessage(@StringRes resId: Int): LanguagePlatformDialogBuilder {
		// Like the other builders, this relies on the builder's context, which the framework
		// builder exposes as its themed context.
		return setMessage(context.getText(resId))
	}

	override fun setNegativeButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguagePlatformDialogBuilder {
		super.setNegativeButton(translated(text), listener)
		return this
	}

	override fun setNegativeButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguagePlatformDialogBuilder {
		return setNegativeButton(context.getText(resId), listener)
	}

	override fun setNeutralButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguagePlatformDialogBuilder {
		super.setNeutralButton(translated(text), listener)
		return this
	}

	override fun setNeutralButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguagePlatformDialogBuilder {
		return setNeutralButton(context.getText(resId), listener)
	}

	override fun setPositiveButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguagePlatformDialogBuilder {
		// A null label stays null through translated, which leaves the framework's handling of a
		// missing button unchanged.
		super.setPositiveButton(translated(text), listener)
		return this
	}

	override fun setPositiveButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguagePlatformDialogBuilder {
		return setPositiveButton(context.getText(resId), listener)
	}

	override fun setTitle(text: CharSequence?): LanguagePlatformDialogBuilder {
		super.setTitle(translated(text))
		return this
	}

	override fun setTitle(@StringRes resId: Int): LanguagePlatformDialogBuilder {
		// The text is resolved through context.getText, so styled resources reach setTitle as
		// Spanned and skip conversion.
		return setTitle(context.getText(resId))
	}
}
