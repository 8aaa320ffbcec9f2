/*
 * Routes a view click, together with a stored position, to one of three static handlers selected
 * by target. Targets 0 and 1 treat receiver as the AuthorWorkManageActivity and argument as a
 * ChapterRequestEntity; every other target treats receiver as a String and argument as a List.
 */
package com.melvidex.bilinovel.author;

import android.view.View;

import com.melvidex.bilinovel.MainFragmentPager.CirclePostImageAdapter;
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity;

import java.util.List;

public final class ChapterClickListener implements View.OnClickListener {

   // AuthorWorkManageActivity 或 String
   public final Object receiver;
   public final Object argument;
   public final int target;
   /**
    * Forwarded unchanged as the position argument of every handler.
    */
   public final int position;

   /**
    * Parameter order differs from field order: param becomes argument, and target comes last,
    * after position.
    */
   public ChapterClickListener(Object receiver, Object param, int position, int target) {
      this.target = target;
      this.receiver = receiver;
      this.argument = param;
      this.position = position;
   }

   @Override
   public final void onClick(View view) {
      switch(this.target) {
      case 0:
         ChapterRequestEntity chapter = (ChapterRequestEntity)this.argument;
         AuthorWorkManageActivity.onChapterMoreClick((AuthorWorkManageActivity)this.receiver, chapter, this.position, view);
         return;
      case 1:
         ChapterRequestEntity editedChapter = (ChapterRequestEntity)this.argument;
         AuthorWorkManageActivity.onChapterEditClick((AuthorWorkManageActivity)this.receiver, editedChapter, this.position, view);
         return;
      default:
         List images = (List)this.argument;
         CirclePostImageAdapter.ImageViewHolder.onImageClick((String)this.receiver, images, this.position, view);
      }
   }
}
