/*
 * Carries one novel, the activity and a k_2 value into a click, and passes all three plus the view
 * to one of four AuthorZoneActivity handlers chosen by index.
 */
package com.melvidex.bilinovel.author;

import android.view.View;

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity;

import f.k_2;

public final class ZoneNovelClickListener implements View.OnClickListener {

   /**
    * Stored only to be handed to the chosen handler; this class never calls it.
    */
   public final k_2 listener;
   public final AuthorZoneActivity activity;
   public final NovelResponseEntity novel;
   public final int index;

   public ZoneNovelClickListener(k_2 listener, AuthorZoneActivity activity, NovelResponseEntity novel, int index) {
      this.index = index;
      this.listener = listener;
      this.activity = activity;
      this.novel = novel;
   }

   @Override
   public final void onClick(View view) {
      switch(this.index) {
      case 0:
         AuthorZoneActivity.onManageChaptersClick(this.listener, this.activity, this.novel, view);
         return;
      case 1:
         AuthorZoneActivity.onEditInfoClick(this.listener, this.activity, this.novel, view);
         return;
      case 2:
         AuthorZoneActivity.onRewardRecordsClick(this.listener, this.activity, this.novel, view);
         return;
      // Index 3 and any value outside 0 to 2 reach the hide handler.
      default:
         AuthorZoneActivity.onHideNovelClick(this.listener, this.activity, this.novel, view);
      }
   }
}
