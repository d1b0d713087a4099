package com.lanrovan.sync;

/**
 * Runnable wrapper that hands its task to BaseTask.executeTask.
 */
final class TaskRunnable implements Runnable {

    private BaseTask task;

    TaskRunnable(BaseTask task) {
        this.task = task;
    }

    public final void run() {
        BaseTask.executeTask(task);
    }

}
