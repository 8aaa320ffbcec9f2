/*
 * Serves six controls of AuthorWorkManageActivity through one listener class: the index picks
 * which static handler gets the stored activity and the clicked view.
 */
package com.melvidex.bilinovel.author;

import android.view.View;

public final class WorkManageButtonListener implements View.OnClickListener {

   public final AuthorWorkManageActivity activity;
   public final int index;

   public WorkManageButtonListener(AuthorWorkManageActivity activity, int index) {
      this.index = index;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.index) {
      case 0:
         AuthorWorkManageActivity.onNavigationClick(this.activity, view);
         return;
      case 1:
         AuthorWorkManageActivity.onNewVolumeClick(this.activity, view);
         return;
      case 2:
         AuthorWorkManageActivity.onNewChapterClick(this.activity, view);
         return;
      case 3:
         AuthorWorkManageActivity.onDraftsClick(this.activity, view);
         return;
      case 4:
         AuthorWorkManageActivity.onEditNovelClick(this.activity, view);
         return;
      // Index 5 and any value outside 0 to 4 reach the toolbar more handler.
      default:
         AuthorWorkManageActivity.onToolbarMoreClick(this.activity, view);
      }
   }
}
