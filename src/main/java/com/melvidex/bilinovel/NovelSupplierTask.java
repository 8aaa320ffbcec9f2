/*
 * Deferred call that carries an int to one of two hosts: variant 0 casts the host to
 * NovelInfoActivity, and any other value casts it to NovelReadActivity.
 */
package com.melvidex.bilinovel;

public final class NovelSupplierTask implements functions.ResultSupplier {
    public final int variant;
    public final int value;
    public final base.AuthorHost host;

    public NovelSupplierTask(int value, int variant, base.AuthorHost host) {
        this.variant = variant;
        this.host = host;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // A host of the wrong type for its variant throws ClassCastException only when invoke
        // runs, not at construction.
        switch (this.variant) {
            case 0:
                return NovelInfoActivity.handleGiftDialogOption((NovelInfoActivity) this.host, this.value);
            default:
                return NovelReadActivity.handleHorizontalRepaginate((NovelReadActivity) this.host, this.value);
        }
    }
}
