/*
 * Allocates a names array and an int values array of equal length, both sized from
 * ChooseTargetAdapter.pageSize at construction.
 */
package com.lanrovan.takepic;

public final class NameValueHolder {
    String[] names;
    int[] values;
    private ChooseTargetAdapter dataSource;

    protected NameValueHolder(ChooseTargetAdapter chooseTargetAdapter) {
        this.dataSource = chooseTargetAdapter;
        this.names = new String[ChooseTargetAdapter.pageSize];
        this.values = new int[ChooseTargetAdapter.pageSize];
    }
}
