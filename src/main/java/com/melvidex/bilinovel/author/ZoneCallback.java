/*
 * Bridges two callbacks to AuthorZoneActivity: a(Object) casts the result and passes it to
 * onEditResult, and c() calls onRetry; it keeps no state beyond the activity.
 */
package com.melvidex.bilinovel.author;

import androidx.swiperefreshlayout.widget.k_2;

public final class ZoneCallback implements k_2, androidx.activity.result.b_2 {

   public final AuthorZoneActivity activity;

   public ZoneCallback(AuthorZoneActivity activity) {
      this.activity = activity;
   }

   @Override
   public void a(Object result) {
      AuthorZoneActivity.onEditResult(this.activity, (androidx.activity.result.a_2)result);
   }

   @Override
   public void c() {
      AuthorZoneActivity.onRetry(this.activity);
   }
}
