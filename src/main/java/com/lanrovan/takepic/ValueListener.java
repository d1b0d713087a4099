/*
 * Single-method callback through which a chosen id arrives as a long; ValueForwarder implements
 * it.
 */
package com.lanrovan.takepic;

/** 实现了此接口的类可接收选中的数据 */
public interface ValueListener
{
    public abstract void onValueSelected(long id);
}
