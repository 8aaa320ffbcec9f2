/*
 * Splits an ordered list of reader entities into pages whose estimated pixel heights fit an
 * available height. paginate walks the entities once, keeping a current page and its running
 * height. End pages, chapter comment pages and images each get a page of their own, and a chapter
 * title always starts a new page. Plain text is added whole when it fits, otherwise it is cut at a
 * line boundary by splitTextByLines, or by splitTextEntity when the text is taller than a whole
 * page. Heights come from StaticLayout measurements of the formatted reader text plus reader
 * padding, and repaginate flattens existing pages and runs paginate again with a new text size and
 * padding.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import android.view.WindowManager
import com.melvidex.bilinovel.NovelRead.Entity.TextEntity

/**
 * 内容分页器 - 负责将文本实体列表按高度分页
 */
class ContentPaginator(private val context: Context) {

    /**
     * 将文本实体列表分页
     * @param entities 文本实体列表
     * @param textSize 文字大小
     * @param padding 内边距
     * @param availableHeightOverride 直接给定可用高度时使用；不大于0时自动计算
     * @param availableWidthOverride 直接给定可用宽度时使用；不大于0时自动计算
     * @return 分页后的文本页面列表
     */
    fun paginate(
        entities: List<TextEntity>,
        textSize: Float,
        padding: Int,
        availableHeightOverride: Int = 0,
        availableWidthOverride: Int = 0
    ): List<List<TextEntity>> {
        println("【ContentPaginator】开始分页: 实体数=${entities.size}, 字体大小=$textSize, padding=$padding")
        
        // Empty input returns before any screen measurement is made, so no pages are produced.
        if (entities.isEmpty()) {
            println("【ContentPaginator】实体列表为空，返回空列表")
            return emptyList()
        }

        val pages = mutableListOf<List<TextEntity>>()
        var currentPage = mutableListOf<TextEntity>()
        var currentHeight = 0

        // A positive override is used as given; otherwise the height is the screen height minus
        // fixed chrome. maxOf keeps it at least 1, so a negative computed value (for example -20)
        // becomes 1 and every later fit check uses that.
        val originalAvailableHeight = if (availableHeightOverride > 0) availableHeightOverride else getAvailableHeight()
        val availableHeight = maxOf(1, originalAvailableHeight)
        // The width override follows the same rule; without it the width is the screen width minus
        // 30dp, e.g. 1080 - 90 = 990px at density 3.
        val availableWidth = if (availableWidthOverride > 0) availableWidthOverride else context.resources.displayMetrics.widthPixels - dpToPx(30)
        println("【ContentPaginator】可用高度: ${availableHeight}px, 原始高度=${originalAvailableHeight}px")

        /**
         * 将拆分后的文本段依次放入页面，最后一段留在当前页中继续填充
         */
        fun addTextPartsToPages(parts: List<TextEntity>) {
            // Every part except the last closes its own page, because it was cut to fill a page.
            // The last part stays open so that later entities can follow it, and only that last
            // part is measured with bottom padding.
            parts.forEachIndexed { index, part ->
                val partHeight = estimateItemHeight(
                    entity = part,
                    textSize = textSize,
                    padding = padding,
                    availableWidth = availableWidth,
                    includeBottomPadding = index == parts.lastIndex
                )
                // A part that would overflow a non-empty page flushes that page first; an empty
                // page always accepts the part, even when it is taller than the page.
                if (currentPage.isNotEmpty() && currentHeight + partHeight > availableHeight) {
                    pages.add(currentPage)
                    currentPage = mutableListOf()
                    currentHeight = 0
                }
                currentPage.add(part)
                currentHeight += partHeight
                if (index < parts.lastIndex) {
                    pages.add(currentPage)
                    currentPage = mutableListOf()
                    currentHeight = 0
                }
            }
        }

        for ((itemIndex, entity) in entities.withIndex()) {
            val itemHeight = estimateItemHeight(entity, textSize, padding, availableWidth)
            // itemType is used only for the log line. Its check order differs from the dispatch
            // below, so an entity with both a chapter name and an image is labelled a chapter here
            // but handled as an image.
            val itemType = when {
                entity.isReaderEndPage -> "末尾页"
                entity.chapterName.isNotEmpty() -> "章节"
                entity.imageUrl.isNotEmpty() -> "图片"
                entity.isChapterCommentPage -> "章评页"
                else -> "文本"
            }
            println("【ContentPaginator】处理实体 #$itemIndex: 类型=$itemType, 高度=${itemHeight}px, 当前页高度=${currentHeight}px")

            // The branch order decides mixed entities: an end-page flag wins over everything, then
            // the comment-page flag, then an image URL, then a chapter name, and anything else is
            // treated as text.
            when {
                // An end page always sits alone on its page, and its estimated height is never
                // checked against the available height.
                entity.isReaderEndPage -> {
                    println("【ContentPaginator】末尾页处理")
                    if (currentPage.isNotEmpty()) {
                        pages.add(currentPage)
                        currentPage = mutableListOf()
                        currentHeight = 0
                    }
                    currentPage.add(entity)
                    pages.add(currentPage)
                    currentPage = mutableListOf()
                    currentHeight = 0
                }
                entity.isChapterCommentPage -> {
                    println("【ContentPaginator】章评页处理: 章节ID=${entity.chapterid}")
                    if (currentPage.isNotEmpty()) {
                        println("【ContentPaginator】当前页有内容，先保存当前页再添加章评页")
                        pages.add(currentPage)
                        currentPage = mutableListOf()
                        currentHeight = 0
                    }
                    currentPage.add(entity)
                    pages.add(currentPage)
                    currentPage = mutableListOf()
                    currentHeight = 0
                }
                // An image always gets a page of its own whatever its estimated height, which is
                // only logged here.
                entity.imageUrl.isNotEmpty() -> {
                    println("【ContentPaginator】图片处理: 图片高度=${itemHeight}px")
                    if (currentPage.isNotEmpty()) {
                        println("【ContentPaginator】当前页有内容，先保存当前页")
                        pages.add(currentPage)
                        currentPage = mutableListOf()
                        currentHeight = 0
                    }
                    println("【ContentPaginator】图片独占新的一页")
                    currentPage.add(entity)
                    pages.add(currentPage)
                    currentPage = mutableListOf()
                    currentHeight = 0
                    println("【ContentPaginator】图片页结束，后续内容将从新页开始")
                }
                // A chapter title starts a fresh page, but following entities may share that page.
                // Its height is counted but not compared with availableHeight.
                entity.chapterName.isNotEmpty() -> {
                    println("【ContentPaginator】章节标题处理: 章节名=${entity.chapterName}")
                    if (currentPage.isNotEmpty()) {
                        println("【ContentPaginator】当前页有内容，先保存当前页，章节从新页开始")
                        pages.add(currentPage)
                        currentPage = mutableListOf()
                        currentHeight = 0
                    }
                    currentPage.add(entity)
                    currentHeight += itemHeight
                    println("【ContentPaginator】章节标题添加到新页: 当前页高度=${currentHeight}px / ${availableHeight}px")
                }
                else -> {
                    val remainingHeight = availableHeight - currentHeight
                    // The whole paragraph, bottom padding included, fits in the space left on the
                    // page.
                    if (remainingHeight >= itemHeight) {
                        currentPage.add(entity)
                        currentHeight += itemHeight
                        println("【ContentPaginator】段落完整添加: 当前页高度=${currentHeight}px / ${availableHeight}px")
                    } else if (currentPage.isEmpty()) {
                        // The paragraph is taller than an empty page. splitTextEntity returns an
                        // empty list only for empty text, and in that case the entity is placed as
                        // it is.
                        val splitEntities = splitTextEntity(entity, textSize, padding, availableHeight, availableWidth)
                        if (splitEntities.isEmpty()) {
                            currentPage.add(entity)
                            currentHeight += itemHeight
                        } else {
                            println("【ContentPaginator】空页段落超长，拆分为${splitEntities.size}段")
                            addTextPartsToPages(splitEntities)
                        }
                    } else {
                        println("【ContentPaginator】段落需要截断: 段落高度=${itemHeight}px, 剩余高度=${remainingHeight}px")
                        // The page already has content, so the paragraph is cut to fill exactly
                        // remainingHeight.
                        val (firstPart, secondPart) = splitTextByLines(
                            entity,
                            textSize,
                            padding,
                            remainingHeight,
                            availableWidth
                        )

                        if (firstPart != null) {
                            currentPage.add(firstPart)
                            // The first part ends at a page break, so it is measured without
                            // bottom padding.
                            val firstHeight = estimateItemHeight(firstPart, textSize, padding, availableWidth, includeBottomPadding = false)
                            currentHeight += firstHeight
                            println("【ContentPaginator】第一部分添加到当前页: 高度=${firstHeight}px")
                        }

                        // The page is closed even when firstPart is null, which moves the whole
                        // paragraph to the next page.
                        if (currentPage.isNotEmpty()) {
                            pages.add(currentPage)
                            currentPage = mutableListOf()
                            currentHeight = 0
                        }

                        if (secondPart != null) {
                            val secondHeight = estimateItemHeight(secondPart, textSize, padding, availableWidth)
                            // The remainder can still be taller than a whole page; it is then cut
                            // into page-sized parts, the last of which stays open on the current
                            // page.
                            if (secondHeight > availableHeight) {
                                val splitEntities = splitTextEntity(secondPart, textSize, padding, availableHeight, availableWidth)
                                println("【ContentPaginator】剩余部分仍过长，继续拆分为${splitEntities.size}段")
                                addTextPartsToPages(splitEntities)
                            } else {
                                currentPage.add(secondPart)
                                currentHeight += secondHeight
                                println("【ContentPaginator】第二部分添加到新页: 高度=${secondHeight}px")
                            }
                        }
                    }
                }
            }
        }

        // Flushes the last open page, which can hold a chapter title, whole paragraphs or the
        // final split part.
        if (currentPage.isNotEmpty()) {
            pages.add(currentPage)
        }
        
        println("【ContentPaginator】分页完成，总页数: ${pages.size}")
        pages.forEachIndexed { index, page -> 
            println("【ContentPaginator】第${index + 1}页包含${page.size}个实体") 
        }
        return pages
    }

    /**
     * The result is truncated, e.g. 15dp at density 2.625 gives 39.375, which becomes 39px.
     */
    private fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Subtracts 40+30+15+30 = 115dp from the screen height, each term truncated on its own. For
     * example, 2400px at density 3 gives 2400 - 345 = 2055px.
     */
    private fun getAvailableHeight(): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        // 扣除界面中固定占用的区域
        val availableHeight = screenHeight - dpToPx(40) - dpToPx(30) - dpToPx(15) - dpToPx(30)
        println("【ContentPaginator】计算可用高度: 屏幕高度=${screenHeight}px, 可用高度=${availableHeight}px")
        return availableHeight
    }

    /**
     * 估算文本实体高度
     */
    private fun estimateItemHeight(
        entity: TextEntity,
        textSize: Float,
        padding: Int,
        availableWidth: Int,
        includeBottomPadding: Boolean = true
    ): Int {
        // End and comment pages use a fixed 60dp. A chapter title is laid out at 24sp in fake bold
        // with no extra line spacing, on a width reduced by 10dp, and 10dp is added below it.
        return when {
            entity.isReaderEndPage -> dpToPx(60)
            entity.chapterName.isNotEmpty() -> {
                val paint = textPaint(24f)
                paint.isFakeBoldText = true
                val topPad = dpToPx(10)
                val bottomPad = dpToPx(10)
                val layout = textLayout(entity.chapterName, paint, availableWidth - topPad, 0f)
                layout.height + bottomPad
            }
            entity.isChapterCommentPage -> dpToPx(60)
            entity.imageUrl.isNotEmpty() -> {
                // An image is as tall as the screen width minus 30dp divided by its aspect ratio,
                // e.g. (1080 - 90) / 0.75 = 1320px at density 3, plus 24dp (72px) for 1392px. A
                // ratio of zero or less falls back to 200dp.
                val imageHeight = if (entity.aspectRatio > 0.0) {
                    val imageAvailableWidth = context.resources.displayMetrics.widthPixels - (dpToPx(15) * 2)
                    (imageAvailableWidth / entity.aspectRatio).toInt()
                } else {
                    dpToPx(200)
                }
                imageHeight + dpToPx(24)
            }
            else -> {
                // Text is measured on the same prepared display text that splitTextByLines cuts,
                // so whole and split heights agree.
                val displayText = readerDisplayText(
                    rawText = entity.text,
                    isContinuation = entity.isContinuation,
                    isCenterAligned = entity.isCenterAligned
                )
                val textHeight = measureTextHeight(displayText, textSize, availableWidth)
                val topPad = textTopPadding(padding)
                // Parts that end at a page break are measured without bottom padding.
                val bottomPad = if (includeBottomPadding) textBottomPadding(padding) else 0
                val estimatedHeight = topPad + bottomPad + textHeight
                println("【ContentPaginator】文本测量: 字符数=${entity.text.length}, textHeight=$textHeight, topPadding=$topPad, bottomPadding=$bottomPad, 总高度=$estimatedHeight")
                estimatedHeight
            }
        }
    }

    /**
     * 拆分文本实体（用于多段文本）
     */
    private fun splitTextEntity(
        entity: TextEntity,
        textSize: Float,
        padding: Int,
        availableHeight: Int,
        availableWidth: Int
    ): List<TextEntity> {
        // Repeatedly cuts off a first part that fits a full page and continues with the remainder.
        // Once the remainder fits, splitTextByLines returns it as the first part with no second
        // part, and the loop ends.
        val result = mutableListOf<TextEntity>()
        var currentEntity = entity
        
        while (currentEntity.text.isNotEmpty()) {
            val (first, second) = splitTextByLines(currentEntity, textSize, padding, availableHeight, availableWidth)
            if (first == null) {
                // When not even one line fits, the result is the unsplit entity, but only if
                // nothing has been cut yet.
                if (result.isEmpty()) {
                    result.add(currentEntity)
                }
                break
            }
            
            result.add(first)
            
            // Continues only when the remainder changed, which stops the loop if a cut makes no
            // progress.
            if (second != null && second.text != currentEntity.text) {
                currentEntity = second
            } else {
                break
            }
        }
        
        println("【ContentPaginator】拆分文本: 原始长度=${entity.text.length}, 拆分为${result.size}段")
        return result
    }

    /**
     * 按行拆分单个文本实体
     */
    private fun splitTextByLines(
        entity: TextEntity,
        textSize: Float,
        padding: Int,
        remainingHeight: Int,
        availableWidth: Int
    ): Pair<TextEntity?, TextEntity?> {
        // Returns the part that fits and the rest. A null first part means nothing fits; a null
        // second part means the whole entity fits.
        val text = entity.text
        if (text.isEmpty()) return Pair(null, entity)
        val preparedText = readerDisplayText(
            rawText = text,
            isContinuation = entity.isContinuation,
            isCenterAligned = entity.isCenterAligned
        )
        // 非续段且非居中的段落开头带有两个字符的缩进
        val indentReductionPx = when {
            entity.isContinuation -> 0
            entity.isCenterAligned -> 0
            else -> 2
        }

        val topPadding = textTopPadding(padding)
        // Top padding is taken from the remaining height before any line is fitted.
        val availableHeight = remainingHeight - topPadding

        if (availableHeight <= 0) {
            println("【ContentPaginator】剩余高度不足一行，整段移到下一页")
            return Pair(null, entity)
        }

        val renderedVisibleText = removeRubyTags(preparedText)

        // splitIndex is treated as an offset into the ruby-free visible text: it is compared with
        // that text's length and then mapped back.
        val splitIndex = findFittingTextOffset(
            text = preparedText,
            textSize = textSize,
            availableWidth = availableWidth,
            maxHeight = availableHeight
        )

        if (splitIndex == 0) {
            return Pair(null, entity)
        }

        if (splitIndex >= renderedVisibleText.length) {
            return Pair(entity, null)
        }

        // Maps the visible offset back to an index in the tagged prepared text, so that the cut
        // lands on the raw string.
        val rawSplitIndex = mapOffsetToOriginalText(
            rawText = preparedText,
            textWithoutRuby = renderedVisibleText,
            offsetWithoutRuby = splitIndex
        )

        // A cut inside or before the indent leaves no text for the first part, so the entity moves
        // as a whole.
        if (rawSplitIndex <= indentReductionPx) {
            return Pair(null, entity)
        }

        val firstContent = preparedText.substring(indentReductionPx, rawSplitIndex)
        var firstPartContent = firstContent
        var secondPartContent = preparedText.substring(rawSplitIndex)

        // The returned suffix is appended to the first part and the prefix is prepended to the
        // second part, so each half gets the inline tag balance that
        // readerInlineTagBalanceForSplit computes for the cut.
        val (firstInlineSuffix, secondInlineSuffix) = readerInlineTagBalanceForSplit(
            source = preparedText,
            splitOffset = rawSplitIndex
        )
        firstPartContent += firstInlineSuffix
        secondPartContent = secondInlineSuffix + secondPartContent

        val firstLeadingTrimmed = firstPartContent.length - firstPartContent.trimStart().length
        // Source offsets skip leading whitespace. For example, with rawSplitIndex 50, an indent of
        // 2 and one leading space in the second part, the second offset is the entity offset plus
        // 49.
        val secondLeadingTrimmed = (rawSplitIndex - indentReductionPx) + (secondPartContent.length - secondPartContent.trimStart().length)
        val adjustedSecondOffset = if (secondLeadingTrimmed >= 0) secondLeadingTrimmed else 0

        firstPartContent = firstPartContent.trim()
        secondPartContent = secondPartContent.trim()

        println("【ContentPaginator】文本拆分: 原文${text.length}字，第一部分${firstPartContent.length}字，第二部分${secondPartContent.length}字")

        val first = if (firstPartContent.isNotEmpty()) {
            // Only text, chapter id, tracking, continuation, alignment and source offset are
            // copied into the new entities.
            TextEntity(
                text = firstPartContent,
                chapterid = entity.chapterid,
                trackChapter = entity.trackChapter,
                isContinuation = entity.isContinuation,
                isCenterAligned = entity.isCenterAligned,
                sourceTextOffset = entity.sourceTextOffset + firstLeadingTrimmed
            )
        } else {
            null
        }
        val second = if (secondPartContent.isNotEmpty()) {
            // The second part is always a continuation, so splitting it again uses an indent
            // reduction of 0.
            TextEntity(
                text = secondPartContent,
                chapterid = entity.chapterid,
                trackChapter = entity.trackChapter,
                isContinuation = true,
                isCenterAligned = entity.isCenterAligned,
                sourceTextOffset = entity.sourceTextOffset + adjustedSecondOffset
            )
        } else {
            null
        }
        
        return Pair(first, second)
    }

    private fun findFittingTextOffset(
        text: String,
        textSize: Float,
        availableWidth: Int,
        maxHeight: Int
    ): Int {
        // Lays out the full text once, then measures each line-end prefix with its own layout. It
        // returns the last line end whose prefix height is within maxHeight, or 0 when the first
        // non-blank line already overflows.
        val formatted = formattedText(text, textSize)
        if (formatted.isEmpty() || maxHeight <= 0) return 0

        val formattedString = formatted.toString()
        val paint = textPaint(textSize)
        val fullLayout = textLayout(formatted, paint, availableWidth)
        var safeOffset = 0

        for (lineIndex in 0 until fullLayout.lineCount) {
            val candidateOffset = fullLayout.getLineEnd(lineIndex)
            val candidate = formatted.subSequence(0, candidateOffset)
            // Prefixes that are only whitespace are skipped, so safeOffset never stops on blank
            // leading lines.
            if (formattedString.substring(0, candidateOffset).trim().isEmpty()) {
                continue
            }
            val height = textLayout(candidate, textPaint(textSize), availableWidth).height
            // Example: with maxHeight 100, a two-line prefix of 90px and a three-line prefix of
            // 135px, the end of line two is returned.
            if (height > maxHeight) {
                return safeOffset
            }
            safeOffset = candidateOffset
        }

        return safeOffset
    }

    private fun measureTextHeight(text: String, textSize: Float, availableWidth: Int): Int {
        val formatted = formattedText(text, textSize)
        // Empty formatted text measures 0, so an empty paragraph's height comes from padding
        // alone.
        if (formatted.isEmpty()) return 0
        return textLayout(formatted, textPaint(textSize), availableWidth).height
    }

    private fun formattedText(text: String, textSize: Float): CharSequence {
        return formatReaderText(
            text = text,
            textSizePx = textSizePx(textSize),
            smallTextReductionPx = readerSmallTextReductionPx(context)
        )
    }

    private fun textPaint(textSize: Float): TextPaint {
        return TextPaint().apply {
            // The size is given in sp and converted with scaledDensity, e.g. 18sp at 3.0 gives
            // 54px.
            this.textSize = textSizePx(textSize)
            isAntiAlias = true
            isElegantTextHeight = false
        }
    }

    private fun textLayout(
        text: CharSequence,
        paint: TextPaint,
        width: Int,
        lineSpacingExtra: Float = textLineSpacingExtra()
    ): StaticLayout {
        // A width below 1 is raised to 1, so a very narrow or negative width still produces a
        // layout. The same builder settings are used for every measurement, so full and prefix
        // heights compare consistently.
        val safeWidth = if (width < 1) 1 else width
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, safeWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .setLineSpacing(lineSpacingExtra, 1f)
            .setIncludePad(true)
            .build()
    }

    private fun textSizePx(textSizeSp: Float): Float = textSizeSp * context.resources.displayMetrics.scaledDensity

    private fun textLineSpacingExtra(): Float = readerTextLineSpacingExtraPx(context)

    private fun textTopPadding(readerPadding: Int): Int = readerTextTopPadding(readerPadding)

    private fun textBottomPadding(readerPadding: Int): Int = readerTextBottomPadding(readerPadding)

    private fun mapOffsetToOriginalText(
        rawText: String,
        textWithoutRuby: String,
        offsetWithoutRuby: Int
    ): Int {
        // An offset at or past the end of the visible text maps to the full raw length, which
        // keeps any trailing tags in the first part.
        if (offsetWithoutRuby >= textWithoutRuby.length) {
            return rawText.length
        }

        return mapReaderVisibleOffsetToOriginalText(
            originalText = rawText,
            visibleOffset = offsetWithoutRuby
        )
    }

    /**
     * 移除Ruby标签
     */
    private fun removeRubyTags(text: String): String {
        return readerVisibleText(text)
    }

    /**
     * 将所有页面的内容按新的设置重新分页
     * @param currentPages 当前所有页面
     * @param newTextSize 新的字体大小
     * @param newPadding 新的内边距
     * @return 重新分页后的所有页面
     */
    fun repaginate(
        currentPages: List<List<TextEntity>>,
        newTextSize: Float,
        newPadding: Int
    ): List<List<TextEntity>> {
        // 收集所有实体
        val allEntities = mutableListOf<TextEntity>()
        // Entities are flattened in page order, including parts from earlier splits, which are
        // re-paginated as separate entities. No overrides are passed, so the height and width come
        // from the screen.
        currentPages.forEach { page ->
            allEntities.addAll(page)
        }
        
        // 重新分页
        return paginate(allEntities, newTextSize, newPadding)
    }

}
