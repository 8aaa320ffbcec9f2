/*
 * Holds an inline tag's name together with its opening tag string.
 */
package com.melvidex.bilinovel.utlis

internal data class ReaderInlineTag(
    val name: String,
    val openingTag: String,
)
