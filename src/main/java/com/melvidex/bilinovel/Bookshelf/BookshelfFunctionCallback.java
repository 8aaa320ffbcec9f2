/*
 * Binds one stored object to a one-argument callback so that a static two-argument function can
 * later be called with that object first and the callback's argument second. The mode picks which
 * function runs. Modes 0 to 5 each have their own branch, and every other value goes to the
 * default. Both the stored object and the incoming argument are cast on each call, so they must
 * match the types the chosen mode expects.
 */
package com.melvidex.bilinovel.Bookshelf;

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem;
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateProgressRequest;
import com.melvidex.bilinovel.NovelRead.ImagePreviewDialog;
import com.melvidex.bilinovel.author.AuthorChapterEditorActivity;
import com.melvidex.bilinovel.author.ChapterImageNode;
import com.melvidex.bilinovel.cache.BrowsePageDiskCache;
import com.melvidex.bilinovel.http.Retrofit.DebugRequestParamLoggingInterceptor;

import functions.OneArgCallback;
import geometry.LocalPoint;

public final class BookshelfFunctionCallback implements OneArgCallback {
    public final int mode;
    /**
     * Captured at construction and passed as the first argument on every invoke. Its real type
     * depends on the mode, for example BookshelfRepository for mode 2 or BrowsePageDiskCache.Key
     * for mode 5.
     */
    public final Object target;

    public BookshelfFunctionCallback(Object obj, int mode) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return BookshelfCache.applyProgress((UpdateProgressRequest)this.target, (BookshelfItem)obj);
            case 1:
                return BookshelfCache.applyStatus((LocalPoint)this.target, (BookshelfItem)obj);
            case 2:
                return BookshelfRepository.invalidateOnAdd((BookshelfRepository)this.target, (Long)obj);
            case 3:
                return ImagePreviewDialog.showActionSheet((ImagePreviewDialog)this.target, (String)obj);
            case 4:
                return AuthorChapterEditorActivity.handleImageNode((AuthorChapterEditorActivity)this.target, (ChapterImageNode)obj);
            case 5:
                return BrowsePageDiskCache.matchesPrefix((BrowsePageDiskCache.Key)this.target, (String)obj);
            default:
                return DebugRequestParamLoggingInterceptor.formatFormPairText((DebugRequestParamLoggingInterceptor)this.target, (String)obj);
        }
    }
}
