/*
 * Gives one click listener class four behaviours for the chapter editor: index chooses whether a
 * click goes to the navigation, save, publish or more handler of the stored activity, with the
 * clicked view passed along.
 */
package com.melvidex.bilinovel.author;

import android.view.View;

public final class ChapterEditorClickListener implements View.OnClickListener {

   public final AuthorChapterEditorActivity activity;
   public final int index;

   public ChapterEditorClickListener(AuthorChapterEditorActivity activity, int index) {
      this.index = index;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.index) {
      case 0:
         AuthorChapterEditorActivity.onNavigationClick(this.activity, view);
         return;
      case 1:
         AuthorChapterEditorActivity.onSaveClick(this.activity, view);
         return;
      case 2:
         AuthorChapterEditorActivity.onPublishClick(this.activity, view);
         return;
      // Index 3 and any larger or negative value reach the more handler.
      default:
         AuthorChapterEditorActivity.onMoreClick(this.activity, view);
      }
   }
}
