/*
 * Runs a background loop that takes FileStorage items from a DownloadPipe and downloads each one's
 * file unless a non-empty local copy already exists. It then reports the item to the pipe and
 * fires its listeners. When the pipe is empty, it waits on the pipe's monitor until notified.
 * abort() sets a volatile flag and notifies so the thread returns.
 */
package com.jalvotra.expenser.frame.multimedia;

import com.jalvotra.expenser.frame.utils.ErrorHandler;

public final class DownLoader extends Thread {

    private DownloadPipe mPipe;

    private volatile boolean mIsAbort = false;

    public interface DownloadPipe {
        FileStorage getNextDownload();

        void onDownloadFinish(FileStorage storage);
    }

    DownLoader(DownloadPipe pipe) {
        mPipe = pipe;
    }

    public void abort() {
        mIsAbort = true;

        synchronized (mPipe) {
            mPipe.notifyAll();
        }
    }

    @Override
    public void run() {
        FileStorage pending = null;
        while (true) {

            if (mPipe == null) {
                return;
            }

            // 轮询任务队列
            while (mIsAbort == false) {
                FileStorage storage = (pending != null) ? pending : mPipe.getNextDownload();
                pending = null;
                if (null == storage) {
                    break;
                }

                try {
                    // The boolean result of downFileFromUrl is not checked, so onDownloadFinish
                    // and callback also run after a failed download. Only an exception skips them,
                    // and it is logged so the loop goes on to the next item.
                    if (storage.isFileExist() == false) {
                        storage.downFileFromUrl();
                    }

                    mPipe.onDownloadFinish(storage);

                    storage.callback();
                } catch (Exception e) {
                    ErrorHandler.printLog("FileLoader", "run exception", e);
                }
            }

            // 任务队列轮询完毕后，将自己阻塞
            synchronized (mPipe) {
                if (mIsAbort) {
                    return;
                }
                // Re-polling under the monitor keeps an item added just before the wait from being
                // missed.
                pending = mPipe.getNextDownload();
                try {
                    if (pending == null) {
                        mPipe.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mIsAbort) {
                return;
            }
        }
    }
}
