package com.melvidex.bilinovel.utlis

/**
 * 背景类型枚举
 */
enum class BackgroundType {
    /**
     * Stored as "color" or "image". Unknown stored strings read back as COLOR.
     */
    COLOR, // 背景颜色
    IMAGE  // 背景图片
}
