package com.melvidex.bilinovel.User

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
 * Avatar crop step launched by UserFragment with uCrop's intent extras. The uCrop library is not
 * available to this build, so this activity answers the same contract without the interactive
 * editor: it takes the centred square of the prepared image (aspect 1:1), scales it down to
 * MaxSizeX/MaxSizeY, writes JPEG at CompressionQuality to OutputUri and returns RESULT_OK with
 * OutputUri, or uCrop's error code 96.
 */
class AvatarCropActivity : AppCompatActivity() {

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
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_OUTPUT_URI, output))
                finish()
            } else {
                finishWithError()
            }
        }
    }

    private fun crop(input: Uri, output: Uri): Boolean {
        val source = contentResolver.openInputStream(input)?.use { BitmapFactory.decodeStream(it) } ?: return false
        val side = minOf(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        val maxSide = minOf(
            intent.getIntExtra(EXTRA_MAX_SIZE_X, side).takeIf { it > 0 } ?: side,
            intent.getIntExtra(EXTRA_MAX_SIZE_Y, side).takeIf { it > 0 } ?: side
        )
        val result = if (side > maxSide) Bitmap.createScaledBitmap(square, maxSide, maxSide, true) else square
        val quality = intent.getIntExtra(EXTRA_COMPRESSION_QUALITY, 90)
        return contentResolver.openOutputStream(output)?.use {
            result.compress(Bitmap.CompressFormat.JPEG, quality, it)
        } ?: false
    }

    private fun finishWithError() {
        setResult(RESULT_ERROR)
        finish()
    }

    private companion object {
        const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        const val EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX"
        const val EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY"
        const val EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality"
        const val RESULT_ERROR = 96
    }
}
