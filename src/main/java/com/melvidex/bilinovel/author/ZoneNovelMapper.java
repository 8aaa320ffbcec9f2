/*
 * A one-argument function that casts its input to NovelResponseEntity and passes it with the
 * activity to onManageNovel for index 0 or onNovelClick otherwise, returning that call's result.
 */
package com.melvidex.bilinovel.author;

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity;

public final class ZoneNovelMapper implements w3.l_2 {

   public final AuthorZoneActivity activity;
   public final int index;

   public ZoneNovelMapper(AuthorZoneActivity activity, int index) {
      this.index = index;
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object entity) {
      switch(this.index) {
      case 0:
         return AuthorZoneActivity.onManageNovel(this.activity, (NovelResponseEntity)entity);
      default:
         return AuthorZoneActivity.onNovelClick(this.activity, (NovelResponseEntity)entity);
      }
   }
}
