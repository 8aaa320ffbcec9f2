package com.melvidex.bilinovel.utlis

import androidx.lifecycle.viewmodel.CreationExtras
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * BottomSheet base whose dismiss() allows state loss.
 */
abstract class StateSafeBottomSheetDialogFragment : BottomSheetDialogFragment() {

    final override fun dismiss() {
        // Does not throw when called after the state has been saved.
        super.dismissAllowingStateLoss()
    }

    /**
     * View models made by the default factory get no creation extras from this fragment.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty
}
