/*
 * Shows images in a fullscreen black dialog where the user swipes between pages. The constructor
 * drops blank URLs into previewUrls and clamps the start index. onCreate then connects a
 * ViewPager2 to PreviewImageAdapter, which gives each page a ZoomableImageView. Tapping a page
 * dismisses the dialog, and long-pressing a page opens ImageActionBottomSheetDialog for that
 * page's URL through the companion. Each time the dialog starts, onStart stretches the window to
 * full size and hides the system bars.
 */
package com.melvidex.bilinovel.NovelRead

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.loadWithReferer
import com.melvidex.bilinovel.view.ZoomableImageView
import kotlin.math.abs

class ImagePreviewDialog(
    context: Context,
    private val imageUrl: String,
    private val networkRequestUtil: NetworkRequestUtil?,
    private val lifecycleOwner: LifecycleOwner?,
    imageUrls: List<String> = listOf(imageUrl),
    initialIndex: Int = 0,
    private val imageDescription: CharSequence? = null
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * When the list is empty or every entry is blank, this falls back to imageUrl, so the pager
     * always has at least one page; for example, ["", "a"] becomes ["a"].
     */
    private val previewUrls: List<String> =
        imageUrls.filter { it.isNotBlank() }.ifEmpty { listOf(imageUrl) }
    /**
     * The index is clamped so that setCurrentItem in onCreate gets a valid page; for example, 5
     * with three URLs becomes 2, and -1 becomes 0.
     */
    private var currentIndex: Int = initialIndex.coerceIn(0, previewUrls.lastIndex)

    private lateinit var previewPager: ViewPager2

    private fun applyImmersive() {
        // If the dialog has no window yet, this does nothing.
        val win = window ?: return
        WindowCompat.setDecorFitsSystemWindows(win, false)

        val decorView = win.decorView
        val controller = WindowInsetsControllerCompat(win, decorView)

        controller.hide(WindowInsetsCompat.Type.systemBars())
        // The bars stay hidden and reappear only briefly when the user swipes from a screen edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        win.statusBarColor = Color.BLACK
        win.navigationBarColor = Color.BLACK

        // The display-cutout mode exists only from API 28 on.
        if (Build.VERSION.SDK_INT >= 28) {
            val params = win.attributes
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // The attributes are assigned back so the window applies the changed cutout mode.
            win.attributes = params
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(AppResources.layout.dialog_image_preview)

        // These settings repeat part of applyImmersive so the window is already black and uses the
        // cutout area before onStart runs.
        window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window?.statusBarColor = Color.BLACK
        window?.navigationBarColor = Color.BLACK
        if (Build.VERSION.SDK_INT >= 28) {
            val params = window?.attributes
            if (params != null) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window?.attributes = params
        }

        previewPager = findViewById(AppResources.id.previewPager)
        previewPager.adapter = PreviewImageAdapter(
            urls = previewUrls,
            imageDescription = imageDescription,
            onClick = { dismiss() },
            onLongClick = { url ->
                ImagePreviewDialog.showActionSheet(this, url)
            }
        )
        // One neighbouring page on each side stays laid out, so the fade and scale transform shows
        // while the user drags.
        previewPager.offscreenPageLimit = 1
        previewPager.setPageTransformer { page, position ->
            applyPageTransform(page, position)
        }
        previewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // currentIndex follows the page on screen, but in this class it is read only
                    // by the first setCurrentItem below.
                    currentIndex = position.coerceIn(0, previewUrls.lastIndex)
                }
            }
        )
        // false makes the pager jump straight to the starting page without a scroll animation.
        previewPager.setCurrentItem(currentIndex, false)
    }

    override fun onStart() {
        super.onStart()
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        applyImmersive()
    }

    private companion object {
        fun showActionSheet(dialog: ImagePreviewDialog, imageUrl: String) {
            // The sheet's lifecycle scope is null when no lifecycle owner was given, and it gets a
            // fixed title string only when networkRequestUtil is null.
            val actionSheet = ImageActionBottomSheetDialog(
                dialog.context,
                imageUrl,
                dialog.networkRequestUtil,
                dialog.lifecycleOwner?.lifecycleScope,
                if (dialog.networkRequestUtil == null) "图片操作" else null,
                dialog.window
            )
            actionSheet.show()
        }

        // Pages fade and shrink slightly as they move away from the centre.
        fun applyPageTransform(page: View, position: Float) {
            // Example: position 0.5 gives focus 0.5, scale 0.97 and alpha 0.675. Any |position| of
            // 1 or more clamps to scale 0.94 and alpha 0.35, and the centred page stays at 1.
            val absPosition = abs(position)
            val clamped = absPosition.coerceIn(0f, 1f)
            val focus = 1f - clamped
            val scale = 0.94f + focus * 0.06f
            page.alpha = 0.35f + focus * 0.65f
            page.scaleX = scale
            page.scaleY = scale
        }
    }

    /**
     * The adapter only maps positions to URLs; tap and long-press behaviour comes from the
     * callbacks the dialog passes in.
     */
    class PreviewImageAdapter(
        private val urls: List<String>,
        private val imageDescription: CharSequence?,
        private val onClick: () -> Unit,
        private val onLongClick: (String) -> Unit
    ) : RecyclerView.Adapter<PreviewImageAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            val imageView = ZoomableImageView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // When no description is given, a fixed default label is used.
                contentDescription = imageDescription ?: "预览图片"
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                isFocusable = true
                setBackgroundColor(Color.BLACK)
            }
            return ViewHolder(imageView, onClick, onLongClick)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(urls[position])
        }

        override fun getItemCount(): Int = urls.size

        class ViewHolder(
            private val imageView: ZoomableImageView,
            private val onClick: () -> Unit,
            private val onLongClick: (String) -> Unit
        ) : RecyclerView.ViewHolder(imageView) {

            fun bind(url: String) {
                // The book_cover_no drawable is passed along with the URL to loadWithReferer.
                imageView.loadWithReferer(url, AppResources.drawable.book_cover_no)
                // Listeners are set again on every bind because recycled holders get new URLs, and
                // the long-press lambda must capture the current one.
                imageView.setOnClickListener {
                    onClick()
                }
                imageView.setOnLongClickListener {
                    onLongClick(url)
                    // Returning true consumes the long press, so the click listener does not also
                    // dismiss the dialog.
                    true
                }
            }
        }
    }
}
