package com.jalvotra.expenser.frame.task;

import android.util.Log;

/**
 * Task for work.
 */
public abstract class Task implements ITask {
    /**
     * Read by notifyNowDoing(); a hidden task still runs and still reports through its callback.
     */
    private boolean mIsVisible = true; // Only visible task can notify task description to UI-callback. By default, all running task is visible.

    protected String mTaskDescription = ""; // Task description mainly for UI display
    protected Response mResponseResult = null;
    protected ITaskMaster mTaskMaster = null;
    protected ITaskCallback mCallback = null;

    protected Task mConsumer = null; // consumer of current task
    private boolean mIsSkip = false; // current task is skip or not

    int mState = 0; // state of task: 0 idle, 1 running, 2 aborted

    /**
     * Indicate if task runs asynchronously. <br>
     * Asynchronous task is done in another thread other than the caller.
     */
    protected boolean mIsAsynchronous = false;

    /**
     * Used by non-asynchronous task
     */
    protected Task() {
    }

    /**
     * Used by asynchronous task
     * 
     * @param isAsynchronous
     *      True indicate a asynchronous task
     */
    protected Task(boolean isAsynchronous) {
        mIsAsynchronous = isAsynchronous;
    }

    public boolean isSkip() {
        return mIsSkip;
    }

    /**
     * Skipping spreads down the consumer chain, so a skipped producer also skips every task
     * waiting on its data.
     */
    public void setSkip(boolean skip) {
        mIsSkip = skip;

        if (mConsumer != null) {
            mConsumer.setSkip(skip);
        }
    }

    public void setConsumer(Task consumer) {
        mConsumer = consumer;
    }

    public boolean isAsynchronous() {
        return mIsAsynchronous;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    public String getTaskDescription() {
        return (mTaskDescription != null ? mTaskDescription : "");
    }

    /**
     * A null argument keeps the current description and only turns a null field into "".
     */
    public void setTaskDescription(String taskDescription) {
        if (null == taskDescription) {
            if (null == mTaskDescription) {
                mTaskDescription = "";
            }
        }
        else {
            mTaskDescription = taskDescription;
        }
    }

    public Response getResponseResult() {
        return mResponseResult;
    }

    public void setResponseResult(Response responseResult) {
        mResponseResult = responseResult;
    }

    public ITaskMaster getTaskMaster() {
        return mTaskMaster;
    }

    public void setTaskMaster(ITaskMaster taskMaster) {
        mTaskMaster = taskMaster;
    }

    public ITaskCallback getCallback() {
        return mCallback;
    }

    public void setCallback(ITaskCallback callback) {
        mCallback = callback;
    }

    protected void notifyNowDoing(String strNotify) {
        if (mIsVisible && mTaskMaster != null) {
            mTaskMaster.notifyNowDoing(strNotify);
        }
    }

    /**
     * Reached on every exit from a run: skipped start, refused preAction, after realAction, and
     * abort. From action() the response is always created first.
     */
    private void finish() {
        if (mState == 0) {
            return;
        }

        // callback
        if (mCallback != null) {
            mCallback.onFinish(this, mResponseResult.clone());
        }

        if (mTaskMaster != null) {
            // Wakes a TaskManager waiting on an asynchronous task, so every path through an
            // asynchronous run must end here.
            mTaskMaster.onFinish();
        }

        mState = 0;
    }

    /**
     * Returns false when skipped or when preAction refuses. For an asynchronous task, true only
     * means the thread started; doAction's result is not returned.
     */
    public boolean action() {
        boolean result = true; // allow current task started or not

        mState = 1;

        if (null == mResponseResult) {
            mResponseResult = new Response();
        }

        if (null != mCallback) {
            try {
                mCallback.onStart(this);
            }
            catch (Exception e) {
                // A failing onStart still ends with finish(), so the callback's onFinish is called
                // even though doAction never runs.
                setSkip(true); // make current task skip and start next task
                Log.e("Task", "Task start failed! info: " + (null == e ? "" : e.getMessage()));
            }
        }

        // preAction is not called for a skipped task.
        if (mIsSkip || !preAction()) {
            finish();

            result = false;
        }
        else {
            if (mIsAsynchronous) {
                Thread actionThread = new Thread(new Runnable() {
                    public void run() {
                        realAction();
                    }});

                actionThread.start();
            }
            else {
                result = realAction();
            }
        }

        return result;
    }

    /**
     * The finally block keeps finish() on every path even if doAction or postAction throws. The
     * consumer gets data only when doAction returns true, and postAction runs whatever doAction
     * returned.
     */
    private boolean realAction() {
        boolean ret = false;

        try {
            ret = doAction();

            if (ret && mConsumer != null) {
                // generated data for consumer
                mConsumer.setData(getGeneratedData());
            }

            postAction();
        }
        finally {
            finish();
        }

        return ret;
    }

    /**
     * State 2 lasts only until finish() sets it back to 0.
     */
    public void abort() {
        mState = 2;

        if (null == mResponseResult) {
            mResponseResult = new Response();
        }

        finish();
    }

    public void cleanUp() {
    }

    protected boolean preAction() {
        return true;
    }

    protected void postAction() {
    }

    /**
     * A useful method to take and process input data from source.<br>
     * Usually data is come from consumed task.
     */
    protected void setData(Object data) {
    }

    /**
     * A useful method to generate data to consumer task.<br>
     * The data is handed to the consumer after a successful action.
     */
    protected Object getGeneratedData() {
        return null;
    }

    protected abstract boolean doAction();
}
