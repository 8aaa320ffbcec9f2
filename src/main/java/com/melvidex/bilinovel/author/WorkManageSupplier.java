/*
 * A no-argument callable over the activity alone: invoke() returns the result of editNovelAction
 * for index 0 and of hideNovelAction for any other index.
 */
package com.melvidex.bilinovel.author;

public final class WorkManageSupplier implements w3.a_2 {

   public final AuthorWorkManageActivity activity;
   public final int index;

   public WorkManageSupplier(AuthorWorkManageActivity activity, int index) {
      this.index = index;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      switch(this.index) {
      case 0:
         return AuthorWorkManageActivity.editNovelAction(this.activity);
      default:
         return AuthorWorkManageActivity.hideNovelAction(this.activity);
      }
   }
}
