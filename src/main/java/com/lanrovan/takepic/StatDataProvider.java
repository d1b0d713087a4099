/*
 * Base for statistics queries that fill a shared list. create picks a subclass by pie type, and
 * each subclass implements query. reset clears the list and both running totals so that a new
 * query starts from zero.
 */
package com.lanrovan.takepic;

import android.content.Context;

import java.util.ArrayList;

public abstract class StatDataProvider {
    protected ArrayList dataList;
    protected double ratioTotal;
    private double totalAmount;
    private Context context;

    protected StatDataProvider(Context context, ArrayList dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    public static StatDataProvider create(Context context, ArrayList dataList, int pieType) {
        if (pieType == 1) {
            return new OutgoCategoryQuery(context, dataList);
        }
        if (pieType == 2) {
            return new TargetRankLoader(context, dataList);
        }
        // Any other type returns null, which callers must allow for.
        return null;
    }

    protected final void reset() {
        this.ratioTotal = 0.0d;
        this.totalAmount = 0.0d;
        this.dataList.clear();
    }

    public abstract boolean query(QueryInfo queryInfo);
}
