/*
 * Runnable that calls one of three static BookStoreFragment methods on the stored fragment, so
 * each step can be given to anything that accepts a Runnable.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class BookStoreRunnable implements Runnable {
    public final int i;
    public final BookStoreFragment fragment;

    public BookStoreRunnable(BookStoreFragment bookStoreFragment, int i) {
        this.i = i;
        this.fragment = bookStoreFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 calls onSectionErrorLater, 1 calls onSectionLoadedLater, and any other value calls
        // onInitialLoadDeferred.
        switch (i) {
            case 0:
                BookStoreFragment.onSectionErrorLater(fragment);
                return;
            case 1:
                BookStoreFragment.onSectionLoadedLater(fragment);
                return;
            default:
                BookStoreFragment.onInitialLoadDeferred(fragment);
                return;
        }
    }
}
