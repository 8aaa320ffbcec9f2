/*
 * Shows the device's images in a four-column grid and returns the one the user taps as the
 * activity result. onCreate builds the toolbar, grid and adapter once. Each onResume rechecks
 * gallery access and, if it still holds, queries MediaStore on the IO dispatcher and hands the
 * rows to the adapter back on the main thread. A tile click reaches returnSelection through the
 * adapter's callback, which sets RESULT_OK with the chosen content URI and closes the screen.
 */
package com.melvidex.bilinovel.User

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.ToastUtils

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 相册选择界面。使用系统媒体索引而不是 SAF 文档树，只输出选中的图片 URI。
 */
class AvatarGalleryActivity : AppCompatActivity() {

    /**
     * One MediaStore row. The id is what the diff callback uses as identity, the URI is built from
     * that id, and the name is empty when the provider returned null.
     */
    data class AvatarImage(
        val id: Long,
        val uri: Uri,
        val displayName: String,
    )

    /**
     * These are assigned in onCreate. onResume always runs after onCreate, so loadImages never
     * reads them uninitialized.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AvatarImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val backgroundColor = ContextCompat.getColor(this, R.color.avatar_gallery_background)
        // Both system bars are painted with the gallery background color before the layout is
        // inflated.
        applyOpaqueSystemBars(backgroundColor, backgroundColor, false, false)

        setContentView(R.layout.activity_avatar_gallery)

        val toolbar = findViewById<MaterialToolbar>(R.id.avatarGalleryToolbar)
        toolbar.applyStatusBarInset()
        toolbar.setNavigationOnClickListener { finish() }

        progressBar = findViewById(R.id.avatarGalleryProgress)
        emptyView = findViewById(R.id.avatarGalleryEmpty)
        // The adapter gets returnSelection as its click callback, so a tap on any tile ends the
        // activity with that image.
        adapter = AvatarImageAdapter(::returnSelection)

        recyclerView = findViewById<RecyclerView>(R.id.avatarGalleryGrid).apply {
            layoutManager = GridLayoutManager(this@AvatarGalleryActivity, COLUMN_COUNT)
            adapter = this@AvatarGalleryActivity.adapter
            // Item animations are off, so the reload on every resume swaps tiles without fade or
            // move effects.
            itemAnimator = null
            setHasFixedSize(true)
            // The gap is 1 dp. At density 2.0, dp(1) is (1 * 2.0 + 0.5).toInt() = 2 px.
            addItemDecoration(GridGapDecoration(COLUMN_COUNT, dp(1)))
        }
    }

    override fun onResume() {
        super.onResume()
        // Access is checked on every resume, not only on create, so access lost while the screen
        // was in the background closes it instead of querying. The return keeps loadImages from
        // running after finish.
        if (!AvatarGalleryAccess.hasAccess(this)) {
            ToastUtils.showToast(this, "相册访问权限已失效，请重新授权")
            finish()
            return
        }
        loadImages()
    }

    // Pushes the view below the status bar / cutout by growing its top padding and height.
    private fun View.applyStatusBarInset() {
        // The original height and padding are captured once, so repeated inset dispatches add the
        // inset to them instead of stacking. For example, height 56 px with a 24 px top inset
        // gives 80 px on every pass.
        val initialHeight = layoutParams.height
        val initialPaddingTop = paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            val top = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout(),
            ).top
            view.setPadding(view.paddingLeft, initialPaddingTop + top, view.paddingRight, view.paddingBottom)
            view.updateLayoutParams<ViewGroup.LayoutParams> { height = initialHeight + top }
            // The insets are returned unconsumed.
            insets
        }
        // This forces a dispatch, so the listener runs even if insets were delivered before it was
        // attached.
        ViewCompat.requestApplyInsets(this)
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 1 dp at density 1.5
     * gives (1.5 + 0.5).toInt() = 2 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun loadImages() {
        // The old list stays in the adapter until the new result replaces it.
        progressBar.isVisible = true
        emptyView.isVisible = false

        lifecycleScope.launch {
            // runCatching turns any exception thrown by the query into a failed Result, so nothing
            // escapes the coroutine. The code after withContext resumes on the main thread, and
            // lifecycleScope cancels it if the activity is destroyed.
            val result = withContext(Dispatchers.IO) {
                runCatching { queryImages() }
            }
            progressBar.isVisible = false
            result.onSuccess { images ->
                adapter.submitList(images)
                recyclerView.isVisible = images.isNotEmpty()
                emptyView.isVisible = images.isEmpty()
            }.onFailure {
                // On failure the grid is cleared and hidden, and the empty view shows an error
                // text in place of its layout text.
                adapter.submitList(emptyList())
                recyclerView.isVisible = false
                emptyView.text = "无法读取相册，请返回后重试"
                emptyView.isVisible = true
            }
        }
    }

    @Throws(IOException::class)
    private fun queryImages(): List<AvatarImage> {
        // API 29 and up reads the VOLUME_EXTERNAL collection; older releases use the deprecated
        // EXTERNAL_CONTENT_URI.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // With a null selection, every image row is returned, newest DATE_ADDED first.
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
        )
        val result = ArrayList<AvatarImage>()

        // If query returns null, the block is skipped and an empty list is returned. use closes
        // the cursor even when a row read throws.
        contentResolver.query(
            collection,
            projection,
            null,
            null,
            "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                result += AvatarImage(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id),
                    displayName = cursor.getString(nameColumn).orEmpty(),
                )
            }
        }
        return result
    }

    private fun returnSelection(image: AvatarImage) {
        // The URI is returned as the result intent's data with the read-grant flag set, and finish
        // delivers it to the caller.
        setResult(Activity.RESULT_OK, Intent().setData(image.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        finish()
    }

    class AvatarImageAdapter(
        private val onClick: (AvatarImage) -> Unit,
    ) : androidx.recyclerview.widget.ListAdapter<AvatarImage, AvatarImageAdapter.ImageViewHolder>(DIFF) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            // Width fills the grid column and height is wrap_content; SquareImageView then sets
            // the height equal to the width.
            val imageView = SquareImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(
                    ContextCompat.getColor(context, R.color.avatar_gallery_tile_placeholder),
                )
                isClickable = true
                isFocusable = true
            }
            return ImageViewHolder(imageView, onClick)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        override fun onViewRecycled(holder: ImageViewHolder) {
            // Clearing the Glide request stops a recycled tile from receiving a late image meant
            // for its previous row.
            Glide.with(holder.imageView).clear(holder.imageView)
            super.onViewRecycled(holder)
        }

        class SquareImageView(context: Context) : AppCompatImageView(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Passing the width spec for both dimensions makes every tile a square whose side
                // is the column width.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec)
            }
        }

        class ImageViewHolder(
            val imageView: ImageView,
            private val onClick: (AvatarImage) -> Unit,
        ) : RecyclerView.ViewHolder(imageView) {

            /**
             * This is set on each bind, and the single listener from init reads it. A reused
             * holder therefore reports the image it currently shows, and a click before any bind
             * does nothing.
             */
            private var boundImage: AvatarImage? = null

            init {
                imageView.setOnClickListener { boundImage?.let(onClick) }
            }

            fun bind(image: AvatarImage) {
                boundImage = image
                // Blank names fall back to a generic accessibility label.
                imageView.contentDescription = image.displayName.ifBlank { "选择这张图片" }
                Glide.with(imageView)
                    .asDrawable()
                    .load(image.uri)
                    .centerCrop()
                    .into(imageView)
            }
        }

        private companion object {
            val DIFF = object : DiffUtil.ItemCallback<AvatarImage>() {
                override fun areItemsTheSame(oldItem: AvatarImage, newItem: AvatarImage): Boolean {
                    // Identity is the MediaStore id, so an image keeps its tile across reloads.
                    // Content equality is the data class equals over id, URI and name.
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(oldItem: AvatarImage, newItem: AvatarImage): Boolean {
                    return oldItem == newItem
                }
            }
        }
    }

    class GridGapDecoration(
        private val spanCount: Int,
        private val gap: Int,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Views with no adapter position get no offsets.
            if (position == RecyclerView.NO_POSITION) return
            // Only the last column gets no right gap, and every item gets a bottom gap. With 4
            // columns, position 7 is column 3 and gets only the bottom gap, while position 5 is
            // column 1 and gets both.
            val column = position % spanCount
            if (column != spanCount - 1) {
                outRect.right = gap
            }
            outRect.bottom = gap
        }
    }

    private companion object {
        /**
         * Both the layout manager and the gap decoration read this value, so their column counts
         * always match.
         */
        const val COLUMN_COUNT = 4
    }
}
