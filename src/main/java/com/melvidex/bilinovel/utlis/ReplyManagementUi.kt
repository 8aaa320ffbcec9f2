/*
 * Shows a popup of reply actions anchored to a view, with edit and delete entries chosen by the
 * editable and manageable flags. Delete goes through a ContentDeletionUi whose callback passes
 * selectedId to onDeleted. The instance observes the activity lifecycle, so its popup is dismissed
 * on destroy.
 */
package com.melvidex.bilinovel.utlis

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ListPopupWindow

class ReplyManagementUi(
    private val activity: AppCompatActivity,
    private val type: String,
    private val topicId: Long,
    private val onDeleted: (Long) -> Unit
) : DefaultLifecycleObserver {

    /**
     * The lambda reads selectedId when it runs, which is why the delete entry stores the id before
     * calling confirm.
     */
    private val deletion = ContentDeletionUi(activity) { onDeleted(selectedId) }

    private var selectedId = 0L
    private var popup: ListPopupWindow? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        popup?.dismiss()
        popup = null
    }

    fun show(
        anchor: View,
        id: Long,
        editable: Boolean,
        manageable: Boolean,
        onEdit: () -> Unit
    ) {
        if (!editable && !manageable) {
            return
        }
        val items = buildList<Pair<String, () -> Unit>> {
            if (editable) {
                add(Pair("编辑", onEdit))
            }
            if (manageable) {
                add(Pair("删除") {
                    selectedId = id
                    deletion.confirm(type, id, topicId)
                })
            }
        }
        // Closing the previous popup keeps at most one open per instance.
        popup?.dismiss()
        popup = ContentActionPopup.show(anchor, items)
    }
}
