/*
 * Holds one page of main type entries as parallel arrays, names and ids, both sized to
 * MainTypeAdapter.perPage when the buffer is created.
 */
package com.lanrovan.takepic;

public final class ItemBuffer
{
    protected ItemBuffer(MainTypeAdapter host)
    {
        owner = host;
        names = new String[com.lanrovan.takepic.MainTypeAdapter.perPage];
        ids = new int[com.lanrovan.takepic.MainTypeAdapter.perPage];
    }

    private MainTypeAdapter owner;
    String names[];
    int ids[];
}
