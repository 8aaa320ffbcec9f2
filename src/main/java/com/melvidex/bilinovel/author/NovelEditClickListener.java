/*
 * Lets one listener class serve four controls of AuthorNovelEditActivity: indices 0 to 2 pick the
 * navigation, small-image pick and save handlers, and every other index the hide handler, each
 * given the stored activity and the clicked view.
 */
package com.melvidex.bilinovel.author;

import android.view.View;

public final class NovelEditClickListener implements View.OnClickListener {

   public final AuthorNovelEditActivity activity;
   public final int index;

   public NovelEditClickListener(AuthorNovelEditActivity activity, int index) {
      this.index = index;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.index) {
      case 0:
         AuthorNovelEditActivity.onNavigationClick(this.activity, view);
         return;
      case 1:
         AuthorNovelEditActivity.onPickSmallClick(this.activity, view);
         return;
      case 2:
         AuthorNovelEditActivity.onSaveClick(this.activity, view);
         return;
      default:
         AuthorNovelEditActivity.onHideClick(this.activity, view);
      }
   }
}
