/*
 * Maps bookcase class IDs to display names: a classid indexes CLASS_NAMES directly, and
 * FILTER_CLASS_NAMES puts "全部" first, so each class sits one index higher there.
 */
package com.melvidex.bilinovel.Bookshelf.Entity

/**
 * 书架分类
 * 提供分类名称和对应的classid映射
 */
object BookcaseClasses {
    /** 所有分类 */
    const val ALL_CLASS_ID = -1
    
    /** 分类ID到名称的映射 */
    val CLASS_NAMES = arrayOf(
        "正在阅读",  // classid=0
        "新书关注",  // classid=1
        "以后再看",  // classid=2
        "已经看完",  // classid=3
        "看不下去",  // classid=4
        "经典作品"   // classid=5
    )
    
    /** 筛选菜单使用的分类名称（包含"全部"） */
    val FILTER_CLASS_NAMES = arrayOf("全部") + CLASS_NAMES
    
    /**
     * 根据classid获取分类名称
     */
    fun getDisplayName(classid: Int): String {
        // -1 gives "全部", 0 to 5 give their own name, and any other ID, such as 9, falls back to
        // the classid 0 name.
        return when (classid) {
            ALL_CLASS_ID -> "全部"
            in CLASS_NAMES.indices -> CLASS_NAMES[classid]
            else -> CLASS_NAMES[0]
        }
    }
}
