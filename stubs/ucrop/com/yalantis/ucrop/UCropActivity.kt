// Stand-in for uCrop's crop screen (com.yalantis.ucrop, not served here): no interactive editor, only
// the intent contract the app uses. It takes the centred region of the input image at the given aspect
// ratio, scales it down to MaxSizeX/MaxSizeY, writes it to OutputUri in CompressionFormatName at
// CompressionQuality, and returns RESULT_OK with OutputUri, or RESULT_ERROR (96) on failure.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Work starts only on a fresh launch, runs crop on the IO dispatcher inside lifecycleScope, and
 * ends in one setResult and finish.
 */
open class UCropActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val input = intent.getParcelableExtra<Uri>(EXTRA_INPUT_URI)
        val output = intent.getParcelableExtra<Uri>(EXTRA_OUTPUT_URI)
        if (input == null || output == null) {
            finishWithError()
            return
        }
        lifecycleScope.launch {
            val ok = try {
                withContext(Dispatchers.IO) { crop(input, output) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (ok) {
                // Unlike the real uCrop, which also returns the crop's aspect ratio, offsets and
                // output width and height as extras, only the output Uri is returned here.
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_OUTPUT_URI, output))
                finish()
            } else {
                finishWithError()
            }
        }
    }

    private fun crop(input: Uri, output: Uri): Boolean {
        val source = contentResolver.openInputStream(input)?.use { BitmapFactory.decodeStream(it) } ?: return false
        val aspectX = intent.getFloatExtra(EXTRA_ASPECT_RATIO_X, 0f)
        val aspectY = intent.getFloatExtra(EXTRA_ASPECT_RATIO_Y, 0f)
        val aspect = if (aspectX > 0f && aspectY > 0f) aspectX / aspectY else source.width.toFloat() / source.height
        var width = source.width
        var height = (width / aspect).toInt()
        if (height > source.height) {
            height = source.height
            width = (height * aspect).toInt()
        }
        val region = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
        val maxX = intent.getIntExtra(EXTRA_MAX_SIZE_X, 0).takeIf { it > 0 } ?: width
        val maxY = intent.getIntExtra(EXTRA_MAX_SIZE_Y, 0).takeIf { it > 0 } ?: height
        val scale = minOf(1f, maxX.toFloat() / width, maxY.toFloat() / height)
        val result = if (scale < 1f) {
            Bitmap.createScaledBitmap(region, maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), true)
        } else {
            region
        }
        val format = intent.getStringExtra(EXTRA_COMPRESSION_FORMAT_NAME)
            ?.let { name -> Bitmap.CompressFormat.values().firstOrNull { it.name == name } }
            ?: Bitmap.CompressFormat.JPEG
        val quality = intent.getIntExtra(EXTRA_COMPRESSION_QUALITY, 90)
        return contentResolver.openOutputStream(output)?.use { result.compress(format, quality, it) } ?: false
    }

    private fun finishWithError() {
        // No error Throwable extra is attached, so UCrop.getError gives null for this stub, unlike
        // the real uCrop.
        setResult(RESULT_ERROR)
        finish()
    }

    private companion object {
        const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        const val EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX"
        const val EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY"
        const val EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX"
        const val EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY"
        const val EXTRA_COMPRESSION_FORMAT_NAME = "com.yalantis.ucrop.CompressionFormatName"
        const val EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality"
        const val RESULT_ERROR = 96
    }
}
