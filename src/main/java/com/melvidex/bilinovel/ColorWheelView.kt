/*
 * Implements a color picker view: a hue and saturation disc drawn from a cached bitmap, with a
 * brightness bar below it, both edited by dragging. Size changes feed updateGeometry, which sets
 * the disc and bar rectangles and rebuilds the bitmap. onDraw then paints the disc, the bar and
 * the selector from the shared hue, saturation and value fields. Touches pick one target on first
 * contact, follow that one pointer, and write through handleTouch into those fields;
 * updateColorAndNotify then packs them into currentColor and calls the listener. setColor goes the
 * other way, splitting a packed color back into the three fields.
 */
package com.melvidex.bilinovel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class ColorWheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Records which control the current gesture edits. It is chosen once when a pointer lands and
     * kept until that pointer lifts or the gesture is cancelled, so a drag that wanders off the
     * disc keeps changing hue and saturation.
     */
    enum class TouchTarget {
        NONE,
        WHEEL,
        VALUE_BAR
    }

    private val wheelRect = RectF()
    private val valueBarRect = RectF()
    private var onColorChangeListener: ((Int) -> Unit)? = null

    private val wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectorPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = Color.WHITE
        }
    private val selectorShadowPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 7f
            color = Color.argb(150, 0, 0, 0)
        }
    private val wheelStrokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.parseColor("#E6E6E6")
        }
    private val valueBarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val valueBorderPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.parseColor("#E6E6E6")
        }
    private val valueHandlePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = Color.WHITE
        }
    private val valueHandleShadowPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            color = Color.argb(160, 0, 0, 0)
        }

    /**
     * Scratch array reused by init, setColor and updateColorAndNotify for HSV conversions; the
     * lasting state lives in hue, saturation and value.
     */
    private val hsv = FloatArray(3)
    private var currentColor = Color.parseColor("#2F2A22")
    private var hue = 15f
    private var saturation = 0.24f
    private var value = 0.89f

    /**
     * Full-brightness disc image, rebuilt whenever the geometry changes and recycled on detach. It
     * is null until a non-empty size is known, and drawWheel skips the disc while it is null.
     */
    private var wheelBitmap: Bitmap? = null
    private var wheelCenterX = 0f
    private var wheelCenterY = 0f
    private var wheelRadius = 0f
    private var wheelDiameter = 0f
    /**
     * Pointer driving the current drag; ACTION_MOVE reads coordinates only from this pointer, so
     * extra fingers do not move the selector.
     */
    private var activeTouchTarget: TouchTarget = TouchTarget.NONE
    private var activePointerId: Int = MotionEvent.INVALID_POINTER_ID

    /**
     * The sizes below are dp values converted to pixels once at construction; the touch paddings
     * enlarge the hit areas beyond what is drawn.
     */
    private val density = resources.displayMetrics.density
    private val dp4 = 4f * density
    private val wheelInset = 8f * density
    private val barHeight = 26f * density
    private val barGap = 8f * density
    private val wheelTouchPadding = 18f * density
    private val barTouchHorizontalPadding = 24f * density
    private val barTouchVerticalPadding = 26f * density

    init {
        wheelPaint.isAntiAlias = true
        // The three fields are derived from currentColor so that the first selector and bar
        // positions match the starting color.
        Color.colorToHSV(currentColor, hsv)
        hue = hsv[0]
        saturation = hsv[1]
        value = hsv[2]
        if (isInEditMode) {
            setColor(currentColor)
        }
    }

    val color: Int
        get() = currentColor

    fun setOnColorChangeListener(listener: (Int) -> Unit) {
        onColorChangeListener = listener
    }

    /**
     * With notifyListener false, an identical color is ignored. With true, the fields are
     * re-derived and the listener fires even if the color is unchanged. This path invalidates
     * before notifying and skips the equality check in updateColorAndNotify.
     */
    fun setColor(color: Int, notifyListener: Boolean = false) {
        if (currentColor == color && !notifyListener) {
            return
        }
        Color.colorToHSV(color, hsv)
        hue = hsv[0]
        saturation = hsv[1]
        value = hsv[2]
        currentColor = color
        invalidate()
        if (notifyListener) {
            onColorChangeListener?.invoke(currentColor)
        }
    }

    override fun performClick(): Boolean = super.performClick()

    /**
     * resolveSize returns the spec size for EXACTLY, the smaller of preferred and spec size for
     * AT_MOST, and the preferred size when unspecified.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val preferredWidth = (150 * density).toInt()
        val preferredHeight = (120 * density).toInt()
        setMeasuredDimension(
            resolveSize(preferredWidth, widthMeasureSpec),
            resolveSize(preferredHeight, heightMeasureSpec)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateGeometry()
    }

    /**
     * Rebuilds the bitmap that detaching recycled, since reattaching at the same size does not
     * trigger onSizeChanged.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (wheelBitmap == null) {
            updateGeometry()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wheelBitmap?.recycle()
        wheelBitmap = null
    }

    /**
     * The selector is drawn last so it stays above the disc.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawWheel(canvas)
        drawValueBar(canvas)
        drawSelection(canvas)
    }

    /**
     * activeIndex is negative when no drag is tracked or the tracked pointer is not in this event;
     * the coordinates then fall back to the first pointer.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val activeIndex = event.findPointerIndex(activePointerId)
        val activeX = if (activeIndex >= 0) event.getX(activeIndex) else event.x
        val activeY = if (activeIndex >= 0) event.getY(activeIndex) else event.y
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This runs before the target is known, so the parent is asked not to intercept on
                // every first touch, including ones outside both controls.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The disc is checked first, so where its padded circle overlaps the bar's padded
                // rectangle the touch goes to the disc.
                activeTouchTarget =
                    when {
                        isInWheelTouchArea(event.x, event.y) -> TouchTarget.WHEEL
                        isInValueBarTouchArea(event.x, event.y) -> TouchTarget.VALUE_BAR
                        else -> TouchTarget.NONE
                    }
                activePointerId = event.getPointerId(0)
                if (activeTouchTarget == TouchTarget.NONE) {
                    super.onTouchEvent(event)
                } else {
                    handleTouch(event.x, event.y, activeTouchTarget)
                    true
                }
            }

            // A second finger is adopted only when the first one missed both controls; otherwise
            // the original pointer keeps the drag.
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (activeTouchTarget != TouchTarget.NONE) {
                    true
                } else {
                    val pointerIndex = event.actionIndex
                    val x = event.getX(pointerIndex)
                    val y = event.getY(pointerIndex)
                    val target =
                        when {
                            isInWheelTouchArea(x, y) -> TouchTarget.WHEEL
                            isInValueBarTouchArea(x, y) -> TouchTarget.VALUE_BAR
                            else -> TouchTarget.NONE
                        }
                    activeTouchTarget = target
                    if (target == TouchTarget.NONE) {
                        super.onTouchEvent(event)
                    } else {
                        activePointerId = event.getPointerId(pointerIndex)
                        parent?.requestDisallowInterceptTouchEvent(true)
                        handleTouch(x, y, activeTouchTarget)
                        true
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (activeTouchTarget == TouchTarget.NONE) {
                    super.onTouchEvent(event)
                } else {
                    // The tracked pointer is absent from this event, so no position is applied.
                    if (activeIndex < 0) {
                        false
                    } else {
                        handleTouch(activeX, activeY, activeTouchTarget)
                        true
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                activeTouchTarget = TouchTarget.NONE
                activePointerId = MotionEvent.INVALID_POINTER_ID
                // ACTION_UP and ACTION_CANCEL both reset the drag state; only ACTION_UP reports a click.
                performClick()
                true
            }

            // When the tracked finger lifts while others stay down, the drag ends rather than
            // passing to a remaining finger.
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.actionIndex >= 0 &&
                    event.getPointerId(event.actionIndex) == activePointerId
                ) {
                    activeTouchTarget = TouchTarget.NONE
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                }
                true
            }

            MotionEvent.ACTION_CANCEL -> {
                activeTouchTarget = TouchTarget.NONE
                activePointerId = MotionEvent.INVALID_POINTER_ID
                true
            }

            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Example at density 2 for a 300 by 240 px view without padding: inset 16, bar 52 and gap 16
     * leave 240 - 32 - 52 - 16 = 140 px, so the diameter is min(300, 140) = 140, the radius 70 and
     * the center (150, 86). The bar spans x 88 to 212 and y 172 to 224. On an empty content area
     * or empty disc space it returns early and keeps the old geometry and bitmap.
     */
    private fun updateGeometry() {
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (contentWidth <= 0 || contentHeight <= 0) {
            return
        }

        val availableWheelHeight =
            contentHeight -
                (wheelInset * 2f) -
                barHeight -
                barGap
        wheelDiameter = minOf(contentWidth.toFloat(), availableWheelHeight.coerceAtLeast(0f))
        if (wheelDiameter <= 0f) {
            return
        }
        wheelRadius = wheelDiameter / 2f
        // Centered on the full view width, not the padded content area.
        wheelCenterX = width / 2f
        wheelCenterY = paddingTop + wheelInset + wheelRadius
        wheelRect.set(
            wheelCenterX - wheelRadius,
            wheelCenterY - wheelRadius,
            wheelCenterX + wheelRadius,
            wheelCenterY + wheelRadius
        )
        // The bar sits barGap below the disc and is inset by dp4 from each side of the disc's
        // width.
        valueBarRect.set(
            wheelCenterX - wheelRadius + dp4,
            wheelCenterY + wheelRadius + barGap,
            wheelCenterX + wheelRadius - dp4,
            wheelCenterY + wheelRadius + barGap + barHeight
        )
        // The bitmap uses the truncated integer diameter and is scaled into the float-sized
        // wheelRect when drawn.
        if (wheelDiameter.toInt() > 0) {
            buildWheelBitmap(wheelDiameter.toInt())
            invalidate()
        }
    }

    // Hue follows the angle around the center, saturation the distance from it.
    private fun buildWheelBitmap(sizePx: Int) {
        // Brightness is fixed at 1, so the disc does not darken as the value bar moves; pixels
        // farther than radius from the center stay transparent.
        val safeSize = sizePx.coerceAtLeast(1)
        val radius = safeSize / 2f
        val bitmap = Bitmap.createBitmap(safeSize, safeSize, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(safeSize * safeSize)
        var index = 0
        for (y in 0 until safeSize) {
            val dy = y - radius
            for (x in 0 until safeSize) {
                val dx = x - radius
                // Example for size 100, radius 50: pixel (75, 50) has dx 25 and dy 0, giving
                // saturation 0.5 and hue 0; pixel (50, 25) has dx 0 and dy -25, giving an angle of
                // -90 and hue 270.
                val distance = hypot(dx, dy)
                pixels[index++] =
                    if (distance > radius) {
                        Color.TRANSPARENT
                    } else {
                        val saturationValue = (distance / radius).coerceIn(0f, 1f)
                        val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
                        // Adding 360 and taking the remainder maps the -180 to 180 range of atan2
                        // onto 0 to 360; because screen y grows downward, hue increases clockwise.
                        val hueValue = (angle + 360f) % 360f
                        Color.HSVToColor(floatArrayOf(hueValue, saturationValue, 1f))
                    }
            }
        }
        // The new bitmap is published before the old one is recycled, so wheelBitmap never refers
        // to a recycled bitmap.
        val oldBitmap = wheelBitmap
        wheelBitmap = bitmap
        bitmap.setPixels(pixels, 0, safeSize, 0, 0, safeSize, safeSize)
        oldBitmap?.recycle()
    }

    private fun drawWheel(canvas: Canvas) {
        val bitmap = wheelBitmap ?: return
        canvas.drawBitmap(bitmap, null, wheelRect, wheelPaint)
        canvas.drawCircle(wheelCenterX, wheelCenterY, wheelRadius, wheelStrokePaint)
    }

    private fun drawValueBar(canvas: Canvas) {
        if (valueBarRect.width() <= 0f || valueBarRect.height() <= 0f) {
            return
        }

        // The gradient runs from value 0 on the left to 1 on the right at the current hue and
        // saturation, and is rebuilt on every draw so it follows the disc selection.
        val startColor = Color.HSVToColor(floatArrayOf(hue, saturation, 0f))
        val endColor = Color.HSVToColor(floatArrayOf(hue, saturation, 1f))
        valueBarPaint.shader =
            LinearGradient(
                valueBarRect.left,
                valueBarRect.top,
                valueBarRect.right,
                valueBarRect.top,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            )
        // The corner radii here and the selector circle radii below are raw pixels, not dp-scaled.
        canvas.drawRoundRect(valueBarRect, 8f, 8f, valueBarPaint)
        canvas.drawRoundRect(valueBarRect, 8f, 8f, valueBorderPaint)

        // Example: with the bar from 88 to 212 (width 124) and value 0.5, the handle sits at 88 +
        // 124 × 0.5 = 150. The wider dark line is drawn first so it shows as an outline around the
        // white one.
        val handleX = valueBarRect.left + (valueBarRect.width() * value)
        canvas.drawLine(
            handleX,
            valueBarRect.top,
            handleX,
            valueBarRect.bottom,
            valueHandleShadowPaint
        )
        canvas.drawLine(handleX, valueBarRect.top, handleX, valueBarRect.bottom, valueHandlePaint)
    }

    private fun drawSelection(canvas: Canvas) {
        // Reverses the disc mapping: hue 270 with saturation 0.5, radius 70 and center (150, 86)
        // puts the ring at (150, 86 - 35) = (150, 51).
        val angle = Math.toRadians(hue.toDouble())
        val handleX = wheelCenterX + (cos(angle).toFloat() * saturation * wheelRadius)
        val handleY = wheelCenterY + (sin(angle).toFloat() * saturation * wheelRadius)
        canvas.drawCircle(handleX, handleY, 10f, selectorShadowPaint)
        canvas.drawCircle(handleX, handleY, 8f, selectorPaint)
    }

    private fun handleTouch(x: Float, y: Float, touchTarget: TouchTarget): Boolean =
        when (touchTarget) {
            TouchTarget.WHEEL -> {
                val offsetX = x - wheelCenterX
                val offsetY = y - wheelCenterY
                // Distances past the rim clamp to 1, so dragging outside the disc keeps full
                // saturation while still steering hue.
                saturation = (hypot(offsetX.toDouble(), offsetY.toDouble()).toFloat() / wheelRadius)
                    .coerceIn(0f, 1f)
                // Near the center the angle is unstable, so hue is kept while saturation is at
                // most 0.01. A tap exactly at the center would otherwise set hue to 0, since
                // atan2(0, 0) is 0.
                if (saturation > 0.01f) {
                    val angle = Math.toDegrees(atan2(offsetY.toDouble(), offsetX.toDouble())).toFloat()
                    hue = (angle + 360f) % 360f
                }
                updateColorAndNotify()
                true
            }

            TouchTarget.VALUE_BAR -> {
                // Before the bar is laid out this returns false and value stays unchanged.
                if (valueBarRect.width() <= 0f) {
                    false
                } else {
                    // Example: with the bar from 88 to 212 (width 124), a touch at x 119 gives
                    // (119 - 88) / 124 = 0.25; touches left of 88 give 0 and right of 212 give 1.
                    val clampedX = x.coerceIn(valueBarRect.left, valueBarRect.right)
                    value = ((clampedX - valueBarRect.left) / valueBarRect.width())
                        .coerceIn(0f, 1f)
                    updateColorAndNotify()
                    true
                }
            }

            TouchTarget.NONE -> false
        }

    private fun isInValueBarTouchArea(x: Float, y: Float): Boolean {
        // The bar rectangle is empty until updateGeometry has run, so no touch can target it
        // before then.
        if (valueBarRect.width() <= 0f) {
            return false
        }
        return x >= valueBarRect.left - barTouchHorizontalPadding &&
            x <= valueBarRect.right + barTouchHorizontalPadding &&
            y >= valueBarRect.top - barTouchVerticalPadding &&
            y <= valueBarRect.bottom + barTouchVerticalPadding
    }

    private fun isInWheelTouchArea(x: Float, y: Float): Boolean {
        val distanceX = x - wheelCenterX
        val distanceY = y - wheelCenterY
        val touchRadiusPx = wheelRadius + wheelTouchPadding
        // Compares squared distances to avoid a square root; the padding lets a drag begin up to
        // wheelTouchPadding outside the rim.
        return (distanceX * distanceX) + (distanceY * distanceY) <= touchRadiusPx * touchRadiusPx
    }

    private fun updateColorAndNotify() {
        hsv[0] = hue
        hsv[1] = saturation
        hsv[2] = value
        val newColor = Color.HSVToColor(hsv)
        // Only a change in the packed ARGB result notifies and redraws. Different HSV triples can
        // pack to the same color, for example any hue at value 0, and such moves produce neither a
        // callback nor an invalidate.
        if (newColor == currentColor) {
            return
        }
        currentColor = newColor
        onColorChangeListener?.invoke(newColor)
        invalidate()
    }
}
