/*
 * One object answers three kinds of callback for AuthorWorkManageActivity: a(Object) receives a
 * result and routes it by target, c() calls the refresh handler, and onMenuItemClick forwards the
 * menu item and returns the handler's boolean. Only a(Object) reads target.
 */
package com.melvidex.bilinovel.author;

import android.net.Uri;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.k_2;

import k.h1_2;

// 同时充当结果回调、菜单点击与下拉刷新的监听
public final class WorkManageCallback implements androidx.activity.result.b_2, h1_2, k_2 {

   public final AuthorWorkManageActivity activity;
   public final int target;

   public WorkManageCallback(AuthorWorkManageActivity activity, int target) {
      this.target = target;
      this.activity = activity;
   }

   @Override
   public void a(Object result) {
      // Targets 1 and 2 are not matched, so they, like 5 and above, take the default branch and
      // must carry a Uri or the cast throws.
      switch(this.target) {
      case 0:
         AuthorWorkManageActivity.onEditorResult(this.activity, (androidx.activity.result.a_2)result);
         return;
      case 3:
         AuthorWorkManageActivity.onEditNovelResult(this.activity, (androidx.activity.result.a_2)result);
         return;
      case 4:
         AuthorWorkManageActivity.onVolumeCoverPicked(this.activity, (Uri)result);
         return;
      default:
         AuthorWorkManageActivity.onNewVolumeCoverPicked(this.activity, (Uri)result);
      }
   }

   @Override
   public void c() {
      AuthorWorkManageActivity.onRefresh(this.activity);
   }

   @Override
   public boolean onMenuItemClick(MenuItem item) {
      return AuthorWorkManageActivity.onMenuItemSelected(this.activity, item);
   }
}
