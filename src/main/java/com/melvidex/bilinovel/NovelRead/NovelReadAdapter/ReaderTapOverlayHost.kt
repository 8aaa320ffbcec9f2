package com.melvidex.bilinovel.NovelRead.NovelReadAdapter

/**
 * 由宿主 Context 实现；返回 true 表示本次点击已被浮层消费，
 * 插图不再弹出预览。
 */
interface ReaderTapOverlayHost {
    /**
     * Called before an illustration opens its preview; returning true cancels the preview.
     */
    fun consumeReaderTapForOverlay(): Boolean
}
