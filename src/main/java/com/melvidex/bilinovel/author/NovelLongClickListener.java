/*
 * Routes a long click to one of two static handlers and returns that handler's boolean as the
 * long-click result, which tells Android whether the event was consumed.
 */
package com.melvidex.bilinovel.author;

import android.view.View;

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity;
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity;

public final class NovelLongClickListener implements View.OnLongClickListener {

   // AuthorNovelListAdapter 或 AuthorWorkManageActivity
   public final Object receiver;
   /**
    * Cast to NovelResponseEntity for target 0 and to ChapterRequestEntity for any other target.
    */
   public final Object argument;
   public final int target;

   public NovelLongClickListener(Object receiver, int target, Object param) {
      this.target = target;
      this.receiver = receiver;
      this.argument = param;
   }

   @Override
   public final boolean onLongClick(View view) {
      switch(this.target) {
      case 0:
         NovelResponseEntity novel = (NovelResponseEntity)this.argument;
         return AuthorNovelListAdapter.Holder.dispatchLongClick((AuthorNovelListAdapter)this.receiver, novel, view);
      // Every non-zero target ends here, with receiver expected to be an AuthorWorkManageActivity.
      default:
         return AuthorWorkManageActivity.onVolumeLongClick((AuthorWorkManageActivity)this.receiver, (ChapterRequestEntity)this.argument, view);
      }
   }
}
