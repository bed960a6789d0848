/*
 * Runs a list of tasks one after another on a background thread and reports progress, descriptions
 * and the final result to an ITaskManagerMaster. action() starts a thread that loops over
 * getNextTask(). For an asynchronous task, that thread waits on the task's monitor until
 * onFinish(), called back by the task, sets mCurTaskFinished. Every added task gets the manager's
 * single Response, so all tasks write into one shared result, which getNextTask() inspects between
 * tasks. When the list runs out, a client error occurs or abort() was called, finishTasks() cleans
 * every task, hands the master a clone of the result and empties the list, so tasks must be added
 * again before another run.
 */
package com.jalvotra.expenser.frame.task;

import android.util.Log;

import com.jalvotra.expenser.frame.ErrorDef;

import java.util.ArrayList;

/**
 * Task Manager.<br>
 * Manage sequence executing of tasks.
 */
public class TaskManager implements ITask, ITaskMaster {
    private static final String LOG_TAG = "TaskManager";

    private int mCurTaskIndex = -1; // current task index
    private Task mCurTask = null;
    /**
     * Volatile because the task's finishing thread writes it in onFinish() and the runner thread
     * reads it while waiting in runTasks(); getNextTask() clears it before each task starts.
     */
    private volatile boolean mCurTaskFinished = false; // set when the current task reports finish
    private ArrayList<Task> mTasks = new ArrayList<Task>();
    private Response mResult = new Response();
    private ITaskManagerMaster mTMMaster;

    int mState = 0; // 0 idle, 1 running, 2 aborted

    TaskManager() {
    }

    protected TaskManager(ITaskManagerMaster master) {
        this();

        mTMMaster = master;
    }

    public synchronized boolean isRunning() {
        return (mState == 1);
    }

    /**
     * Execute.<br>
     * 
     * @return
     *      False if there is no task to run, otherwise true. Tasks run asynchronously.
     */
    public synchronized boolean action() {
        boolean result = true;

        // A call made while already running starts nothing and still returns true.
        if (mState != 1) {
            // Current Task manager change to running state
            mState = 1;

            if (mTasks.size() <= 0) { // no task to run? do nothing and quit
                Log.i(LOG_TAG, "No task to run, finished!");
                mState = 0;
                finishTasks();

                result = false;
            }
            else {
                // start first task of task manager
                mResult.reset();
                mCurTaskIndex = -1; // for getNextTask's automatically ++
                mCurTask = null;

                startAsynchronously();
            }
        }

        return result;
    }

    private void startAsynchronously() {
        Thread taskManagerThread = new Thread() {
            public void run() {
                runTasks();
            }};

        taskManagerThread.start();
    }

    public synchronized void abort() {
        // State 2 makes getNextTask() stop at its next check. Aborting the current task runs that
        // task's finish path, which calls back onFinish() here through the reentrant lock and
        // wakes the runner if it is waiting.
        mState = 2;

        if (null != mCurTask) {
            Log.i(LOG_TAG, "Abort task: " + mCurTask.getClass().getName());
            mCurTask.abort();
        }
    }

    public synchronized void addTask(Task task) {
        if (null != task) {
            preprocessing(task);

            mTasks.add(task);
        }
    }

    public synchronized void addTaskAt(Task task, int nIdx) {
        if (null != task) {
            if (nIdx >= 0 && nIdx <= mTasks.size()) {
                preprocessing(task);

                mTasks.add(nIdx, task);
            }
        }
    }

    public synchronized void onFinish() {
        // Acts only for asynchronous tasks, because runTasks() waits only for those; the flag is
        // set while holding the task's monitor, so the waiting loop cannot miss the notify.
        if (mState != 0 && mCurTask != null) {
            if (mCurTask != null && mCurTask.isAsynchronous()) {
                synchronized (mCurTask) {
                    mCurTaskFinished = true;
                    mCurTask.notifyAll();
                }
            }
        }
    }

    public void notifyNowDoing(String strNotify) {
        if (mTMMaster != null && strNotify != null && strNotify.length() > 0) {
            mTMMaster.notifyDoing(strNotify);
        }
    }

    private void finishTasks() {
        // Let every task clean up before the result is reported.
        cleanTasks();

        mState = 0;

        if (mTMMaster != null) {
            try {
                // An exception thrown by the master is only logged, so cleanUp() still empties the
                // task list afterwards.
                mTMMaster.finish(mResult.clone());
            }
            catch (Exception e) {
                String errInfo = "finishTasks failed with exception %s";
                errInfo = String.format(errInfo, (e.getMessage() != null ? e.getMessage() : "unknown"));
                Log.e(LOG_TAG, errInfo);
            }
        }

        cleanUp();
    }

    private Task getNextTask() {
        synchronized (this) {
            while (true) {
                // A failed result that is not a client error is cleared so the next task still
                // runs; a client error keeps the result as it is and ends the run.
                if (!mResult.isSucceeded()) {
                    if (ErrorDef.isClientError(mResult.result)) {
                        // client error stops the remaining tasks
                        mState = 0;
                        break;
                    }

                    mResult.reset(); // reset result before the next task
                }

                // Also ends the run when abort() has moved the state away from running. Example:
                // with three tasks the index goes 0, 1, 2, and the fourth call reaches 3 and
                // stops.
                if (++mCurTaskIndex >= mTasks.size() || (mState != 1)) {
                    mState = 0;
                    break;
                }

                // current task found
                mCurTask = mTasks.get(mCurTaskIndex);
                mCurTaskFinished = false;

                if (null != mCurTask) {
                    return mCurTask;
                }
            }
        }

        // reach here indicate that there is no more task to run
        finishTasks();

        return null;
    }

    private void runTasks() {
        while (true) {
            Task task = getNextTask();

            if (task == null) { // all task run finished
                break;
            }

            Log.i(LOG_TAG, "Run next task: " + task.getClass().getName());

            String discription = task.getTaskDescription();

            if (null != discription && discription.length() > 0) {
                notifyNowDoing(task.getTaskDescription());
            }

            updateProgress();

            // For an asynchronous task, action() returns true as soon as its thread has started,
            // so the runner blocks here until onFinish() reports completion; a synchronous task
            // has already finished when action() returns.
            if (task.action()) { // action task
                if (task.isAsynchronous()) {
                    synchronized (task) {
                        try {
                            while (!mCurTaskFinished) {
                                task.wait();
                            }
                        }
                        catch (InterruptedException e) {
                            // After an interruption the runner stops waiting and moves on to the
                            // next task.
                            Log.e(LOG_TAG, "action task wait interruptedException!");
                        }
                    }
                }
            }
        }
    }

    private void preprocessing(Task task) {
        // Because every task shares the manager's Response, whatever a task writes there is what
        // getNextTask() checks next.
        task.setResponseResult(mResult);
        task.setTaskMaster(this);
    }

    private synchronized void updateProgress() {
        if (mTMMaster != null) {
            if (mTasks.size() == 0) {
                mTMMaster.process(1, 1);
            }
            else {
                // Reports a one-based position: starting the third of five tasks sends process(3,
                // 5), and an empty list sends (1, 1).
                mTMMaster.process(mCurTaskIndex + 1, mTasks.size());
            }
        }
    }

    private synchronized void cleanTasks() {
        for (Task t : mTasks) {
            if (null != t) {
                t.cleanUp();
            }
        }
    }

    private synchronized void cleanUp() {
        mTasks.clear();

        Log.i(LOG_TAG, "Clean up. All tasks removed from task manager!");
    }
}
