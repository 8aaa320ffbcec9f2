/*
 * Keeps a text field, the AuthorWorkManageActivity and a dialog, and on click hands all three plus
 * the clicked view to one of two static handlers: index 0 to onCreateVolumeClick and any other
 * index to onCreateVolumeWithCoverClick.
 */
package com.melvidex.bilinovel.author;

import android.app.Dialog;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

public final class WorkDialogClickListener implements View.OnClickListener {

   public final AuthorWorkManageActivity activity;
   public final TextInputEditText text;
   public final Dialog dialog;
   public final int index;

   public WorkDialogClickListener(TextInputEditText text, AuthorWorkManageActivity activity, Dialog dialog, int index) {
      this.index = index;
      this.text = text;
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      switch(this.index) {
      case 0:
         AuthorWorkManageActivity.onCreateVolumeClick(this.text, this.activity, this.dialog, view);
         return;
      default:
         AuthorWorkManageActivity.onCreateVolumeWithCoverClick(this.text, this.activity, this.dialog, view);
      }
   }
}
