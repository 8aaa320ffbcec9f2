/*
 * Holds a RecyclerView and an index, and its b method passes the view plus both call arguments to
 * one of three static checks, returning that check's boolean unchanged.
 */
package com.melvidex.bilinovel.author;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melvidex.bilinovel.catalogFragment.ChapterFragment;
import com.melvidex.bilinovel.catalogFragment.VolumeFragment;

// 供下拉刷新布局判断列表是否还能向上滚动
public final class RecyclerLongClickListener implements androidx.swiperefreshlayout.widget.j_2 {

   public final RecyclerView view;
   /**
    * 0 picks the AuthorZoneActivity check, 1 the ChapterFragment check, and any other value the
    * VolumeFragment check.
    */
   public final int index;

   public RecyclerLongClickListener(RecyclerView view, int index) {
      this.index = index;
      this.view = view;
   }

   @Override
   public final boolean b(androidx.swiperefreshlayout.widget.n item, View child) {
      switch(this.index) {
      case 0:
         return AuthorZoneActivity.canChildScrollUp(this.view, item, child);
      case 1:
         return ChapterFragment.canScrollUp(this.view, item, child);
      default:
         return VolumeFragment.canScrollUp(this.view, item, child);
      }
   }
}
