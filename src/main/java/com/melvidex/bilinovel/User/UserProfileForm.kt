/*
 * Carries the profile fields that the validator trims and then checks.
 */
package com.melvidex.bilinovel.User

data class UserProfileForm(
    val name: String,
    val sex: Int,
    val qq: String,
    val url: String,
    val sign: String,
    val intro: String
)
