/*
 * Ends a comment submission by releasing the submit guard and then deciding whether the callback
 * runs.
 */
package com.melvidex.bilinovel.NovelRead

import kotlin.jvm.internal.Ref

internal fun ChapterCommentPageController.finishSubmitComment(
    requestGeneration: Int,
    callback: (Boolean) -> Unit,
    success: Ref.BooleanRef,
) {
    commentSubmitGuard.end()
    val controllerActive = volumeId != null
    val generationMatches = requestGeneration == generation
    // A stale generation is dropped only while volumeId is set; with volumeId null, the callback
    // always fires.
    if (!controllerActive || generationMatches) {
        callback(success.element)
    }
}
