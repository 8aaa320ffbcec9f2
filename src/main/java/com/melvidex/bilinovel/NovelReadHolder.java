/*
 * Keeps one fixed reference to the reader activity for code that needs it later.
 */
package com.melvidex.bilinovel;

public final class NovelReadHolder {
    public final NovelReadActivity activity;

    public NovelReadHolder(NovelReadActivity novelReadActivity) {
        this.activity = novelReadActivity;
    }
}
