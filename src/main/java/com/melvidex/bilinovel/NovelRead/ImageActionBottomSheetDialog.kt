/*
 * Shows a bottom sheet for one image with save and cancel actions, and writes that image into the
 * device gallery. show() inflates the layout and wires the buttons. When a NetworkRequestUtil is
 * given, it also starts an asynchronous user-info lookup. Saving runs a permission check, then a
 * Glide bitmap download, then a MediaStore insert, in that order. The only shared mutable state is
 * userLevel, which the lookup callback writes and the save button reads.
 */
package com.melvidex.bilinovel.NovelRead

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.buildRefererHeaders
import kotlinx.coroutines.CoroutineScope

class ImageActionBottomSheetDialog(
    private val context: Context,
    private val imageUrl: String,
    private val networkRequestUtil: NetworkRequestUtil?,
    private val lifecycleScope: CoroutineScope? = null,
    private val title: String? = null,
    parentWindow: Window? = null
) {
    private val dialog = FrostedSheetDialog(context, parentWindow = parentWindow)
    /**
     * Starts at 0 and only the getUserInfo callback changes it, so a save tap before that answer
     * arrives is refused like a low level.
     */
    private var userLevel = 0
    /**
     * Passed to requestPermissions on pre-Q devices; nothing in this class reads the permission
     * result.
     */
    private val PERMISSION_REQUEST_CODE = 1001

    /**
     * 显示底部弹出菜单
     */
    fun show() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_image_actions, null)

        dialog.setContentView(view)

        // 设置状态栏：内容延伸到状态栏下方，白色状态栏配深色图标
        dialog.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            statusBarColor = android.graphics.Color.WHITE
            setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 设置标题
        title?.let {
            view.findViewById<TextView>(R.id.tvTitle).text = it
        }

        val btnSave = view.findViewById<View>(R.id.btnSaveToAlbum)
        val btnCancel = view.findViewById<View>(R.id.btnCancel)

        // 获取用户等级
        if (networkRequestUtil != null) {
            checkUserLevel()
        }

        // 保存图片功能
        btnSave.setOnClickListener {
            // With no NetworkRequestUtil the level gate is skipped; otherwise the level parsed
            // from votes must be at least 4.
            if (networkRequestUtil == null || userLevel >= 4) {
                checkPermissionAndSaveImage()
            } else {
                ToastUtils.showToast(context, "需要达到Lv.4傲娇等级才能保存插画", Toast.LENGTH_LONG)
            }
            // The sheet closes on every save tap, whether the download started or the level toast
            // was shown.
            dialog.dismiss()
        }

        // 取消
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private fun checkUserLevel() {
        networkRequestUtil?.getUserInfo(
            onSuccess = { user -> userLevel = extractUserLevel(user) },
            onError = { userLevel = 0; ToastUtils.showToast(context, "获取用户信息失败") }
        )
    }

    // votes 以逗号分隔，取第一项作为等级
    private fun extractUserLevel(user: UserEntity): Int {
        // For example "5,120" gives 5, a null votes becomes "0" and gives 0, and "x,3" gives 0
        // because toIntOrNull rejects "x".
        return try {
            val votes = user.votes ?: "0"
            val votesStr = votes.split(",").firstOrNull()
            votesStr?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            0
        }
    }

    private fun checkPermissionAndSaveImage() {
        // From Android Q on, inserting through MediaStore needs no storage permission, so the save
        // starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageToGallery()
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveImageToGallery()
        } else if (context is Activity) {
            // Without the grant on older versions, only the request is made and no save starts
            // here; a non-Activity context does nothing at all.
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
        }
    }

    private fun saveImageToGallery() {
        ToastUtils.showToast(context, "正在保存图片...")
        // Attaches headers built from the same URL so the download carries them; the placeholder
        // and error drawables apply only to this request.
        val urlWithHeaders = GlideUrl(imageUrl, buildRefererHeaders(imageUrl))
        val requestBuilder = Glide.with(context).asBitmap().load(urlWithHeaders)
            .placeholder(R.drawable.book_cover_no)
            .error(R.drawable.book_cover_no)

        requestBuilder.into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val saved = saveBitmapToGallery(resource)
                if (saved) ToastUtils.showToast(context, "图片已保存到相册") else ToastUtils.showToast(context, "保存失败")
            }

            // Nothing to release, because the bitmap is used only inside onResourceReady and is
            // not kept.
            override fun onLoadCleared(placeholder: Drawable?) {}

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                ToastUtils.showToast(context, "图片加载失败")
            }
        })
    }

    private fun saveBitmapToGallery(bitmap: Bitmap): Boolean {
        return try {
            val contentValues = ContentValues().apply {
                // The millisecond timestamp gives each save its own file name, such as
                // BiliNovel_<millis>.jpg.
                put(MediaStore.Images.Media.DISPLAY_NAME, "BiliNovel_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH is only set from Q on, which places the file under
                // Pictures/BiliNovel; older versions leave it out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BiliNovel")
                }
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // Yields true as soon as insert returns a URI, and false when insert returns null or
            // any step throws; compress writes JPEG at quality 95.
            uri?.let {
                context.contentResolver.openOutputStream(it)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                }
                true
            } ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
