/*
 * Click handler whose one captured object is typed only as a context-menu listener. Mode 0 treats
 * that object as a Dialog to dismiss, and any other mode treats it as a RankingFragment whose back
 * action runs.
 */
package com.melvidex.bilinovel;

import android.app.Dialog;
import android.view.View;

public final class DialogClickListener2 implements View.OnClickListener {
    public final int mode;
    public final View.OnCreateContextMenuListener listener;

    public DialogClickListener2(View.OnCreateContextMenuListener onCreateContextMenuListener, int n) {
        this.mode = n;
        this.listener = onCreateContextMenuListener;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivity.dismissDialog((Dialog)this.listener, view);
                return;
            }
        }
        RankingFragment.onBackClicked((RankingFragment)this.listener, view);
    }
}
