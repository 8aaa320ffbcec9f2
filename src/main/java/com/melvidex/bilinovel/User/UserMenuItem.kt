package com.melvidex.bilinovel.User

/**
 * One row of the Me tab menu. pageType names the UserMenuPageActivity page (or the login-gated
 * entry) and is null for entries that open their own screen.
 */
data class UserMenuItem(
    val iconRes: Int,
    val title: String,
    val subtitle: String,
    val pageType: String? = null
)
