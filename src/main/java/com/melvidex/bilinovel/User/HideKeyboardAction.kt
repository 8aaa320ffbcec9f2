/*
 * Returns hideKeyboard as a function reference bound to this activity, ready to pass as a
 * callback.
 */
package com.melvidex.bilinovel.User

private fun ChatConversationActivity.hideKeyboardAction(): () -> Unit = this::hideKeyboard
