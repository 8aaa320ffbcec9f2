/*
 * The variant decides both the owner and the value type: 0 gives a RankingFragment a String, and
 * any other value gives a RegisterActivity a Throwable.
 */
package com.melvidex.bilinovel;

public final class StringOrErrorCallback implements functions.OneArgCallback {
    public final int variant;
    public final Object target;

    public StringOrErrorCallback(Object obj, int variant) {
        this.variant = variant;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object value) {
        // Both casts happen only at invoke time, so a mismatched owner or value fails then.
        switch (this.variant) {
            case 0:
                return RankingFragment.onTagSelected((RankingFragment) this.target, (String) value);
            default:
                return RegisterActivity.onRegisterSuccessError((RegisterActivity) this.target, (Throwable) value);
        }
    }
}
