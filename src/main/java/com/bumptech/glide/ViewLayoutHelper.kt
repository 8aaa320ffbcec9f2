/*
 * Gathers unrelated static helpers in a companion object, and leaves the instance side to
 * subclasses as abstract methods for position, margin, drag, swipe and dismiss behaviour. The
 * helpers cover drawable lookup, NaN-checked rounding, parcel writing, stream copying, null-aware
 * comparison, clearing ad-related storage, building a Bundle from preferences described in JSON,
 * quoting strings and tagging a view tree. They share no state. The only link between them is the
 * private Type enum, which readPrefsBundle uses to decode its type codes.
 */
package com.bumptech.glide

import adsclient.AdsClient
import adslog.AdLog
import adsruntime.AdsRuntime

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.allViews

import com.google.android.gms.internal.ads.AdEventStorage
import com.google.android.gms.internal.ads.AdFlags
import com.google.android.gms.internal.ads.AdStateStorage
import com.google.android.gms.internal.ads.AdStorageProvider
import com.melvidex.bilinovel.R

import drawables.DrawableManager

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.json.JSONArray
import org.json.JSONException

import viewtags.ListenerHolder

abstract class ViewLayoutHelper {
    companion object {

        @JvmStatic
        fun loadDrawable(context: Context, resId: Int): Drawable? =
            DrawableManager.get().getDrawable(context, resId)

        /**
         * Math.round would quietly turn NaN into 0, so NaN is rejected instead; halves round up,
         * so 2.5f gives 3 and -2.5f gives -2.
         */
        @JvmStatic
        fun roundToInt(f: Float): Int {
            if (f.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }

            return Math.round(f)
        }

        // Writes a presence marker (1 or 0) followed by the parcelable's own content
        @JvmStatic
        fun writeParcelable(parcel: Parcel, p: Parcelable?) {
            // The reader must first read the int marker to know whether any parcelable content
            // follows; flags 0 means no special write flags.
            if (p != null) {
                parcel.writeInt(1)
                p.writeToParcel(parcel, 0)
                return
            }
            parcel.writeInt(0)
        }

        /**
         * Copies in 8 KB chunks until read returns -1; a read of 0 bytes writes nothing and loops
         * again. Neither stream is closed here.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun copyStream(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(8 * 1024)
            var read = input.read(buffer)
            while (read >= 0) {
                output.write(buffer, 0, read)
                read = input.read(buffer)
            }
        }

        /**
         * Null sorts before any value. For example (null, x) gives -1, (x, null) gives 1, and the
         * same reference, including two nulls, gives 0.
         */
        @JvmStatic
        fun compareNullable(a: Comparable<Any?>?, b: Comparable<Any?>?): Int =
            when {
                a === b -> 0
                a == null -> -1 // left (a) is null
                b == null -> 1 // right (b) is null
                else -> a.compareTo(b)
            }

        /**
         * Both try blocks catch only IOException, so other exceptions from the storage calls
         * propagate to the caller.
         */
        @JvmStatic
        fun clearStorage(context: Context) {
            if ((AdsClient.instance.flagReader.read(AdFlags.DELETE_OFFLINE_UPLOAD_DB) as Boolean) && context != null) {
                context.deleteDatabase("OfflineUpload.db")
            }

            try {
                val toClear = AdStorageProvider.getInstance(context)
                val toClear2 = AdStateStorage.getInstance(context)
                val toClear3 = AdEventStorage.getInstance(context)
                // The provider is reset twice, first with false and then with true, each under a
                // lock on its class.
                synchronized(AdStorageProvider::class.java) {
                    toClear.reset(false)
                }
                synchronized(AdStorageProvider::class.java) {
                    toClear.reset(true)
                }
                toClear2.clear()
                toClear3.clear()
            } catch (e: IOException) {
                AdsRuntime.instance.errorReporter.report("clearStorageOnIdlessMode", e)
            }

            try {
                val preferences =
                    context.getSharedPreferences("query_info_shared_prefs", Context.MODE_PRIVATE)
                // A failed commit is turned into an IOException so that it reaches the same error
                // reporter under its own key.
                if (!preferences.edit().clear().commit()) {
                    throw IOException("Failed to remove query_info_shared_prefs")
                }
            } catch (e: IOException) {
                AdsRuntime.instance.errorReporter.report("clearStorageOnIdlessMode_scar", e)
            }
        }

        /**
         * Expects an array of objects with "bk" (bundle key), "sk" (preference key) and "type" (0
         * string, 1 number, 2 boolean). A null, empty or unparsable string returns Bundle.EMPTY.
         * Entries with a missing key or an unknown type are skipped.
         */
        @JvmStatic
        fun readPrefsBundle(context: Context, json: String?): Bundle {
            var jsonArray: JSONArray? = null
            if (!json.isNullOrEmpty()) {
                try {
                    jsonArray = JSONArray(json)
                } catch (e: JSONException) {
                    AdLog.error("JSON parsing error", e)
                }
            }
            if (jsonArray == null) {
                return Bundle.EMPTY
            }
            val bundle = Bundle()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i)
                val key = obj.optString("bk")
                val prefsKey = obj.optString("sk")
                val type = when (obj.optInt("type", -1)) {
                    0 -> Type.STRING
                    1 -> Type.INT
                    2 -> Type.BOOL
                    else -> Type.UNSPECIFIED
                }
                if (!key.isNullOrEmpty() && !prefsKey.isNullOrEmpty() && type != Type.UNSPECIFIED) {
                    // "n" reads key n from the default preferences, while "p/n" reads key n from
                    // the file p. With three or more parts the entry is skipped. For example,
                    // {"bk":"a","sk":"p/n","type":1} with n=5 in p puts int a=5.
                    val prefsInfo = prefsKey.split('/')
                    if (prefsInfo.isNotEmpty() && prefsInfo.size <= 2) {
                        val prefs = if (prefsInfo.size == 1) {
                            PreferenceManager.getDefaultSharedPreferences(context)
                        } else context.getSharedPreferences(prefsInfo[0], Context.MODE_PRIVATE)

                        prefs.all[prefsInfo.last()]?.let {
                            when (type) {
                                Type.STRING -> if (it is String) bundle.putString(key, it)
                                // Number type accepts Int, Long or Float and keeps the stored
                                // width; a stored value of the wrong kind is silently dropped.
                                Type.INT -> when (it) {
                                    is Int -> bundle.putInt(key, it)
                                    is Long -> bundle.putLong(key, it)
                                    is Float -> bundle.putFloat(key, it)
                                }
                                Type.BOOL -> if (it is Boolean) bundle.putBoolean(key, it)
                                else -> {}
                            }
                        }
                    }
                }
            }
            return bundle
        }

        /**
         * Wraps the value in double quotes and percent-encodes CR, LF and quote, so a"b followed
         * by a newline becomes "a%22b%0A".
         */
        @JvmStatic
        fun StringBuilder.appendEscapedString(value: String) {
            append('"')
            for (element in value) {
                when (element) {
                    '\r' -> append("%0D")
                    '\n' -> append("%0A")
                    '"' -> append("%22")
                    else -> append(element)
                }
            }
            append('"')
        }

        private enum class Type {
            UNSPECIFIED, STRING, INT, BOOL
        }

        @JvmStatic
        fun initViewTags(view: View) {
            for (child in view.allViews) {
                var holder = child.getTag(R.id.app_usage_stats) as ListenerHolder?
                if (holder == null) {
                    holder = ListenerHolder()
                    child.setTag(R.id.app_usage_stats, holder)
                }
                val listeners = holder.listeners
                // Stored listeners cannot be released and fail the cast
                if (-1 < listeners.lastIndex) {
                    throw ClassCastException()
                }
            }
        }
    }

    /**
     * Subclasses supply these; none of the companion helpers call them.
     */
    abstract fun getCurrentPosition(): Int

    abstract fun getFraction(parentWidth: Int): Float

    abstract fun getMinPosition(): Int

    abstract fun getMaxPosition(): Int

    abstract fun getDefaultPosition(): Int

    abstract fun getViewOffset(parent: View): Int

    abstract fun getSwipeOffset(): Int

    abstract fun getParentOffset(parent: CoordinatorLayout): Int

    abstract fun setStartMargin(p: ViewGroup.MarginLayoutParams, margin: Int)
    abstract fun getStartMargin(p: ViewGroup.MarginLayoutParams): Int
    abstract fun getEndMargin(p: ViewGroup.MarginLayoutParams): Int

    abstract fun setMargins(p: ViewGroup.MarginLayoutParams, start: Int, end: Int)

    abstract fun isOutOfRange(value: Float): Boolean

    abstract fun setPosition(position: Int)

    abstract fun setDragEnabled(enabled: Boolean)

    abstract fun setSwipeEnabled(enabled: Boolean)

    abstract fun setSwipeDirection(direction: Int)

    abstract fun onDragOutside()

    abstract fun isDragging(): Boolean

    abstract fun canDismissView(child: View): Boolean

    abstract fun isWithinBounds(x: Float, y: Float): Boolean

    abstract fun setState(newState: Int)

    abstract fun onTypefaceLoaded(typeface: Typeface, synchronous: Boolean)

    abstract fun shouldDismiss(child: View, yvel: Float): Boolean
}
