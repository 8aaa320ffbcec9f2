/*
 * Applies a NetworkRequestUtil list mapping, bound to a fixed NetworkRequestUtil, to the argument
 * cast to List. Kind 0 uses mapRankingBooks and any other kind mapLibraryBooks, and the mapped
 * value is returned as is.
 */
package com.melvidex.bilinovel.http;

import java.util.List;

import w3.l_2;

public final class NetworkListTransform implements l_2 {
    public final NetworkRequestUtil unit;
    public final int kind;

    public NetworkListTransform(NetworkRequestUtil networkRequestUtil, int i) {
        this.kind = i;
        this.unit = networkRequestUtil;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return NetworkRequestUtil.mapRankingBooks(unit, (List) obj);
            default:
                return NetworkRequestUtil.mapLibraryBooks(unit, (List) obj);
        }
    }
}
