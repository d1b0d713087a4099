/*
 * Callback with a single no-argument method, which FrameManager.init passes to
 * DatabaseMigrator.upgrade.
 */
package com.lanrovan;

/**
 * 数据库升级的消息回调
 */
public interface CompletionListener
{
    void onComplete();
}
