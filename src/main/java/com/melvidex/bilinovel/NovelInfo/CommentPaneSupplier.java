/*
 * Defers one of two calls on a comments pane until invoke is called.
 */
package com.melvidex.bilinovel.NovelInfo;

import w3.ResultSupplier;

public final class CommentPaneSupplier implements ResultSupplier {
    // selects which call is made
    public final int id;
    public final BookChapterCommentsPane pane;

    public CommentPaneSupplier(BookChapterCommentsPane pane, int id) {
        this.id = id;
        this.pane = pane;
    }

    @Override
    public final Object invoke() {
        int id = this.id;
        // A non-zero id runs the token check; 0 reloads the pane.
        return id != 0 ? BookChapterCommentsPane.promptTokenCheck(this.pane) : BookChapterCommentsPane$show$3.reloadPane(this.pane);
    }
}
