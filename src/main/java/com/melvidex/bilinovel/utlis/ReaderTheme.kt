package com.melvidex.bilinovel.utlis

/**
 * 阅读主题数据类，包含阅读页面的视觉设置。
 * 用于内置主题和自定义主题的统一数据表示。
 *
 * @property id 主题唯一标识
 * @property name 主题显示名称
 * @property isBuiltIn 是否为内置主题
 * @property fontSize 字体大小（SP）
 * @property lineSpacingDp 行间距（DP）
 * @property paragraphSpacingDp 段落间距（DP）
 * @property textColor 文字颜色
 * @property backgroundType 背景类型
 * @property backgroundColor 背景颜色
 * @property backgroundImagePath 背景图片路径
 * @property imageMaskAlpha 图片遮罩透明度
 */
data class ReaderTheme(
    val id: String,
    val name: String,
    val isBuiltIn: Boolean,
    val fontSize: Float,
    val lineSpacingDp: Int,
    val paragraphSpacingDp: Int,
    val textColor: Int,
    val backgroundType: BackgroundType,
    val backgroundColor: String,
    val backgroundImagePath: String? = null,
    val imageMaskAlpha: Int = 0,
)
