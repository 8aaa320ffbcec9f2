/*
 * Loads remote images into views through Glide, and every network URL carries Referer, User-Agent,
 * Accept and Accept-Language headers that buildRefererHeaders picks by host. loadWithReferer and
 * loadBitmapWithReferer show a bundled cover drawable when the URL is empty or the load fails, and
 * loadWithReferer can also chain one backup URL. An avatar URL is either a supplied URL versioned
 * by versionAvatarUrl or one built from the user id. buildAvatarFallbackUrls expands it into
 * primary and mirror variants, and that list goes to AvatarLoader for loading or eviction.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.melvidex.bilinovel.R

private const val AVATAR_URL_PREFIX = "https://www.primary-books.example/files/system/avatar/"

private const val BILINOVEL_AVATAR_PREFIX = "https://www.primary-books.example/files/system/avatar/"

private const val MELVIDEX_AVATAR_PREFIX = "https://www.mirror-books.example/files/system/avatar/"

private const val REFERER_BILINOVEL_URL = "https://www.primary-books.example/"

private const val REFERER_MELVIDEX_URL = "https://www.mirror-books.example/"

private const val DEFAULT_REFERER_URL = "https://www.mirror-books.example/"

private const val COMMON_AVATAR_UA =
	"Mozilla/5.0 (Linux; Android 13; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

/**
 * Every request built by buildAvatarRequest is decoded at this square pixel size.
 */
private const val AVATAR_DECODE_SIZE_PX = 96

fun ImageView.loadWithReferer(
	url: String,
	errorResId: Int? = null,
	usePlaceholder: Boolean = false,
	maxDecodeSizePx: Int? = null,
	fallbackUrl: String? = null,
	previewDrawable: Drawable? = null,
	onResourceReady: ((Drawable) -> Unit)? = null
) {
	// This resource serves as the error drawable, as the placeholder when usePlaceholder is set,
	// and as the last step of the backup request.
	val effectiveErrorRes = errorResId ?: R.drawable.book_cover_no

	// Both URLs are trimmed, and a blank url falls back to fallbackUrl. For url "  " and
	// fallbackUrl " x " the primary becomes "x". The backup below then equals the primary, so no
	// backup request is added.
	val primaryUrl = url.trim().ifEmpty { fallbackUrl?.trim().orEmpty() }
	// With no usable URL, the bundled cover is loaded as the resource itself, so no network
	// request or backup follows.
	val request = (if (primaryUrl.isEmpty()) {
		Glide.with(context)
			.asDrawable()
			.load(R.drawable.book_cover_no)
	} else {
		Glide.with(context)
			.asDrawable()
			.load(GlideUrl(primaryUrl, buildRefererHeaders(primaryUrl)))
	}).dontAnimate()

	// A positive maxDecodeSizePx is passed to override as both width and height; null, zero or a
	// negative value skips the call.
	maxDecodeSizePx?.takeIf { it > 0 }?.let { request.override(it, it) }

	// previewDrawable wins over usePlaceholder when both are given.
	if (previewDrawable != null) {
		request.placeholder(previewDrawable)
	} else if (usePlaceholder) {
		request.placeholder(effectiveErrorRes)
	}
	request.error(effectiveErrorRes)

	// A distinct fallback URL is tried when the primary request fails
	val backupUrl = fallbackUrl?.trim()?.takeUnless { it.isEmpty() || it == primaryUrl }
	// The backup request gets headers chosen for its own host and the same decode cap, and ends in
	// effectiveErrorRes if it fails too.
	backupUrl?.let { target ->
		val thumb = Glide.with(context)
			.asDrawable()
			.load(GlideUrl(target, buildRefererHeaders(target)))
			.dontAnimate()
			.error(effectiveErrorRes)
		maxDecodeSizePx?.takeIf { it > 0 }?.let { thumb.override(it, it) }
		request.error(thumb)
	}

	if (onResourceReady != null) {
		// Both callbacks return false, so Glide still handles the target as usual and the callback
		// only observes the drawable.
		request.addListener(object : RequestListener<Drawable> {
			override fun onLoadFailed(
				e: GlideException?,
				model: Any?,
				target: Target<Drawable>,
				isFirstResource: Boolean
			) = false

			override fun onResourceReady(
				resource: Drawable,
				model: Any,
				target: Target<Drawable>?,
				dataSource: DataSource,
				isFirstResource: Boolean
			): Boolean {
				onResourceReady.invoke(resource)
				return false
			}

		})
	}

	request.into(this)
}

/**
 * For a primary-host avatar URL such as prefix + "12/12345.jpg?v=3", the list is that URL followed
 * by the same path under the mirror prefix, and the reverse for a mirror URL. A blank input gives
 * an empty list.
 */
private fun buildAvatarFallbackUrls(rawUrl: String): List<String> {
	val list = mutableListOf<String>()

	val primaryUrl = rawUrl.trim()
	if (primaryUrl.isNotEmpty()) {
		list += primaryUrl
		if (primaryUrl.startsWith(BILINOVEL_AVATAR_PREFIX)) {
			list += primaryUrl.replace(BILINOVEL_AVATAR_PREFIX, MELVIDEX_AVATAR_PREFIX)
		} else if (primaryUrl.startsWith(MELVIDEX_AVATAR_PREFIX)) {
			list += primaryUrl.replace(MELVIDEX_AVATAR_PREFIX, BILINOVEL_AVATAR_PREFIX)
		}
	}

	// distinct drops repeats while keeping the primary URL first.
	return list.distinct()
}

fun ImageView.loadUserAvatar(
	userId: Long?,
	avatar: Int? = null,
	avatarUrl: String? = null,
	defaultAvatarRes: Int = R.drawable.noauthor
) {
	// An explicit avatarUrl takes precedence over the URL derived from userId and the avatar
	// version.
	val primaryUrl = versionAvatarUrl(avatarUrl, avatar) ?: buildUserAvatarUrl(userId, avatar)
	if (primaryUrl.isNullOrEmpty()) {
		// An empty list is still handed to AvatarLoader together with the default resource.
		AvatarLoader.load(this, emptyList(), defaultAvatarRes)
		return
	}

	val fallbackUrls = buildAvatarFallbackUrls(primaryUrl)
	AvatarLoader.load(this, fallbackUrls, defaultAvatarRes)
}

private fun requestAvatarWithFallback(
	imageView: ImageView,
	urls: List<String>,
	index: Int
) {
	// An index outside urls shows the default avatar directly, and that includes an empty list.
	if (index < 0 || index >= urls.size) {
		imageView.setImageResource(R.drawable.noauthor)
		return
	}
	buildAvatarRequest(imageView, urls, index)
		.placeholder(R.drawable.noauthor)
		.into(imageView)
}

/**
 * Builds the chain recursively, so each URL's error request is the next URL. With two URLs,
 * urls[0] falls back to urls[1], which falls back to noauthor. The index must lie within urls.
 */
private fun buildAvatarRequest(
	imageView: ImageView,
	urls: List<String>,
	index: Int
): RequestBuilder<Drawable> {
	val targetUrl = urls[index]
	val request = Glide.with(imageView)
			.asDrawable()
			.load(GlideUrl(targetUrl, buildRefererHeaders(targetUrl)))
			.override(AVATAR_DECODE_SIZE_PX, AVATAR_DECODE_SIZE_PX)
			.format(DecodeFormat.PREFER_RGB_565)
			.disallowHardwareConfig()
			.dontAnimate()

		return if (index < urls.lastIndex) {
				request.error(buildAvatarRequest(imageView, urls, index + 1))
		} else {
				request.error(R.drawable.noauthor)
		}
}


fun buildRefererHeaders(url: String): LazyHeaders {
	val targetUrlOrReferer = url
	// The primary host is checked first, so a URL naming both hosts gets the primary Referer.
	// Unknown hosts get the mirror Referer.
	val referer = when {
		targetUrlOrReferer.contains("primary-books.example", ignoreCase = true) -> {
			REFERER_BILINOVEL_URL
		}

		targetUrlOrReferer.contains("mirror-books.example", ignoreCase = true) -> {
			REFERER_MELVIDEX_URL
		}

		else -> DEFAULT_REFERER_URL
	}
	return LazyHeaders.Builder()
		.addHeader("Referer", referer)
		.addHeader("User-Agent", COMMON_AVATAR_UA)
		.addHeader("Accept", "image/webp,image/apng,image/*,*/*;q=0.9")
		.addHeader("Accept-Language", "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7")
		.build()
}

/**
 * Returns null unless userId and avatar are both positive. For userId 12345 and avatar 3 the path
 * becomes "12/12345.jpg?v=3", with 12345 / 1000 = 12 as the folder.
 */
fun buildUserAvatarUrl(userId: Long?, avatar: Int?): String? {
	if (userId == null || userId <= 0L) return null
	val avatarVersion = avatar ?: return null
	if (avatarVersion <= 0) return null
	return AVATAR_URL_PREFIX + "${userId / 1000}/$userId.jpg?v=$avatarVersion"
}

fun evictUserAvatarCache(context: Context, userId: Long?, avatar: Int?) {
	// Only the id-derived URL and its mirror variant are evicted, not a custom avatarUrl. Any
	// exception from clearing Glide's memory cache is swallowed.
	val url = buildUserAvatarUrl(userId, avatar) ?: return
	AvatarLoader.evict(buildAvatarFallbackUrls(url))
	runCatching {
		Glide.get(context.applicationContext).clearMemory()
	}
}

/**
 * A blank rawUrl gives null, and a missing or non-positive avatar returns the trimmed URL
 * unchanged.
 */
fun versionAvatarUrl(rawUrl: String?, avatar: Int?): String? {
	val avatarUrl = rawUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
	if (avatar == null || avatar <= 0) return avatarUrl
	// Every existing v= value is replaced and its ? or & separator is kept. For avatar 5,
	// "a.jpg?x=1&v=2" becomes "a.jpg?x=1&v=5", and "a.jpg" becomes "a.jpg?v=5".
	val avatarVersionRegex = Regex("([?&])v=[^&#]*")
	return if (avatarVersionRegex.containsMatchIn(avatarUrl)) {
		avatarUrl.replace(avatarVersionRegex) { match -> "${match.groupValues[1]}v=$avatar" }
	} else {
		val separator = if (avatarUrl.contains('?')) '&' else '?'
		"$avatarUrl${separator}v=$avatar"
	}
}

/**
 * The receiver supplies only the Glide context, and the bitmap goes into the given Target. Unlike
 * loadWithReferer, the url is not trimmed.
 */
fun ImageView.loadBitmapWithReferer(
    url: String,
    errorResId: Int? = null,
	request: Target<Bitmap>,
) {
    val bitmapRequest = if (url.isEmpty()) {
        Glide.with(context)
            .asBitmap()
            .load(R.drawable.book_cover_no)
    } else {
        Glide.with(context)
            .asBitmap()
            .load(GlideUrl(url, buildRefererHeaders(url)))
    }
	// The same resource serves as both placeholder and error image.
	val errorId = errorResId ?: R.drawable.book_cover_no
    bitmapRequest
        .placeholder(errorId)
        .error(errorId)
        .into(request)
}
