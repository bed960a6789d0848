/*
 * Runs a background loop that takes FileStorage items from a DecodePipe. For each item it loads
 * the bitmap through BitmapCache with decoding requested, reports the item to the pipe, fires its
 * listeners and stamps its access time. When the pipe yields null, the thread waits on the pipe's
 * monitor, so producers must notifyAll on the pipe after adding work.
 */
package com.jalvotra.expenser.frame.multimedia;

import android.graphics.Bitmap;

final class Decoder extends Thread {

    private DecodePipe mPipe;

    /**
     * Volatile so that a flag set by abort on another thread is seen by the polling loop.
     */
    private volatile boolean mIsAbort = false;

    public interface DecodePipe {
        FileStorage getNextDecode();

        void onDecodeFinish(FileStorage storage);
    }

    Decoder(DecodePipe pipe) {
        mPipe = pipe;
    }

    public void abort() {
        mIsAbort = true;

        // Notifying under the pipe's monitor wakes a thread blocked in run, which then sees the
        // flag and returns.
        synchronized (mPipe) {
            mPipe.notifyAll();
        }
    }

    @Override
    public void run() {
        FileStorage pending = null;
        while (true) {
            // 轮询任务队列
            while (mIsAbort == false) {
                FileStorage storage = (pending != null) ? pending : mPipe.getNextDecode();
                pending = null;
                if (null == storage) {
                    break;
                }
                Bitmap bitmap = BitmapCache.getInstance().getBitmap(
                        storage.getPathFromDB(), true);
                storage.setBitmap(bitmap);
                mPipe.onDecodeFinish(storage);
                storage.callback();
                storage.refreshLastAccessTime(false);
            }

            // 任务队列轮询完毕后，将自己阻塞
            synchronized (mPipe) {
                if (mIsAbort) {
                    return;
                }
                // Polling again while holding the monitor catches an item added after the inner
                // loop last saw null. That item is kept in pending and handled first, instead of
                // waiting.
                pending = mPipe.getNextDecode();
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
