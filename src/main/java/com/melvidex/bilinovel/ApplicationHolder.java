/*
 * Holds a single reference to the application object, fixed at construction and read-only
 * afterwards.
 */
package com.melvidex.bilinovel;

public final class ApplicationHolder {
    public final BiliNovelApplication application;

    public ApplicationHolder(BiliNovelApplication biliNovelApplication) {
        this.application = biliNovelApplication;
    }
}
