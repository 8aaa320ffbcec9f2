/*
 * Forwards a dialog button click, with the dialog and which, to a hide-confirmation handler; index
 * 0 casts host to AuthorNovelEditActivity and any other index casts it to
 * AuthorWorkManageActivity, so host must match the index or the cast throws.
 */
package com.melvidex.bilinovel.author;

import android.content.DialogInterface;

public final class NovelDialogClickListener implements DialogInterface.OnClickListener {

   public final f.n host;
   public final int index;

   public NovelDialogClickListener(f.n host, int index) {
      this.index = index;
      this.host = host;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.index) {
      case 0:
         AuthorNovelEditActivity.onHideConfirmed((AuthorNovelEditActivity)this.host, dialog, which);
         return;
      default:
         AuthorWorkManageActivity.onHideNovelConfirmed((AuthorWorkManageActivity)this.host, dialog, which);
      }
   }
}
