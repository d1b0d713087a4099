package com.lanrovan.sync;

import android.util.Log;

import java.util.ArrayList;

/**
 * This is the Task streaming, any task added, will be executed one by one.
 */
public final class TaskManager implements TaskObserver {

    /**
     * -1 means no task has been taken yet, because nextTask increments before reading.
     */
    int currentIndex = -1;

    BaseTask currentTask = null;

    /**
     * How many tasks the run had when it took its current task; tasks queued after that stay for
     * the next run when this one stops after a failure.
     */
    private int taken = 0;

    ArrayList tasks = new ArrayList();

    private ResultInfo result = new ResultInfo();

    /**
     * 1 while running, 0 otherwise.
     */
    private int state = 0;

    ProgressListener listener;

    private TaskManager() {
    }
    
    protected TaskManager(ProgressListener listener) {
    	this();
    	this.listener = listener;
    }

    static void runTasks(TaskManager manager) {
        // Runs tasks one after another until nextTask returns false. nextTask has already cleaned
        // up by then.
        while (manager.nextTask()) {
            Log.i("TaskManager", "Run next task: " + manager.currentTask.getClass().getName());
            String prompt = manager.currentTask.getInfo();
            if (prompt != null && prompt.length() > 0) {
                manager.onMessage(manager.currentTask.getInfo());
            }
            if (manager.listener != null) {
                // An empty list reports progress as 1 of 1.
                if (manager.tasks.size() == 0) {
                    manager.listener.onProgress(1, 1);
                } else {
                    manager.listener.onProgress(manager.currentIndex + 1, manager.tasks.size());
                }
            }
            // Locking on the task lets wait() release the monitor so notifyTask's notifyAll can
            // reach it. Synchronous tasks, and any task whose execute returns false, are not
            // waited for.
            synchronized (manager.currentTask) {
                // asynchronous tasks are waited for until notifyTask() wakes them up
                if (manager.currentTask.start() && manager.currentTask.isAsync()) {
                    try {
                        manager.currentTask.wait();
                    } catch (InterruptedException e) {
                        Log.e("TaskManager", "action waai interruptedException!");
                    }
                }
            }
        }
    }

    /**
     * at any time, one task running only.
     */
    final boolean nextTask() {
        synchronized (this) {
            // After a failure the chain goes on only when the code is 10000 or above. Null entries
            // are skipped.
            while (result.success || result.code >= 10000) {
                currentIndex++;
                if (state != 1 || currentIndex >= tasks.size()) {
                    break;
                }
                currentTask = (BaseTask) tasks.get(currentIndex);
                if (currentTask != null) {
                    taken = tasks.size();
                    return true;
                }
            }
            // Reached when the list is exhausted, the manager is stopped, or a task failed.
            // finishAll then cancels the tasks and reports the result.
        }
        finishAll();
        return false;
    }

    private void finishAll() {
        synchronized (this) {
            // cancel the run's tasks
            for (BaseTask t : (java.util.List<BaseTask>) tasks.subList(0, taken)) {
                if (t != null) {
                    // onCancel is called on every task, completed ones included.
                    t.onCancel();
                }
            }
        }

		// The run stays marked running until it is cleaned up, so a start() meanwhile joins it
		// and its tasks are kept.
		synchronized (this) {
			tasks.subList(0, taken).clear();
			currentTask = null;
			currentIndex = -1;
			taken = 0;
			state = 0;
		}
		Log.i("TaskManager", "Clean up. All tasks removed from task manager!");

        if (listener != null) {
            try {
            	// Reported after the clean-up, so a listener may queue and start the next run.
            	// Listener exceptions are logged and swallowed.
            	listener.onResult(result);
            } catch (Exception e) {
                Log.e("TaskManager", String.format(
                        "finishTasks failed with exception %s",
                        e.getMessage() == null ? "unknown" : e.getMessage()));
            }
        }
        // Tasks queued while the run was stopping get a run of their own.
        if (tasks.size() > 0) {
            start();
        }
    }

    @Override
    public final void notifyTask() {
        // There is nothing to wake when the manager is not running or has no current task.
        if (state == 0 || currentTask == null) {
            return;
        }
        synchronized (currentTask) {
            if (currentTask != null && currentTask.isAsync()) {
                currentTask.notifyAll(); // wake up the lock
            }
        }
    }

    /**
     * Adds a task into task table.
     * 
     * @param newTask new task added to task table.
     */
    public final void addTask(BaseTask newTask) {
        if (newTask == null) {
            return;
        }
        // All tasks share this manager's ResultInfo, so one task's failure is visible to nextTask.
        newTask.setResult(result);
        newTask.setCallback(this);
        synchronized (this) {
            tasks.add(newTask);
        }
    }

    @Override
    public final void onMessage(String msg) {
        if (listener != null && msg != null) {
            msg.length();
        }
    }

    public final boolean isRunning() {
        return state == 1;
    }

    public final boolean start() {
        synchronized (this) {
            // Calling start while already running does nothing and returns true.
            if (state == 1) {
                return true;
            }
            state = 1;
        }
        if (tasks.size() <= 0) {
            Log.i("TaskManager", "No task to run, finished!");
            finishAll();
            return false;
        }

        // The shared result is reset so a failure from an earlier run does not stop this one.
        result.success = true;
        result.code = 0;
        result.note = "";
        result.retryable = false;

		boolean hasNonAnonymous = false;
		// The loop stops at the first TransferTask that is not anonymous. Only then is the
		// statistics task added, and only when there is usage to report.
		for (BaseTask task : (ArrayList<BaseTask>) tasks) {
			hasNonAnonymous = false;
			if (task instanceof TransferTask) {
				if (!((TransferTask) task).isAnonymous()) {
					hasNonAnonymous = true;
				}
			}
			if (hasNonAnonymous) {
				break;
			}
		}
		// add a task that reports the usage statistics
		String content = SyncRequestBuilder.buildStatisticsRequest();
		if (hasNonAnonymous && content != null) {
			TransferTask task = new TransferTask();
			task.setAnonymous(true);
			task.setContent(content);
			task.setTarget(new DefaultTaskListener(this));
			addTask(task);
		}

        TaskThread t = new TaskThread(this);
        t.start(); // start a thread
        return true;
    }

}
