/*
 * Packs a ContinuousScrollAdapter, a list and a kind code into one ResultSupplier, so that a later
 * invoke() forwards the list to one of three static adapter handlers.
 */
package com.melvidex.bilinovel.NovelRead.NovelReadAdapter;

import java.util.List;

import functions.ResultSupplier;

public final class ContinuousScrollSupplier implements ResultSupplier
{
    public final ContinuousScrollAdapter adapter;
    public final int kind;
    public final List list;
    
    public ContinuousScrollSupplier(final ContinuousScrollAdapter adapter, final List list, final int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.list = list;
    }
    
    @Override
    public final Object invoke() {
        // Kind 0 goes to onItemsAppended and 1 to onItemsPrepended; every other value, such as 2
        // or -1, falls to onItemsReplaced. The handler's return value is passed back unchanged.
        switch (this.kind) {
            default: {
                return ContinuousScrollAdapter.onItemsReplaced(this.adapter, this.list);
            }
            case 1: {
                return ContinuousScrollAdapter.onItemsPrepended(this.adapter, this.list);
            }
            case 0: {
                return ContinuousScrollAdapter.onItemsAppended(this.adapter, this.list);
            }
        }
    }
}
