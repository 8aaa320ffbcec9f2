/*
 * Builds the accessibility label for an illustration, using the numbered text when
 * illustrationNumber is positive and the generic text for zero or negative values.
 */
package com.melvidex.bilinovel.NovelRead

import android.content.Context
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.NovelRead.Entity.TextEntity

internal fun TextEntity.illustrationDescription(context: Context): String {
    return if (illustrationNumber > 0) {
        context.getString(
            AppResources.string.reader_illustration_number,
            illustrationNumber
        )
    } else {
        context.getString(AppResources.string.reader_illustration)
    }
}
