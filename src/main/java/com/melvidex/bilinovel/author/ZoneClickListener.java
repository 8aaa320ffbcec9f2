/*
 * Handles two clicks of AuthorZoneActivity with one class: index 0 calls the retry handler, and
 * every other index the back handler, each given the activity and the view.
 */
package com.melvidex.bilinovel.author;

import android.view.View;

public final class ZoneClickListener implements View.OnClickListener {

   public final AuthorZoneActivity activity;
   public final int index;

   public ZoneClickListener(AuthorZoneActivity activity, int index) {
      this.index = index;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.index) {
      case 0:
         AuthorZoneActivity.onRetryClick(this.activity, view);
         return;
      default:
         AuthorZoneActivity.onBackClick(this.activity, view);
      }
   }
}
