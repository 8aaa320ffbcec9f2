/*
 * Forwards a dialog click with a stored position to one of two activity handlers, and input holds
 * whatever that handler needs: an ArrayList of targets for index 0, an EditText for any other
 * index.
 */
package com.melvidex.bilinovel.author;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

public final class WorkManageInputDialogListener implements DialogInterface.OnClickListener {

   public final AuthorWorkManageActivity activity;
   /**
    * Typed as Object because its runtime class depends on index; a mismatch throws
    * ClassCastException only when the click arrives.
    */
   public final Object input;
   public final int position;
   public final int index;

   public WorkManageInputDialogListener(Object input, AuthorWorkManageActivity activity, int position, int index) {
      this.index = index;
      this.input = input;
      this.activity = activity;
      this.position = position;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.index) {
      case 0:
         ArrayList targets = (ArrayList)this.input;
         AuthorWorkManageActivity.onMoveTargetSelected(targets, this.activity, this.position, dialog, which);
         return;
      default:
         EditText editText = (EditText)this.input;
         AuthorWorkManageActivity.onRenameConfirmed(editText, this.activity, this.position, dialog, which);
      }
   }
}
