package com.lanrovan.takepic;

import android.content.Context;

import java.util.ArrayList;

public abstract class StatDataProvider {
    protected ArrayList dataList;
    protected double ratioTotal;
    private double totalAmount;
    private Context context;

    protected StatDataProvider(Context context2, ArrayList arrayList) {
        this.context = context2;
        this.dataList = arrayList;
    }

    /**
     * A pieType of 1 or 2 picks a provider, and any other value returns null, so callers must
     * check for it.
     */
    public static StatDataProvider create(Context context2, ArrayList arrayList, int i) {
        if (i == 1) {
            return new OutgoCategoryQuery(context2, arrayList);
        }
        if (i == 2) {
            return new TargetRankLoader(context2, arrayList);
        }
        return null;
    }

    /**
     * Clears the totals and empties the items list in place, so anything holding the same list
     * sees it empty.
     */
    protected final void reset() {
        this.ratioTotal = 0.0d;
        this.totalAmount = 0.0d;
        this.dataList.clear();
    }

    public abstract boolean query(QueryInfo queryInfo);
}
