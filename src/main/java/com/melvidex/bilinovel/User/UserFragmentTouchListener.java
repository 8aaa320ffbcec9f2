/*
 * Stateless touch listener that lets UserFragment.consumeTouch decide whether each touch event is
 * consumed.
 */
package com.melvidex.bilinovel.User;

import android.view.MotionEvent;
import android.view.View;

public final class UserFragmentTouchListener implements View.OnTouchListener
{
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return UserFragment.consumeTouch(view, motionEvent);
    }
}
