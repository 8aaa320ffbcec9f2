/*
 * Wraps the root id of a comment thread.
 */
package com.melvidex.bilinovel.NovelRead

data class ChapterCommentLocation(val threadRootId:Long)
