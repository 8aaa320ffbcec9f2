/*
 * Fills a container with one coloured, rounded, single-line TextView per tag. The tags are
 * trimmed, blanks are dropped and the list is capped at maxTags before any view is made. Layout
 * params are chosen to match the container's type so that the margins apply, and a click handler
 * is attached only when onTagClick is given.
 */
package com.melvidex.bilinovel.utlis

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout

/**
 * 把标签列表渲染成标签视图的辅助。
 */
object TagViewBinder {

    fun bindBookTags(
        container: ViewGroup,
        tags: List<String>,
        maxTags: Int = DEFAULT_MAX_TAGS,
        onTagClick: ((String) -> Unit)? = null,
        tagBackgroundColor: Int = Color.parseColor(DEFAULT_TAG_BACKGROUND_COLOR),
        marginEndPx: Int = DEFAULT_MARGIN_END_PX,
        marginBottomPx: Int = DEFAULT_MARGIN_BOTTOM_PX,
    ) {
        // Old views are removed first, so binding the same container again replaces the tags
        // instead of adding more, and an empty list leaves the container empty.
        container.removeAllViews()

        // Filtering happens before take, so blank entries do not use up slots. For example, [" a
        // ", "", "b"] becomes ["a", "b"].
        val safeTags = tags
            .map { it.trim() }
            .filter { it.isNotBlank() }

        if (safeTags.isEmpty()) return

        val context = container.context
        val displayTags = safeTags.take(maxTags)

        displayTags.forEach { tag ->
            val displayTag = ChineseConverter.convert(tag)
            val tagView = TextView(context).apply {
                text = displayTag
                // The textSize property is in sp, while the padding, margin and corner values here
                // are raw pixels and do not scale with density.
                textSize = DEFAULT_TEXT_SIZE_SP
                setTextColor(Color.WHITE)

                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = DEFAULT_CORNER_RADIUS_PX
                    setColor(tagBackgroundColor)
                }

                setPadding(
                    DEFAULT_PADDING_HORIZONTAL_PX,
                    DEFAULT_PADDING_VERTICAL_PX,
                    DEFAULT_PADDING_HORIZONTAL_PX,
                    DEFAULT_PADDING_VERTICAL_PX
                )

                setSingleLine(true)

                // Tags are clickable and focusable only when a callback exists, so display-only
                // tags do not respond to taps.
                isClickable = onTagClick != null
                isFocusable = onTagClick != null

                val params = createTagLayoutParams(container, marginEndPx, marginBottomPx)
                layoutParams = params

                if (onTagClick != null) {
                    setOnClickListener { onTagClick(tag) }
                }
            }

            container.addView(tagView)
        }
    }

    private fun createTagLayoutParams(
        container: ViewGroup,
        marginEndPx: Int,
        marginBottomPx: Int,
    ): ViewGroup.LayoutParams {
        // FlexboxLayout and LinearLayout get their own params types so that their layout logic
        // reads the margins. Any other container gets plain MarginLayoutParams.
        return when (container) {
            is FlexboxLayout -> {
                FlexboxLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, marginEndPx, marginBottomPx)
                }
            }

            is LinearLayout -> {
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, marginEndPx, marginBottomPx)
                }
            }

            else -> ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, marginEndPx, marginBottomPx)
            }
        }
    }

    /**
     * Only the first five usable tags are shown unless the caller passes a different maxTags.
     */
    private const val DEFAULT_MAX_TAGS = 5
    private const val DEFAULT_TAG_BACKGROUND_COLOR = "#FD6529"
    private const val DEFAULT_MARGIN_END_PX = 8
    private const val DEFAULT_MARGIN_BOTTOM_PX = 0
    private const val DEFAULT_PADDING_HORIZONTAL_PX = 12
    private const val DEFAULT_PADDING_VERTICAL_PX = 0
    private const val DEFAULT_TEXT_SIZE_SP = 12f
    private const val DEFAULT_CORNER_RADIUS_PX = 8f
}
