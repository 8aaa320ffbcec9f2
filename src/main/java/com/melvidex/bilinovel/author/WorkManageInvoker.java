/*
 * Binds the activity and one ChapterRequestEntity into a no-argument callable, and invoke() passes
 * both to one of six static action methods chosen by index, returning that method's result, so six
 * actions on the same entity share one class.
 */
package com.melvidex.bilinovel.author;

import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity;

public final class WorkManageInvoker implements w3.a_2 {

   public final AuthorWorkManageActivity activity;
   public final ChapterRequestEntity entity;
   public final int index;

   public WorkManageInvoker(AuthorWorkManageActivity activity, ChapterRequestEntity entity, int index) {
      this.index = index;
      this.activity = activity;
      this.entity = entity;
   }

   @Override
   public final Object invoke() {
      switch(this.index) {
      case 0:
         return AuthorWorkManageActivity.newChapterAction(this.activity, this.entity);
      case 1:
         return AuthorWorkManageActivity.uploadCoverAction(this.activity, this.entity);
      case 2:
         return AuthorWorkManageActivity.volumeMoreAction(this.activity, this.entity);
      case 3:
         return AuthorWorkManageActivity.renameVolumeAction(this.activity, this.entity);
      case 4:
         return AuthorWorkManageActivity.uploadVolumeCoverAction(this.activity, this.entity);
      // Index 5 and every index outside 0 to 4 lead to the delete confirmation.
      default:
         return AuthorWorkManageActivity.confirmDeleteVolumeAction(this.activity, this.entity);
      }
   }
}
