package com.melvidex.bilinovel.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.melvidex.bilinovel.R

/** Shows the user's avatar on the "me" item of the home navigation bar of the given activity. */
object HomeNavigationAvatar {

    fun update(context: Context, uid: Long?, version: Int?, url: String?) {
        var current: Context? = context
        while (current != null && current !is Activity) {
            current = (current as? ContextWrapper)?.baseContext
        }
        val navigation = (current as? Activity)
            ?.findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView) ?: return
        navigation.setUserAvatar(uid, version, url)
    }
}
