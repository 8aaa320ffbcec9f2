/*
 * Zero-argument callback that opens the review composer for the current book.
 */
package com.melvidex.bilinovel

internal class OpenCurrentBookReviewComposerAction(private val receiver: NovelReadActivity): () -> Unit{
    override fun invoke() {
        receiver.openCurrentBookReviewComposer()
    }
}
