/*
 * Packs the arguments of one of two deferred calls into a single function object, so one class can
 * serve as either a user-profile callback or a volume-load failure callback. Each constructor
 * fixes kind and stores its arguments in shared untyped fields. invoke later casts them back and
 * forwards them, with its own argument, to UserFragment.bindUserEntity or
 * VolumeFragment.onLoadVolumesFailed, and returns that call's result.
 */
package com.melvidex.bilinovel.User

import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.catalogFragment.CatalogRefreshLayout
import com.melvidex.bilinovel.catalogFragment.VolumeFragment
import com.melvidex.bilinovel.http.NetworkRequestUtil
import java.io.Serializable

// kind 0: binds a loaded user profile, kind 1: handles a failed volume load
class FragmentCallback : (Any?) -> Any? {
    /**
     * Only the chosen constructor sets this. invoke treats 0 as the profile path and every other
     * value as the failure path.
     */
    val kind: Int
    val fragment: Fragment
    val view: View
    val payload: Serializable
    val container: Any
    val image: View
    val label: TextView
    val titleView: View
    val subtitleView: View
    val extra: Any

    constructor(
        fragment: UserFragment,
        view: View,
        payloadLabel: String,
        preferences: SharedPreferences,
        imageView: ImageView,
        statLabel: TextView,
        name: TextView,
        timeNav: TextView,
        timeCat: TextView
    ) {
        kind = 0
        this.fragment = fragment
        this.view = view
        payload = payloadLabel
        container = preferences
        image = imageView
        label = statLabel
        titleView = name
        subtitleView = timeNav
        extra = timeCat
    }

    /**
     * Fields are filled in a different order than the parameters, and invoke reads them back in
     * its own order. Any change here must be matched there, or the casts in invoke throw or views
     * land in the wrong slots.
     */
    constructor(
        progressOverlay: kotlin.jvm.internal.o_2,
        refreshInvoker: CatalogRefreshLayout,
        errorView: View,
        emptyView: View,
        titleHeader: TextView,
        spinnerReset: NetworkRequestUtil,
        fragment: VolumeFragment,
        swipeRefresh: View,
        catalogScroller: RecyclerView
    ) {
        kind = 1
        this.fragment = fragment
        this.view = errorView
        payload = progressOverlay
        container = refreshInvoker
        image = catalogScroller
        titleView = emptyView
        subtitleView = swipeRefresh
        label = titleHeader
        extra = spinnerReset
    }

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                // The argument must be a UserEntity here and a Throwable on the other path; any
                // other type throws ClassCastException.
                val entity = arg as UserEntity
                UserFragment.bindUserEntity(
                    fragment as UserFragment,
                    view,
                    payload as String,
                    container as SharedPreferences,
                    image as ImageView,
                    label,
                    titleView as TextView,
                    subtitleView as TextView,
                    extra as TextView,
                    entity
                )
            }

            else -> VolumeFragment.onLoadVolumesFailed(
                fragment as VolumeFragment,
                view,
                payload as kotlin.jvm.internal.o_2,
                container as CatalogRefreshLayout,
                image as RecyclerView,
                titleView,
                subtitleView,
                label,
                extra as NetworkRequestUtil,
                arg as Throwable
            )
        }
    }
}
