/*
 * Feeds a network result plus a stored callback into one of three NetworkRequestUtil
 * continuations, chosen by kind. Kind 0 passes a List to trimNonBlankKeywords and kind 1 passes a
 * List to mapBookItems. Any other kind passes a LoginResponse to notifyToken.
 */
package com.melvidex.bilinovel.http;

import com.melvidex.bilinovel.http.Service.LoginResponse;

import java.util.List;

import w3.l_2;

public final class NetworkResponseMapper implements l_2 {
    public final l_2 callback;
    public final int kind;

    public NetworkResponseMapper(l_2 oneArgCallback, int i) {
        this.kind = i;
        this.callback = oneArgCallback;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return NetworkRequestUtil$getHotSearchKeywords$1.trimNonBlankKeywords((List) obj, this.callback);
            case 1:
                return NetworkRequestUtil$loadWeekHotBooks$1.mapBookItems((List) obj, this.callback);
            default:
                // Only notifyToken takes the callback before the result, so argument order differs
                // from the other two cases.
                return NetworkRequestUtil$login$1.notifyToken(this.callback, (LoginResponse) obj);
        }
    }
}
