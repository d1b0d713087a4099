/*
 * Span of wheel item indices beginning at start and count items long.
 */
package com.lanrovan.takepic.widget;

public final class ItemRange
{
    private int count;
    private int start;

    public ItemRange(int start, int count)
    {
        this.start = start;
        this.count = count;
    }

    public final int getStart()
    {
        return this.start;
    }

    public final int getEnd()
    {
        // Inclusive end: start 3 and count 4 give 6, and count 0 gives start - 1, so no index
        // falls inside.
        return this.start + this.count - 1;
    }

    public final int getCount()
    {
        return this.count;
    }
}
