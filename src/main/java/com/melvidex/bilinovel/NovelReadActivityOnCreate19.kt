package com.melvidex.bilinovel

internal class NovelReadActivityOnCreate19(private val receiver: NovelReadActivity): () -> Unit{
    /**
     * Zero-argument callback that opens the current book's detail page.
     */
    override fun invoke() {
        receiver.openCurrentBookDetail()
    }
}
