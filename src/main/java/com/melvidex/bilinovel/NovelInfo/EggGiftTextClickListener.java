/*
 * Forwards plus or minus clicks on the egg gift quantity to static handlers that act on the stored
 * EditText.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;
import android.widget.EditText;

public final class EggGiftTextClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final EditText editText;

    public EggGiftTextClickListener(final EditText editText, final int id) {
        this.id = id;
        this.editText = editText;
    }

    @Override
    public final void onClick(final View view) {
        // A non-zero id increments; 0 decrements.
        if (this.id != 0) {
            EggGiftBottomSheetFragment.onPlusClick(this.editText, view);
        }
        else {
            EggGiftBottomSheetFragment.onMinusClick(this.editText, view);
        }
    }
}
