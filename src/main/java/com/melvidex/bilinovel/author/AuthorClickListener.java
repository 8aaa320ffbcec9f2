/*
 * Routes a view click to one of three static handlers chosen by target, casting extra and entity
 * to the types that handler expects: a Dialog and an AuthorDialogAction for 0, an
 * AuthorNovelListAdapter and a NovelResponseEntity for 1, and the activity and a
 * ChapterRequestEntity otherwise.
 */
package com.melvidex.bilinovel.author;

import android.app.Dialog;
import android.view.View;

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity;
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity;

public final class AuthorClickListener implements View.OnClickListener {

   public final Object extra;
   public final Object entity;
   /**
    * Any value other than 0 or 1 takes the default branch, so extra and entity must then match the
    * types cast there.
    */
   public final int target;

   public AuthorClickListener(Object extra, int target, Object entity) {
      this.target = target;
      this.extra = extra;
      this.entity = entity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.target) {
      case 0:
         AuthorWorkManageActivity.AuthorDialogAction action = (AuthorWorkManageActivity.AuthorDialogAction)this.entity;
         AuthorWorkManageActivity.onActionRowClick((Dialog)this.extra, action, view);
         return;
      case 1:
         NovelResponseEntity novel = (NovelResponseEntity)this.entity;
         AuthorNovelListAdapter.Holder.dispatchClick((AuthorNovelListAdapter)this.extra, novel, view);
         return;
      default:
         AuthorWorkManageActivity.onVolumeCoverClick((AuthorWorkManageActivity)this.extra, (ChapterRequestEntity)this.entity, view);
      }
   }
}
