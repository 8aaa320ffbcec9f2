/*
 * Handles a String chosen in the reader by passing it to a static handler with the activity and
 * three captured views: a text view, an image view and a title view. Mode 0 treats the String as a
 * picked value, and any other mode treats it as one to apply.
 */
package com.melvidex.bilinovel;

import android.widget.ImageView;
import android.widget.TextView;

import callbacks.OneArgCallback;

public final class ReadTextInvoker implements OneArgCallback {
    public final int mode;
    public final NovelReadActivity activity;
    public final TextView textView;
    public final ImageView imageView;
    public final TextView titleView;

    public ReadTextInvoker(NovelReadActivity novelReadActivity, TextView textView, ImageView imageView, TextView textView2, int n) {
        this.mode = n;
        this.activity = novelReadActivity;
        this.textView = textView;
        this.imageView = imageView;
        this.titleView = textView2;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            case 0: {
                return NovelReadActivity.onTextPicked(this.activity, this.textView, this.imageView, this.titleView, (String)object);
            }
        }
        return NovelReadActivity.onTextApplied(this.activity, this.textView, this.imageView, this.titleView, (String)object);
    }
}
