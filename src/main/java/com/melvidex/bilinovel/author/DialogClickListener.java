/*
 * Sends a click to a static handler that receives the stored dialog and the view; indices 0 and 1
 * pick two handlers on AuthorWorkManageActivity, and every other index picks the
 * AuthorZoneActivity one.
 */
package com.melvidex.bilinovel.author;

import android.app.Dialog;
import android.view.View;

public final class DialogClickListener implements View.OnClickListener {

   public final Dialog dialog;
   public final int index;

   public DialogClickListener(Dialog dialog, int index) {
      this.index = index;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      switch(this.index) {
      case 0:
         AuthorWorkManageActivity.onCancelVolumeDialogClick(this.dialog, view);
         return;
      case 1:
         AuthorWorkManageActivity.onDismissDialogClick(this.dialog, view);
         return;
      default:
         AuthorZoneActivity.onDialogDismissClick(this.dialog, view);
      }
   }
}
