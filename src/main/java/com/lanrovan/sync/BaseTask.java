/*
 * Runs one unit of work, either on the calling thread or on a new thread, with hooks before and
 * after it. start() sets state to 1, makes sure a ResultInfo exists, calls the listener's onStart,
 * then checks the failed flag and canRun() before running execute() inline or handing the task to
 * a TaskRunnable thread. execute() calls doWork, passes getPayload() to the parent on success,
 * calls onFinish, and always ends in finish(). finish() notifies the listener and the observer and
 * resets state to 0. Subclasses poll state to notice abort().
 */
package com.lanrovan.sync;

import android.util.Log;

public abstract class BaseTask {

    private String info = "";
    protected ResultInfo result = null;
    private boolean async = false;
    private boolean reportEnabled = true;
    private TaskObserver callback = null;
    private TaskListener listener = null;
    protected BaseTask parent = null;
    private boolean failed = false;
    /**
     * 0 means idle or finished, 1 means running (set by start), 2 means aborted (set by abort).
     */
    int state = 0;


    protected BaseTask() {

    }

    protected BaseTask(boolean async) {
        this.async = async;
    }

    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public final void setResult(ResultInfo result) {
        this.result = result;
    }

    public final void setCallback(TaskObserver callback) {
        this.callback = callback;
    }

    protected abstract boolean doWork();

    protected void onFinish() {

    }

    public final void setParent(BaseTask parent) {
        this.parent = parent;
    }

    protected void setPayload(Object object) {

    }

    public void onCancel() {

    }

    /**
     * Walks up the parent chain and sets the flag on this task and every ancestor, so a false
     * value clears the whole chain too.
     */
    public final void setFailed(boolean failed) {
        BaseTask task = this;
        do {
            task.failed = failed;
            task = task.parent;
        } while (task != null);
    }

    public final void setReportEnabled(boolean value) {
        this.reportEnabled = value;
    }

    /**
     * A null argument leaves the current text in place.
     */
    public final void setInfo(String info) {
        if (info == null) {
            if (this.info == null) {
                this.info = "";
            }
        } else {
            this.info = info;
        }
    }

    public final boolean isFailed() {
        return failed;
    }

    public final boolean isAsync() {
        return async;
    }

    public final String getInfo() {
        return (info != null) ? info : "";
    }

    public final TaskListener getListener() {
        return listener;
    }

    protected final void report(String text) {
        if (reportEnabled && callback != null)
            callback.onMessage(text);
    }

    protected Object getPayload() {
        return null;
    }

    protected boolean canRun() {
        return true;
    }

    /**
     * Reached on every path: a skipped start, an abort, and the end of execute. The boolean
     * returned by the listener's onFinish is not used.
     */
    private void finish() {
        if (listener != null)
            listener.onFinish(this, result);
        if (callback != null)
            callback.notifyTask();
        state = 0;
    }

    // lets TaskRunnable run the task body on its worker thread
    static boolean executeTask(BaseTask task) {
        return task.execute();
    }

    /**
     * The payload reaches the parent before onFinish runs. The finally block still notifies the
     * listener and observer when doWork throws, and the exception then propagates to the caller.
     */
    private boolean execute() {
        boolean succeed = false;
        try {
            succeed = doWork();
            if (succeed && parent != null)
                parent.setPayload(getPayload());
            onFinish();
        } finally {
            finish();
        }
        return succeed;
    }

    /**
     * Returns false when the task is skipped. For an async task it returns true, which only means
     * the thread was started. For a sync task it returns the result of doWork.
     */
    public final boolean start() {
        boolean status = false;
        state = 1;
        if (result == null)
            result = new ResultInfo();
        if (listener != null) {
            try {
                listener.onStart(this);
            } catch (Exception e) {
                // Only this task's flag is set here, not its ancestors', and it makes the check
                // below skip the work.
                failed = true;
                Log.e("ledgerly", "Task start failed! info: " + info);
            }
        }
        // A flag set earlier, for example by a child through setFailed, also skips the run.
        if (failed) {
            finish();
        } else if (!canRun()) {
            finish();
        } else if (async) {
            status = true;
            Thread thread = new Thread(new TaskRunnable(this));
            thread.start();
        } else {
            status = execute();
        }

        return status;
    }

    /**
     * Does not stop a running thread; doWork only sees state 2 if it checks state.
     */
    public final void abort() {
        state = 2;
        finish();
    }
}
