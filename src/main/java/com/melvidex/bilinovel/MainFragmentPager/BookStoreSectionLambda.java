/*
 * Routes a single-argument invoke to one of three static handlers chosen by kind, passing the two
 * captured objects first and the incoming argument last. Kind 0 reports a loaded list, kind 1
 * reports an error, and every other kind reports a picked conversation.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import com.melvidex.bilinovel.chat.PrivateConversation;
import com.melvidex.bilinovel.utlis.FrostedSheetDialog;

import java.util.List;

/**
 * Single-argument callback that forwards to a BookStoreFragment section handler
 * or to the mention contact picker, depending on {@code kind}.
 */
public final class BookStoreSectionLambda implements w3.l_2 {
    public final /* synthetic */ int kind;
    public final Object target;
    public final Object owner;

    public /* synthetic */ BookStoreSectionLambda(Object obj, int kind, Object provider) {
        this.kind = kind;
        this.target = obj;
        this.owner = provider;
    }

    @Override
    public final Object invoke(Object obj) {
        // target, owner and the argument are cast on each call, so their runtime types must suit
        // the kind or a ClassCastException is thrown.
        switch (this.kind) {
            case 0:
                return BookStoreFragment.onSectionLoaded((BookStoreFragment.HomeSection) this.target, (BookStoreFragment) this.owner, (List) obj);
            case 1:
                return BookStoreFragment.onSectionError((BookStoreFragment.HomeSection) this.target, (BookStoreFragment) this.owner, (Throwable) obj);
            default:
                return MentionContactPickerSheet.onContactPicked((w3.p_2) this.target, (FrostedSheetDialog) this.owner, (PrivateConversation) obj);
        }
    }
}
