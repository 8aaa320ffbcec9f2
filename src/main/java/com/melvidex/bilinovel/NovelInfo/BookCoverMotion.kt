package com.melvidex.bilinovel.NovelInfo

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityOptions
import android.app.SharedElementCallback
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcelable
import android.transition.ChangeBounds
import android.transition.ChangeImageTransform
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.Transition
import android.transition.TransitionListenerAdapter
import android.transition.TransitionSet
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import com.google.android.material.imageview.ShapeableImageView
import com.melvidex.bilinovel.MainActivity
import com.melvidex.bilinovel.NovelInfoActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.TagFilterActivity
import com.melvidex.bilinovel.utlis.loadWithReferer

object BookCoverMotion {
    private const val COVER_ORIGIN = "bookCoverOrigin"
    private const val URL = "bookCoverPreviewUrl"
    private const val TITLE = "bookEntryTitle"
    private const val TITLE_ORIGIN = "bookTitleOrigin"
    private const val TITLE_SIZE = "bookTitleTextSizePx"
    private const val ELEMENT = "bookCoverElement"
    private const val TITLE_ELEMENT = "bookTitleElement"
    private const val RETURN_TO_LIST = "bookReturnToList"
    private const val COVER_DURATION_MS = 100L
    /**
     * That is 340ms: the return used when not going back to a list.
     */
    private const val OTHER_RETURN_DURATION_MS = COVER_DURATION_MS + 240L
    private const val CACHED_INFO_START_ALPHA = 0.45f
    private var nextLaunch = 0L
    private var launchPreview: Pair<String, Bitmap>? = null

    class Entry(val previewUrl: String, val origin: Rect?) {
        private var pending: () -> Unit = {}
        var started = false
            private set
        var arrived = false
            private set
        private var cachedFade: ValueAnimator? = null
        var targetCover: Rect? = null
            private set
        var bodyBottom = 0
            private set
        private var placeholder: ViewGroup? = null
        var loadingMotion: AnimatorSet? = null

        /**
         * Only the most recent reveal is kept while arrival is pending.
         */
        fun afterArrival(reveal: () -> Unit) {
            if (arrived) reveal() else pending = reveal
        }

        fun attachLoading(loading: ViewGroup) {
            placeholder = loading
            loading.doOnPreDraw {
                // This does nothing until `recordLayout` has stored the target cover bounds.
                val target = targetCover ?: return@doOnPreDraw
                loadingMotion = prepareLoadingMotion(
                    loading,
                    target,
                    bodyBottom,
                    origin.takeUnless { started || arrived },
                )
            }
        }

        /**
         * This runs only once. Ending the loading motion and resetting the page transforms leaves
         * the placeholder at its final layout even if the motion never ran.
         */
        fun finish() {
            if (arrived) return
            arrived = true
            loadingMotion?.end()
            loadingMotion = null
            placeholder?.findViewById<View>(R.id.novelLoadingPage)?.run {
                scaleX = 1.0f
                scaleY = 1.0f
                translationX = 0.0f
                translationY = 0.0f
            }
            startCachedFade()
            pending()
            pending = {}
        }

        fun prepareCachedFade(page: View) {
            // When animators are off or arrival is done, no fade is prepared and the sections keep
            // their current opacity.
            if (arrived || !ValueAnimator.areAnimatorsEnabled()) return
            fun List<View>.setOpacity(alpha: Float) = forEach { it.alpha = alpha }
            val sections = detailSections(page)
            sections.setOpacity(CACHED_INFO_START_ALPHA)
            cachedFade = ValueAnimator.ofFloat(
                CACHED_INFO_START_ALPHA,
                1.0f,
            ).apply {
                duration = COVER_DURATION_MS
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { sections.setOpacity(it.animatedValue as Float) }
            }
        }

        fun recordLayout(cover: View, lastKnownView: View) {
            targetCover = cover.screenBounds()
            bodyBottom = lastKnownView.screenBounds().bottom
        }

        fun start() {
            started = true
            startCachedFade()
            loadingMotion?.start()
        }

        fun startCachedFade() {
            // The field is cleared before starting, so `start` and `finish` together run the fade
            // at most once.
            cachedFade?.also {
                cachedFade = null
                it.start()
            }
        }
    }

    fun prepareLoadingMotion(
        loading: ViewGroup,
        target: Rect,
        bodyBottom: Int,
        origin: Rect?,
    ): AnimatorSet? {
        val page = loading.findViewById<ViewGroup>(R.id.novelLoadingPage)
        val bodyOffset = (bodyBottom - page.screenBounds().top).toFloat()
        loading.findViewById<View>(R.id.novelLoadingSurface).translationY = bodyOffset
        loading.findViewById<View>(R.id.novelLoadingSections).translationY = bodyOffset
        // The surface and sections are moved down to the body bottom even when there is no origin.
        // Empty rects return null here, which also keeps the width and height divisions below from
        // dividing by zero.
        if (origin == null || origin.isEmpty || target.isEmpty) return null
        return AnimatorSet().apply {
            playTogether(
                page.children.map { view ->
                    val bounds = view.screenBounds()
                    // The pivot sits at the target cover's centre in each child's own coordinates,
                    // so all children scale about that one point.
                    view.pivotX = target.exactCenterX() - bounds.left
                    view.pivotY = target.exactCenterY() - bounds.top
                    // Example: a 100x150 origin centred at (60,300) and a 200x300 target centred
                    // at (160,400) give a scale of 0.5 and translations of -100 and -100, which
                    // animate back to 1 and 0.
                    view.scaleX = origin.width().toFloat() / target.width()
                    view.scaleY = origin.height().toFloat() / target.height()
                    view.translationX = origin.exactCenterX() - target.exactCenterX()
                    view.translationY = origin.exactCenterY() - target.exactCenterY()
                    ObjectAnimator.ofPropertyValuesHolder(
                        view,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, view.scaleX, 1.0f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, view.scaleY, 1.0f),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, view.translationX, 0.0f),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, view.translationY, 0.0f),
                    )
                }.toList(),
            )
            duration = COVER_DURATION_MS
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    /**
     * Cover, title and backdrop surface are excluded, along with the groups that contain them.
     * Those groups are searched instead, so every other view is collected at the highest level
     * that holds no hero view.
     */
    fun detailSections(page: View): List<View> {
        val cover = page.findViewById<View>(R.id.novelCover)
        val title = page.findViewById<View>(R.id.novelTitle)
        val backdropSurface = page.findViewById<View>(R.id.novelBackdropSurface)
        val heroSources = listOf(cover, title, backdropSurface)
        val heroSourceAncestors = heroSources.flatMap { source ->
            generateSequence(source.parent) { it.parent }.filterIsInstance<View>()
        }.toSet()
        fun collect(sections: MutableList<View>, view: View) {
            if (view in heroSources) return
            if (view !is ViewGroup || view !in heroSourceAncestors) {
                sections += view
                return
            }
            view.children.forEach { collect(sections, it) }
        }

        return buildList {
            collect(this, page.findViewById<View>(R.id.nestedScrollView))
        }
    }

    fun open(
        context: Context,
        articleId: Int,
        cover: ImageView?,
        previewUrl: String?,
        title: TextView?,
        bookName: String?,
    ) {
        // This walks the ContextWrapper chain to find the hosting Activity. `host` is null if
        // there is none.
        val host = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
        val intent = Intent(context, NovelInfoActivity::class.java)
            .putExtra("articleId", articleId)
        if (host is MainActivity || host is TagFilterActivity) {
            intent.putExtra(RETURN_TO_LIST, true)
        }
        val motionEnabled = ValueAnimator.areAnimatorsEnabled()
        // A plain custom animation is used when a shared-element transition cannot run: animators
        // are off, the cover is missing or not visible, or the window lacks activity transitions.
        val options = if (!motionEnabled || host == null || cover == null || !cover.isShown ||
            !cover.isAttachedToWindow || !cover.getGlobalVisibleRect(Rect()) ||
            !host.window.hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        ) {
            ActivityOptions.makeCustomAnimation(
                context,
                if (motionEnabled) R.anim.book_detail_fade_in else 0,
                if (motionEnabled) R.anim.book_detail_hold else 0,
            )
        } else {
            // A counter suffix gives every launch its own transition name, so opening the same
            // book twice never reuses a name. `prepare` also uses this name to match
            // `launchPreview`.
            val element = "book-cover-$articleId-${++nextLaunch}"
            cover.transitionName = element
            // The preview is an immutable ARGB_8888 copy, so it does not depend on the list's
            // bitmap, which could later be recycled. It is keyed by element name, and the next
            // activity uses it only if the names match.
            launchPreview = (cover.drawable as? BitmapDrawable)?.bitmap
                ?.takeUnless(Bitmap::isRecycled)
                ?.copy(Bitmap.Config.ARGB_8888, false)
                ?.let { Pair(element, it) }
            // When returning to a list, the host's own exit and reenter transitions are cleared.
            if (returnsToList(intent)) {
                host.window.exitTransition = null
                host.window.reenterTransition = null
                host.window.sharedElementReenterTransition = null
            }
            intent.putExtra(ELEMENT, element)
                .putExtra(URL, previewUrl)
            intent.putExtra(COVER_ORIGIN, cover.screenBounds())
            val pairs = mutableListOf(Pair<View, String>(cover, element))
            val name = title?.text?.toString()?.takeIf(String::isNotBlank) ?: bookName
            if (!name.isNullOrBlank()) {
                intent.putExtra(TITLE, name)
                val textRect = Rect()
                val textSize = if (title != null && title.isAttachedToWindow &&
                    title.isShown && title.getGlobalVisibleRect(textRect)
                ) {
                    "book-title-$articleId-$nextLaunch".also {
                        title.transitionName = it; pairs += Pair<View, String>(title, it)
                        intent.putExtra(TITLE_ELEMENT, it)
                    }
                    textRect.set(title.screenBounds())
                    title.textSize
                } else {
                    textRect.set(cover.screenBounds())
                    textRect.top = textRect.bottom
                    textRect.bottom = textRect.top +
                        (16 * cover.resources.displayMetrics.density).toInt()
                    textRect.height().toFloat()
                }
                // The bounds are passed as exactly four ints (left, top, right, bottom). `prepare`
                // ignores any array of a different length.
                intent.putExtra(
                    TITLE_ORIGIN,
                    intArrayOf(
                        textRect.left,
                        textRect.top,
                        textRect.right,
                        textRect.bottom,
                    ),
                )
                intent.putExtra(TITLE_SIZE, textSize)
            }
            ActivityOptions.makeSceneTransitionAnimation(host, *pairs.toTypedArray())
        }
        context.startActivity(intent, options.toBundle())
    }

    /**
     * Only shared-element launches postpone the enter transition. `prepare` is what later starts
     * it again.
     */
    fun postponeIfShared(activity: Activity): Boolean =
        if (activity.intent.hasExtra(ELEMENT)) {
            activity.postponeEnterTransition(); true
        } else {
            false
        }

    fun prepare(activity: Activity, cover: ImageView, title: TextView, content: View): Entry? {
        val element = activity.intent.getStringExtra(ELEMENT) ?: return null
        val url = activity.intent.getStringExtra(URL).orEmpty()
        val origin = if (Build.VERSION.SDK_INT >= 34) {
            activity.intent.getParcelableExtra(COVER_ORIGIN, Rect::class.java)
        } else {
            @Suppress("DEPRECATION") (activity.intent.getParcelableExtra<Parcelable>(COVER_ORIGIN) as? Rect)
        }
        val entry = Entry(url, origin)
        val backdrop = activity.findViewById<ImageView>(R.id.novelBackdrop)
        // A preview left over from another launch has a different name and is ignored. It is
        // cleared either way, so each preview is used at most once.
        val preview = launchPreview.takeIf { it?.first == element }?.second
            ?.let { BitmapDrawable(activity.resources, it) }
        launchPreview = null

        cover.transitionName = element
        val bookName = activity.intent.getStringExtra(TITLE).orEmpty()
        val titleElement = activity.intent.getStringExtra(TITLE_ELEMENT)
        val titleOrigin = activity.intent.getIntArrayExtra(TITLE_ORIGIN)
            ?.takeIf { it.size == 4 }
        val titleMotion = titleOrigin?.let {
            title.text = bookName
            title.contentDescription = bookName
            title.transitionName = titleElement
            // Without a shared title element, the title stays hidden until its own flight
            // animation starts or arrival finishes.
            if (titleElement == null) title.alpha = 0.0f
            BookTitleMotion(
                Rect(it[0], it[1], it[2], it[3]),
                activity.intent.getFloatExtra(TITLE_SIZE, title.textSize),
            )
        }
        val window = activity.window
        // A transparent window background lets the previous activity show through while the cover
        // is in flight.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.enterTransition = null
        val returnToList = returnsToList(activity.intent)
        if (returnToList) {
            window.setTransitionBackgroundFadeDuration(COVER_DURATION_MS)
            val surfaceFade = Fade(Fade.MODE_OUT).apply {
                duration = COVER_DURATION_MS
            }
            window.returnTransition = surfaceFade
        } else {
            window.returnTransition = Fade(Fade.MODE_OUT)
                .addTarget(title)
                .apply { duration = OTHER_RETURN_DURATION_MS }
        }
        window.sharedElementReturnTransition = TransitionSet().apply {
            addTransition(ChangeBounds().addTarget(cover))
            addTransition(ChangeTransform().addTarget(cover))
            addTransition(ChangeImageTransform().addTarget(cover))
            duration = if (returnToList) COVER_DURATION_MS else OTHER_RETURN_DURATION_MS
            interpolator = AccelerateDecelerateInterpolator()
        }
        val finishArrival = object : Runnable {
            override fun run() {
                // The transition end and the delayed fallback can both call this, so it removes
                // its own pending post. `finish` also returns early on a second call.
                cover.removeCallbacks(this)
                if (titleElement == null) title.alpha = 1.0f
                entry.finish()
            }
        }
        val transition = TransitionSet().apply {
            addTransition(ChangeBounds().addTarget(cover))
            addTransition(ChangeTransform().addTarget(cover))
            addTransition(ChangeImageTransform().addTarget(cover))
            titleMotion?.takeIf { titleElement != null }?.let { addTransition(it.addTarget(title)) }
            duration = COVER_DURATION_MS
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : TransitionListenerAdapter() {
                override fun onTransitionStart(transition: Transition) {
                    // The transition has started, so the 500ms fallback is no longer needed.
                    cover.removeCallbacks(finishArrival)
                    entry.start()
                    if (titleMotion != null && titleElement == null) {
                        titleMotion.flight(title, null, true).run {
                            duration = COVER_DURATION_MS
                            interpolator = transition.interpolator
                            start()
                        }
                    }
                }

                override fun onTransitionEnd(transition: Transition) {
                    // Removing the listener first stops a cancel followed by an end from finishing
                    // twice.
                    transition.removeListener(this)
                    finishArrival.run()
                }

                override fun onTransitionCancel(transition: Transition) {
                    onTransitionEnd(transition)
                }
            })
        }
        window.sharedElementEnterTransition = transition
        // Once a preview or loaded image is set, the snapshot from the launching activity no
        // longer replaces it.
        var previewReady = preview != null
        val shape = cover as ShapeableImageView
        val shapeStrokeWidth = shape.strokeWidth
        val shapeElevation = shape.elevation
        fun showCover(image: Drawable) {
            shape.strokeWidth = shapeStrokeWidth
            shape.elevation = shapeElevation
            shape.setImageDrawable(image)
            BookCoverBackdrop.preview(backdrop, image)
        }
        activity.setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onSharedElementStart(
                sharedElementNames: MutableList<String>,
                sharedElements: MutableList<View>,
                sharedElementSnapshots: MutableList<View>?,
            ) {
                val snapshot =
                    sharedElementSnapshots?.getOrNull(sharedElementNames.indexOf(element))
                        as? ImageView
                if (!previewReady && snapshot?.drawable != null) {
                    previewReady = true; showCover(snapshot.drawable)
                }
            }
        })
        if (preview != null) showCover(preview) else {
            // With no preview, stroke and elevation are zeroed so an empty frame is not drawn.
            // `showCover` restores both.
            shape.setImageDrawable(null)
            shape.strokeWidth = 0.0f
            shape.elevation = 0.0f
        }
        // Load the cover even when a preview is already shown; the loaded image replaces it.
        if (entry.previewUrl.isNotBlank()) cover.loadWithReferer(entry.previewUrl, previewDrawable = shape.drawable) { image ->
            previewReady = true
            showCover(image)
        }

        content.visibility = View.VISIBLE
        content.doOnPreDraw {
            // The body bottom comes from the title when it animates, otherwise from the cover.
            entry.recordLayout(cover, titleMotion?.let { title } ?: cover)
            // Fallback in case the shared element transition never starts.
            cover.postDelayed(finishArrival, 500)
            activity.startPostponedEnterTransition()
        }
        return entry
    }

    fun prepareReturn(activity: Activity) {
        val titleElement = activity.intent.getStringExtra(TITLE_ELEMENT) ?: return
        activity.setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(
                names: MutableList<String>,
                sharedElements: MutableMap<String, View>,
            ) {
                // On return, only the cover flies back. The title is dropped from the mapped
                // shared elements.
                sharedElements.remove(titleElement)
            }
        })
    }

    fun returnsToList(intent: Intent) = intent.getBooleanExtra(RETURN_TO_LIST, false)
    private fun View.screenBounds() = com.melvidex.bilinovel.NovelInfo.BookTitleMotion.screenBounds(this)
}
