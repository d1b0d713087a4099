/*
 * Runs queued BaseTasks one after another, either on the calling thread through start or through a
 * WorkerThread through startAsync, and every added task shares one ResultInfo. runTasks advances
 * currentIndex under the object lock. It stops when state leaves running, when the thread changes
 * or when the list runs out, and finishTasks then calls onCancel on each task. finishTasks either
 * keeps the tasks with a fresh result for result codes 50 and 51, or empties the list. cancel
 * aborts the current task and finishes at once.
 */
package com.lanrovan.takepic;

import android.util.Log;

import com.lanrovan.sync.BaseTask;
import com.lanrovan.sync.ResultInfo;

import java.util.Vector;

public final class UiTaskManager
{
    final void runTasks()
    {
        // The loop runs only while state is 1 (STATE_RUNNING) and this thread is runningThread; a
        // later start from another thread replaces runningThread, so the older loop stops at its
        // next check.
        while(state == 1 && runningThread == Thread.currentThread()) 
        {
        	boolean hasMoreTasks;
        	BaseTask task = null;
            // The task is taken under the lock that cancel holds, and run from a local, since
            // cancel may clear currentTask meanwhile.
            synchronized(this)
            {
                // currentIndex starts at -1, so the first pass runs task 0; with three tasks the
                // fourth pass reaches 3, which equals the size, and finishTasks runs.
                currentIndex++;
                if(state == 1 && currentIndex < tasks.size())
                {
                    task = currentTask = (BaseTask)tasks.elementAt(currentIndex);
                    hasMoreTasks = true;
                } else
                {
                    finishTasks();
                    hasMoreTasks = false;
                }
            }
            if(!hasMoreTasks)
                break;
            Log.i("UITaskManager", "Run next task: " + task.getClass().getName());
            // start is called outside the lock, so cancel can take the lock and abort while the
            // task runs.
            task.start();
        }
    }

    private void finishTasks()
    {
        // onCancel reaches every queued task, including those already run, so each one gets the
        // same end signal.
        for(int counter = 0; counter < tasks.size(); counter++)
        {
            BaseTask task = (BaseTask)tasks.elementAt(counter);
            if(task != null)
                task.onCancel();
        }

        // The code is read before taskResult is replaced, because the decision depends on the
        // result that is being discarded.
        int retCode = taskResult.code;
        taskResult = new ResultInfo();
        if(retCode == 50 || retCode == 51)
        {
            // For codes 50 and 51 the tasks stay queued but point at the fresh result, so a later
            // start runs them again with a clean result.
            for(int counter = 0; counter < tasks.size(); counter++)
            {
                BaseTask task = (BaseTask)tasks.elementAt(counter);
                if(task != null)
                    task.setResult(taskResult);
            }

            Log.i("UITaskManager", "Reset task result status to enable restart if User/Password wrong.");
        } else
        {
            tasks.removeAllElements();
            Log.i("UITaskManager", "Clean up. All tasks removed from task manager!");
        }
        // Resetting to -1 makes any later start begin again from the first kept task.
        currentIndex = -1;
    }

    public final void addTask(BaseTask task)
    {
        // A task gets the result object that is current when it is added; after finishTasks
        // replaces that object, only tasks added later or kept by the 50/51 branch share the new
        // one.
        task.setResult(taskResult);
        tasks.addElement(task);
    }

    public final boolean start()
    {
        boolean started = false;
        // With no tasks, start finishes at once and returns false; otherwise it runs every task on
        // the calling thread before returning true.
        state = STATE_RUNNING;
        if(tasks.size() <= 0)
        {
        	Log.i("UITaskManager", "No task to run, finished!");
            finishTasks();
        } else
        {
            // runningThread is set before runTasks because the loop stops unless the current
            // thread matches it.
            runningThread = Thread.currentThread();
            started = true;
            runTasks();
        }
        return started;
    }

    public final void startAsync()
    {
        state = STATE_RUNNING;
        if(tasks.size() <= 0) {
            Log.i("UITaskManager", "No task to run, finished!");
            finishTasks();
        } else {
            WorkerThread workerthread = new WorkerThread(this);
            workerthread.start();
        }
    }

    /**
     * Synchronized with the task pick in runTasks, so the loop cannot take a new task between
     * setting the cancel state and aborting currentTask.
     */
    public final synchronized void cancel()
    {
        state = STATE_CANCEL;
        if(currentTask != null)
        {
            currentTask.abort();
            currentTask = null;
        }
        finishTasks();
    }

    /**
     * Only a paused manager resumes; start keeps currentIndex, so execution continues after the
     * last started task.
     */
    public final void resume()
    {
        if(state == STATE_PAUSED)
        {
            state = STATE_RUNNING;
            start();
        }
    }

    Thread runningThread;
    private int currentIndex;
    private BaseTask currentTask;
    private Vector tasks;
    private ResultInfo taskResult;
    /**
     * 0 after construction, then STATE_RUNNING, STATE_CANCEL or STATE_PAUSED.
     */
    int state;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_CANCEL = 2;
    private static final int STATE_PAUSED = 3;
    
    public UiTaskManager() {
        currentIndex = -1;
        currentTask = null;
        tasks = new Vector();
        taskResult = new ResultInfo();
        state = 0;
    }
}
