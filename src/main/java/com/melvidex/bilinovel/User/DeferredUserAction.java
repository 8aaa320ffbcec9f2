/*
 * Captures an int, an item and an owning activity so that a later invoke runs one of three
 * actions. The actions are building a review message row, opening a book reply detail, or deleting
 * an author's chapter.
 */
package com.melvidex.bilinovel.User;

import com.melvidex.bilinovel.NovelInfo.BookReplyItem;
import com.melvidex.bilinovel.NovelInfo.BookReviewItem;
import com.melvidex.bilinovel.author.AuthorWorkManageActivity;

public final class DeferredUserAction implements w3.a_2 {
    public final int mode;
    public final int value;
    /**
     * Holds a BookReviewItem, BookReplyItem or String depending on mode. It is declared as Object
     * so one class can carry all three.
     */
    public final Object item;
    public final f.n context;

    /**
     * Mode is implied by parameter types and order. (int, BookReplyItem, UserMenuPageActivity)
     * gives 1, (int, UserMenuPageActivity, BookReviewItem) gives 0, and the author constructor
     * gives 2.
     */
    public DeferredUserAction(int value, BookReplyItem item, UserMenuPageActivity context) {
        this.mode = 1;
        this.value = value;
        this.item = item;
        this.context = context;
    }

    public DeferredUserAction(int value, UserMenuPageActivity context, BookReviewItem item) {
        this.mode = 0;
        this.value = value;
        this.context = context;
        this.item = item;
    }

    public DeferredUserAction(AuthorWorkManageActivity context, int value, String item) {
        this.mode = 2;
        this.context = context;
        this.value = value;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        // The casts rely on mode being paired with matching item and context types. Mode is final
        // and set only by the three constructors, each of which fixes that pairing.
        switch(this.mode) {
            case 0:
                return UserMenuPageActivity.toReviewMessageRow3(this.value, (UserMenuPageActivity) this.context, (BookReviewItem) this.item);
            case 1:
                return UserMenuPageActivity.openBookReplyDetail(this.value, (BookReplyItem) this.item, (UserMenuPageActivity) this.context);
            default:
                return AuthorWorkManageActivity.deleteChapterAction((AuthorWorkManageActivity) this.context, this.value, (String) this.item);
        }
    }
}
