/*
 * Zero-argument callback that opens the current book's detail page.
 */
package com.melvidex.bilinovel

internal class OpenCurrentBookDetailAction(private val receiver: NovelReadActivity): () -> Unit{
    override fun invoke() {
        receiver.openCurrentBookDetail()
    }
}
