/*
 * Captures a position, a count and a text for a later call into the activity; the two constructors
 * differ only in parameter order, and that order alone sets index, so it decides which action
 * invoke() runs.
 */
package com.melvidex.bilinovel.author;

public final class WorkManageTask implements w3.a_2 {

   public final AuthorWorkManageActivity activity;
   public final int index;
   public final int position;
   public final int count;
   public final String text;

   public WorkManageTask(AuthorWorkManageActivity activity, int position, int count, String text) {
      this.index = 0;
      this.activity = activity;
      this.position = position;
      this.count = count;
      this.text = text;
   }

   /**
    * Swapping text and count here selects index 1, the move-chapter action; both values still land
    * in the same fields and reach the handler in the same order.
    */
   public WorkManageTask(AuthorWorkManageActivity activity, int position, String text, int count) {
      this.index = 1;
      this.activity = activity;
      this.position = position;
      this.text = text;
      this.count = count;
   }

   @Override
   public final Object invoke() {
      switch(this.index) {
      case 0:
         return AuthorWorkManageActivity.chapterEditAction(this.activity, this.position, this.count, this.text);
      default:
         AuthorWorkManageActivity host = this.activity;
         int chapterPosition = this.position;
         String chapterText = this.text;
         int chapterCount = this.count;
         return AuthorWorkManageActivity.promptMoveChapterAction(host, chapterPosition, chapterCount, chapterText);
      }
   }
}
