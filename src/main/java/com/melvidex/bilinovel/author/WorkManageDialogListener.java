/*
 * Forwards a dialog button click, with the stored list position, the dialog and which, to a
 * delete-confirmation handler of the activity: index 0 reaches the volume handler and any other
 * index the chapter handler.
 */
package com.melvidex.bilinovel.author;

import android.content.DialogInterface;

public final class WorkManageDialogListener implements DialogInterface.OnClickListener {

   public final AuthorWorkManageActivity activity;
   public final int position;
   public final int index;

   public WorkManageDialogListener(AuthorWorkManageActivity activity, int position, int index) {
      this.index = index;
      this.activity = activity;
      this.position = position;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.index) {
      case 0:
         AuthorWorkManageActivity.onDeleteVolumeConfirmed(this.activity, this.position, dialog, which);
         return;
      default:
         AuthorWorkManageActivity.onDeleteChapterConfirmed(this.activity, this.position, dialog, which);
      }
   }
}
