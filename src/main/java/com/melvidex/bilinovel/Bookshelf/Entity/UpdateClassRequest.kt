/*
 * Pairs a caseid with a classid; both must be given, with no defaults.
 */
package com.melvidex.bilinovel.Bookshelf.Entity

data class UpdateClassRequest(
    val caseid: Int,  // 书架ID
    val classid: Int  // 分类ID
)
