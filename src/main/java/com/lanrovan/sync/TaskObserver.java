/*
 * Callback through which a task wakes its waiting manager or passes on a message.
 */
package com.lanrovan.sync;

public interface TaskObserver {
    void notifyTask();

    void onMessage(String message);
}
