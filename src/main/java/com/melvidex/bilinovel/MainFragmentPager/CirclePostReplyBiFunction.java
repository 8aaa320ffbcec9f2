/*
 * Stateless two-argument function that casts its inputs to a reply item and a View and returns
 * CirclePostReplyAdapter.onReplyMenuRequested's result.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

public final class CirclePostReplyBiFunction implements functions.TwoArgFunction {
    @Override // functions.TwoArgFunction
    public final Object invoke(Object obj, Object obj2) {
        return CirclePostReplyAdapter.onReplyMenuRequested((CircleReplyItem) obj, (View) obj2);
    }
}
