/*
 * Subclasses the AppCompat AlertDialog.Builder so that the title, message, button labels and list
 * items all pass through translated before they reach the base builder. Each resource-id overload
 * resolves its text with the builder's context and then calls the CharSequence overload, so
 * conversion happens in one place. Every setter returns this as the subclass type, which keeps
 * chained calls on these overrides.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes

import androidx.appcompat.app.AlertDialog

class LanguageAlertDialogBuilder(context: Context) :
	AlertDialog.Builder(context) {

	override fun setItems(
		items: Array<out CharSequence?>?,
		listener: DialogInterface.OnClickListener?
	): LanguageAlertDialogBuilder {
		// Order is preserved, so listener indices still match the caller's array. A null entry, or
		// one that translated maps to null, becomes an empty string, and a null array stays null.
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
	): LanguageAlertDialogBuilder {
		val convertedItems = items
			?.map { translated(it) ?: "" }
			?.toTypedArray()
		// checkedItem is passed through unchanged, since conversion keeps the positions of the
		// items.
		super.setSingleChoiceItems(convertedItems, checkedItem, listener)
		return this
	}
	override fun setMessage(text: CharSequence?): LanguageAlertDialogBuilder {
		super.setMessage(translated(text))
		return this
	}

	override fun setMessage(@StringRes resId: Int): LanguageAlertDialogBuilder {
		// getText can return styled Spanned text for a formatted resource, and translated then
		// leaves it unconverted.
		return setMessage(context.getText(resId))
	}

	override fun setNegativeButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguageAlertDialogBuilder {
		super.setNegativeButton(translated(text), listener)
		return this
	}

	override fun setNegativeButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguageAlertDialogBuilder {
		return setNegativeButton(context.getText(resId), listener)
	}

	override fun setNeutralButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguageAlertDialogBuilder {
		super.setNeutralButton(translated(text), listener)
		return this
	}

	override fun setNeutralButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguageAlertDialogBuilder {
		return setNeutralButton(context.getText(resId), listener)
	}

	override fun setPositiveButton(
		text: CharSequence?,
		listener: DialogInterface.OnClickListener?
	): LanguageAlertDialogBuilder {
		super.setPositiveButton(translated(text), listener)
		return this
	}

	override fun setPositiveButton(
		@StringRes resId: Int,
		listener: DialogInterface.OnClickListener?
	): LanguageAlertDialogBuilder {
		return setPositiveButton(context.getText(resId), listener)
	}

	override fun setTitle(text: CharSequence?): LanguageAlertDialogBuilder {
		super.setTitle(translated(text))
		return this
	}

	override fun setTitle(@StringRes resId: Int): LanguageAlertDialogBuilder {
		return setTitle(context.getText(resId))
	}
}
