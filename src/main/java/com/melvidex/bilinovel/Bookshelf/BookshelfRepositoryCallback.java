/*
 * Carries two captured values into a one-argument callback and forwards them, together with the
 * callback's argument, to a static three-argument function chosen by mode. Modes 0 to 2 go to the
 * bookshelf repository with a request of the matching type and a Long. Mode 3 goes to the volume
 * fragment with a list and an Integer. Mode 4 and the default branch go to two formatting
 * functions. All casts happen inside invoke, so a mismatched type fails only when the callback
 * runs.
 */
package com.melvidex.bilinovel.Bookshelf;

import review.ReviewRunnable;

import com.melvidex.bilinovel.Bookshelf.Entity.DeleteBookcaseRequest;
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateClassRequest;
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateProgressRequest;
import com.melvidex.bilinovel.catalogFragment.VolumeFragment;
import com.melvidex.bilinovel.http.Retrofit.DebugRequestParamLoggingInterceptor;

import java.util.List;

import functions.OneArgCallback;

public final class BookshelfRepositoryCallback implements OneArgCallback {
    public final int mode;
    public final Object target;
    /**
     * The second captured value, passed in the middle position. It is a request object for modes 0
     * to 2, a List for mode 3, and a String in the default branch.
     */
    public final Object request;

    public BookshelfRepositoryCallback(Object obj, int mode, Object obj2) {
        this.mode = mode;
        this.target = obj;
        this.request = obj2;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return BookshelfRepository.invalidateOnMove((BookshelfRepository)this.target, (UpdateClassRequest)this.request, (Long)obj);
            case 1:
                return BookshelfRepository.invalidateOnRemove((BookshelfRepository)this.target, (DeleteBookcaseRequest)this.request, (Long)obj);
            case 2:
                return BookshelfRepository.invalidateOnProgress((BookshelfRepository)this.target, (UpdateProgressRequest)this.request, (Long)obj);
            case 3:
                return VolumeFragment.onChapterItemClick((VolumeFragment)this.target, (List)this.request, (Integer)obj);
            case 4:
                return DebugRequestParamLoggingInterceptor.formatQueryName((ReviewRunnable)this.target, (DebugRequestParamLoggingInterceptor)this.request, (String)obj);
            default:
                return DebugRequestParamLoggingInterceptor.formatQueryValue((DebugRequestParamLoggingInterceptor)this.target, (String)this.request, (String)obj);
        }
    }
}
