/*
 * Routes a dialog click to one of three static handlers picked by target, forwarding the dialog
 * and the clicked index which. Targets 0 and 1 expect extra to be a List and item the
 * AuthorWorkManageActivity; any other target reverses the roles, with extra the AuthorZoneActivity
 * and item a NovelResponseEntity.
 */
package com.melvidex.bilinovel.author;

import android.content.DialogInterface;

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity;

import java.util.List;

public final class AuthorDraftDialogListener implements DialogInterface.OnClickListener {

   public final Object extra;
   public final Object item;
   public final int target;

   public AuthorDraftDialogListener(Object extra, int target, Object item) {
      this.target = target;
      this.extra = extra;
      this.item = item;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.target) {
      case 0:
         AuthorWorkManageActivity$openDraftPicker$1.deleteDraftItem((List)this.extra, (AuthorWorkManageActivity)this.item, dialog, which);
         return;
      case 1:
         AuthorWorkManageActivity$openDraftPicker$1.editDraftItem((List)this.extra, (AuthorWorkManageActivity)this.item, dialog, which);
         return;
      default:
         AuthorZoneActivity.onConfirmHideClick((AuthorZoneActivity)this.extra, (NovelResponseEntity)this.item, dialog, which);
      }
   }
}
