/*
 * Stateless four-argument function that passes its Long, String, Integer and String arguments, in
 * that order, to CirclePostReplyAdapter.createReplyHeader and returns its CallbackResult.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class CirclePostReplyHeaderFactory implements functions.FourArgFunction {
    @Override 
    public final core.CallbackResult invoke(Long object, String object2, Integer object3, String object4) {
        return CirclePostReplyAdapter.createReplyHeader(object, object2, object3, object4);
    }
}
