/*
 * Holds one inline image's attachment id, source URL, HTML and cleanup/load flags.
 */
package com.melvidex.bilinovel.author

class ChapterImageNode(
    val attachId: Int,
    val url: String,
    val html: String,
    var cleanupOnRemove: Boolean,
    var loaded: Boolean = false
)
