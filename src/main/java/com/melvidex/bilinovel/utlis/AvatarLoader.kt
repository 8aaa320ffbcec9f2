/*
 * Loads avatar images into ImageViews from a memory cache, a disk cache and then the network, and
 * delivers the result on the main thread. load() tags the view with its request, shows a cached
 * bitmap or the default drawable, and calls startLoad() unless a parent RecyclerView is scrolling.
 * startLoad() groups views waiting on the same key so only one background task runs, and
 * deliverPayload() hands the result to views still showing that key. Static images are downsampled
 * and memory-cached, while GIF bytes go to Glide. Views skipped during scrolling are picked up
 * again by resumeVisibleRequests().
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melvidex.bilinovel.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object AvatarLoader {

    /**
     * Edge length used both to pick the decode sample size and to size GIFs in Glide.
     */
    private const val TARGET_SIZE_PX = 96
    private const val DISK_CACHE_DIR = "avatar_cache"
    /**
     * Limit of 16 MiB that trimDiskCache() enforces by deleting the oldest files first.
     */
    private const val DISK_CACHE_MAX_BYTES = 16L * 1024 * 1024
    /**
     * Hashed into every disk file name, so changing it makes all older files unreachable; trimming
     * is then the only thing that removes them.
     */
    private const val DISK_CACHE_SCHEMA = "gif-aware-v2"
    private const val COMMON_UA =
        "Mozilla/5.0 (Linux; Android 13; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val memoryCache: LruCache<String, Bitmap>
    /**
     * Four fixed workers with an unbounded queue; core timeout lets idle threads exit after 30
     * seconds.
     */
    private val executor: ThreadPoolExecutor = ThreadPoolExecutor(
        4,
        4,
        30L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ).apply {
        allowCoreThreadTimeOut(true)
    }
    /**
     * Maps each key to the views waiting for it; guarded by inFlightLock. Weak references keep a
     * pending load from holding recycled or detached views in memory.
     */
    private val inFlightTargets = HashMap<String, MutableList<WeakReference<ImageView>>>()
    private val inFlightLock = Any()
    /**
     * Makes the disk trim run at most once per process.
     */
    private val diskTrimStarted = AtomicBoolean(false)

    @Volatile
    private var diskDir: File? = null

    /**
     * Stored on the view under R.id.tag_avatar_request so resumeVisibleList() can replay the same
     * load later.
     */
    data class AvatarRequest(
        val key: String,
        val urls: List<String>,
        val defaultAvatarRes: Int,
    )

    sealed class AvatarPayload {
        data class StaticBitmap(val bitmap: Bitmap) : AvatarPayload()
        data class AnimatedGif(val bytes: ByteArray) : AvatarPayload()
    }

    /**
     * Cache budget in KB is one sixteenth of the max heap, clamped to 2–12 MB; e.g. a 256 MB heap
     * gives 16384 KB, clamped to 12288.
     */
    init {
        val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = (maxMemoryKb / 16).coerceIn(2048, 12288)
        memoryCache = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                // Sizes are in KB to match the budget; at least 1 so tiny bitmaps still count
                // toward eviction.
                return (value.byteCount / 1024).coerceAtLeast(1)
            }
        }
    }

    /**
     * Removes both cache layers for each URL; GIFs are never memory-cached, so for them only the
     * disk file matters.
     */
    fun evict(urls: List<String>) {
        urls.forEach { url ->
            if (url.isBlank()) return@forEach
            memoryCache.remove(url)
            // Disk removal is skipped when load() has not yet set up the cache directory.
            val dir = diskDir ?: return@forEach
            runCatching {
                File(dir, diskFileName(url)).delete()
            }
        }
    }

    fun load(imageView: ImageView, urls: List<String>, defaultAvatarRes: Int = R.drawable.noauthor) {
        ensureDiskCache(imageView.context)
        // The first non-blank URL is the cache key for memory and disk, even when a later URL is
        // the one that succeeds.
        val key = urls.firstOrNull { it.isNotBlank() }
        if (key == null) {
            // A "local:" tag can never equal a URL key, so any pending delivery for this view's
            // old key skips it.
            val tag = "local:$defaultAvatarRes"
            imageView.setTag(R.id.ivAvatar, tag)
            imageView.setTag(R.id.tag_avatar_request, null)
            clearAnimatedRequest(imageView)
            imageView.setImageResource(defaultAvatarRes)
            return
        }
        imageView.setTag(R.id.tag_avatar_request, AvatarRequest(key, urls, defaultAvatarRes))
        // R.id.ivAvatar holds the key the view currently shows; equal means this is a rebind or a
        // resume, not a new image.
        val sameTarget = imageView.getTag(R.id.ivAvatar) == key
        if (!sameTarget) {
            imageView.setTag(R.id.ivAvatar, key)
            // Cancels a Glide GIF load for the old key so it cannot replace the new image later.
            clearAnimatedRequest(imageView)
            val cached = memoryCache.get(key)
            if (cached != null) {
                imageView.setImageBitmap(cached)
            } else {
                imageView.setImageResource(defaultAvatarRes)
                if (!shouldDeferForScrolling(imageView)) {
                    startLoad(key, urls, imageView)
                }
            }
            return
        }
        val cached = memoryCache.get(key)
        if (cached != null) {
            clearAnimatedRequest(imageView)
            imageView.setImageBitmap(cached)
            return
        }
        // Deferred views keep their tags and are reloaded by resumeVisibleRequests() once
        // scrolling stops.
        if (shouldDeferForScrolling(imageView)) return
        startLoad(key, urls, imageView)
    }

    /** 先读磁盘缓存，再依次尝试 urls，直至解码成功 */
    private fun loadPayload(key: String, urls: List<String>): AvatarPayload? {
        // A disk hit that is neither a GIF nor decodable falls through to the network.
        readDisk(key)?.let { bytes ->
            if (isGif(bytes)) {
                return AvatarPayload.AnimatedGif(bytes)
            }
            decodeSampled(bytes)?.let { return AvatarPayload.StaticBitmap(it) }
        }
        for (url in urls) {
            if (url.isBlank()) continue
            val bytes = fetch(url) ?: continue
            if (isGif(bytes)) {
                // Bytes are written under the key, not the URL that succeeded, so the next
                // readDisk(key) finds them.
                writeDisk(key, bytes)
                return AvatarPayload.AnimatedGif(bytes)
            }
            val bmp = decodeSampled(bytes) ?: continue
            writeDisk(key, bytes)
            return AvatarPayload.StaticBitmap(bmp)
        }
        return null
    }

    /** 后台加载后写入内存缓存并投递主线程 */
    private fun loadAndPost(key: String, urls: List<String>) {
        // Runs on an executor thread; only the bitmap cache put happens here, view work waits for
        // the main thread.
        val payload = loadPayload(key, urls)
        when (payload) {
            is AvatarPayload.StaticBitmap -> memoryCache.put(key, payload.bitmap)
            is AvatarPayload.AnimatedGif -> Unit
            null -> Unit
        }
        mainHandler.post {
            deliverPayload(key, payload)
        }
    }

    /** 主线程：把结果交给仍在等待该 key 的 ImageView */
    private fun deliverPayload(key: String, payload: AvatarPayload?) {
        // Removing the entry ends the in-flight group, so a later startLoad() for this key submits
        // a new task.
        val targets = synchronized(inFlightLock) { inFlightTargets.remove(key) }.orEmpty()
        targets.forEach { ref ->
            val imageView = ref.get() ?: return@forEach
            // Skips views recycled to another key while the load ran.
            if (imageView.getTag(R.id.ivAvatar) != key) return@forEach
            // Views inside a scrolling list get nothing now; they rely on resumeVisibleRequests(),
            // which finds static results in the memory cache.
            if (shouldDeferForScrolling(imageView)) return@forEach
            val request = imageView.getTag(R.id.tag_avatar_request) as? AvatarRequest
            val defaultAvatar = request?.defaultAvatarRes ?: R.drawable.noauthor
            when (payload) {
                is AvatarPayload.StaticBitmap -> {
                    clearAnimatedRequest(imageView)
                    imageView.setImageBitmap(payload.bitmap)
                }
                is AvatarPayload.AnimatedGif -> showAnimatedGif(imageView, payload.bytes, defaultAvatar)
                null -> {
                    clearAnimatedRequest(imageView)
                    imageView.setImageResource(defaultAvatar)
                }
            }
        }
    }

    fun resumeVisibleRequests(recyclerView: RecyclerView) {
        // Posting defers the walk until after the pending layout pass.
        recyclerView.post {
            resumeVisibleList(recyclerView)
        }
    }

    private fun resumeVisibleList(recyclerView: RecyclerView) {
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) return
        val targets = mutableListOf<ImageView>()
        for (i in 0 until recyclerView.childCount) {
            collectAvatarTargets(recyclerView.getChildAt(i), targets)
        }
        targets.forEach { imageView ->
            val request = imageView.getTag(R.id.tag_avatar_request) as? AvatarRequest ?: return@forEach
            // Only views whose shown key still matches their stored request are reloaded.
            if (imageView.getTag(R.id.ivAvatar) != request.key) return@forEach
            load(imageView, request.urls, request.defaultAvatarRes)
        }
    }

    private fun collectAvatarTargets(view: View, out: MutableList<ImageView>) {
        if (view is ImageView && view.getTag(R.id.tag_avatar_request) is AvatarRequest) {
            out.add(view)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectAvatarTargets(view.getChildAt(i), out)
            }
        }
    }

    /**
     * Registers the view under its key and submits work only when the group holds exactly one
     * entry after pruning. E.g. a first view makes size 1 and submits; a second, different view
     * makes size 2 and just waits.
     */
    private fun startLoad(key: String, urls: List<String>, imageView: ImageView) {
        val shouldSubmit = synchronized(inFlightLock) {
            val targets = inFlightTargets.getOrPut(key) { mutableListOf() }
            targets.removeAll { ref ->
                val v = ref.get()
                // Drops views that were garbage-collected or rebound to another key.
                v == null || v.getTag(R.id.ivAvatar) != key
            }
            if (targets.none { it.get() === imageView }) {
                targets.add(WeakReference(imageView))
            }
            targets.size == 1
        }
        if (!shouldSubmit) return
        executor.execute {
            loadAndPost(key, urls)
        }
    }

    private fun findParentRecyclerView(view: View): RecyclerView? {
        var parent = view.parent
        while (parent is View) {
            if (parent is RecyclerView) return parent
            parent = parent.parent
        }
        return null
    }

    private fun shouldDeferForScrolling(imageView: ImageView): Boolean {
        val rv = findParentRecyclerView(imageView) ?: return false
        return rv.scrollState != RecyclerView.SCROLL_STATE_IDLE
    }

    /**
     * Walks the ContextWrapper chain to the first Activity; contexts with no Activity behind them
     * count as alive.
     */
    private fun isDestroyedActivityContext(context: Context): Boolean {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current.isFinishing || current.isDestroyed
            }
            current = current.baseContext
        }
        return false
    }

    /**
     * Glide refuses to start loads for a destroyed Activity, so Glide calls are skipped in that
     * case.
     */
    private fun canUseGlide(imageView: ImageView): Boolean {
        return !isDestroyedActivityContext(imageView.context)
    }

    private fun clearAnimatedRequest(imageView: ImageView) {
        if (!canUseGlide(imageView)) return
        runCatching {
            Glide.with(imageView).clear(imageView)
        }
    }

    /**
     * Checks the six-byte "GIF87a" or "GIF89a" signature; shorter input is never a GIF.
     */
    private fun isGif(bytes: ByteArray): Boolean {
        if (bytes.size < 6) return false
        return bytes[0] == 'G'.code.toByte() &&
            bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 'F'.code.toByte() &&
            bytes[3] == '8'.code.toByte() &&
            (bytes[4] == '9'.code.toByte() || bytes[4] == '7'.code.toByte()) &&
            bytes[5] == 'a'.code.toByte()
    }

    /**
     * Glide decodes and animates the GIF; the default drawable covers both loading and decode
     * failure.
     */
    private fun showAnimatedGif(imageView: ImageView, bytes: ByteArray, defaultAvatarRes: Int) {
        if (!canUseGlide(imageView)) return
        Glide.with(imageView)
            .asGif()
            .load(bytes)
            .override(TARGET_SIZE_PX, TARGET_SIZE_PX)
            .placeholder(defaultAvatarRes)
            .error(defaultAvatarRes)
            .into(imageView)
    }
    /**
     * Any non-200 status, timeout or I/O error yields null so loadPayload() tries the next URL.
     */
    private fun fetch(url: String): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection)
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Referer", refererFor(url))
            conn.setRequestProperty("User-Agent", COMMON_UA)
            conn.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.9")
            conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            conn.inputStream.use { input ->
                input.readBytes()
            }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Picks the Referer by host substring; every other host gets the same fallback.
     */
    private fun refererFor(url: String): String {
        return when {
            url.contains("bilinovel.com", ignoreCase = true) -> "https://www.bilinovel.com/"
            else -> "https://www.melvidex.com/"
        }
    }

    /**
     * Called on each load(); the directory is created once and a trim is queued only on the first
     * call.
     */
    private fun ensureDiskCache(context: Context) {
        if (diskDir == null) {
            diskDir = File(context.applicationContext.cacheDir, DISK_CACHE_DIR).apply { mkdirs() }
        }
        if (diskTrimStarted.compareAndSet(false, true)) {
            diskDir?.let { dir -> executor.execute { trimDiskCache(dir) } }
        }
    }

    /**
     * MD5 of the schema-prefixed URL, rendered as 32 lowercase hex characters.
     */
    private fun diskFileName(url: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
                .digest("$DISK_CACHE_SCHEMA:$url".toByteArray())
            digest.joinToString("") { byteToHex(it) }
        } catch (_: Exception) {
            "$DISK_CACHE_SCHEMA:${url.hashCode()}"
        }
    }

    private fun readDisk(url: String): ByteArray? {
        val dir = diskDir ?: return null
        val file = File(dir, diskFileName(url))
        // A zero-length file is treated as a miss.
        if (!file.exists() || file.length() == 0L) return null
        return try {
            // Refreshing the modification time makes trimming evict least recently read files
            // first.
            file.setLastModified(System.currentTimeMillis())
            file.readBytes()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Writes to a ".tmp" file and renames it, so readers never see a partly written image;
     * trimming ignores ".tmp" files.
     */
    private fun writeDisk(url: String, bytes: ByteArray) {
        val dir = diskDir ?: return
        val name = diskFileName(url)
        val target = File(dir, name)
        val tmp = File(dir, "$name.tmp")
        try {
            tmp.outputStream().use { output -> output.write(bytes) }
            if (target.exists()) target.delete()
            // A failed rename leaves no stray temp file; the image is just not cached.
            if (!tmp.renameTo(target)) {
                tmp.delete()
            }
        } catch (_: Exception) {
            try {
                tmp.delete()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Sorts oldest first and deletes until the total is under the limit. E.g. 18 MiB with a 3 MiB
     * oldest file: deleting it leaves 15 MiB and the loop stops.
     */
    private fun trimDiskCache(dir: File) {
        try {
            val files = dir.listFiles()
                ?.filter { it.isFile && !it.name.endsWith(".tmp") }
                ?.sortedBy { it.lastModified() }
                ?: return
            var total = files.sumOf { it.length() }
            if (total <= DISK_CACHE_MAX_BYTES) return
            for (file in files) {
                if (total <= DISK_CACHE_MAX_BYTES) break
                val len = file.length()
                // Only a successful delete lowers the running total.
                if (file.delete()) total -= len
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Doubles the factor while the half-size image still divides to at least the target. E.g.
     * 400×400 with target 96: 200/1 and 200/2 pass, 200/4=50 fails, so the result is 4 and the
     * decode is 100×100.
     */
    private fun computeInSampleSize(width: Int, height: Int, target: Int): Int {
        var inSampleSize = 1
        if (width > 0 && height > 0) {
            var w = width / 2
            var h = height / 2
            while (w / inSampleSize >= target && h / inSampleSize >= target) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun decodeSampled(bytes: ByteArray): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // First pass reads only dimensions; undecodable bytes leave them at -1, which yields a
            // sample size of 1 and a null second decode.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply {
                    inSampleSize = computeInSampleSize(bounds.outWidth, bounds.outHeight, TARGET_SIZE_PX)
                    // RGB_565 uses two bytes per pixel and drops alpha.
                    inPreferredConfig = Bitmap.Config.RGB_565
                },
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun byteToHex(byte: Byte): CharSequence {
        // Masking maps the signed byte to 0–255 so each byte is exactly two hex digits; e.g. -1
        // becomes "ff".
        return "%02x".format(byte.toInt() and 0xFF)
    }
}
