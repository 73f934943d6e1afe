/*
 * Delivers the outcome of a download to a DownloadCallback and to threads that block waiting for
 * it. onSuccess and onFailure record the result under the handler's lock. They then either start a
 * thread that calls the callback and marks the result finished, or mark it finished at once.
 * waitComplete sleeps on the same monitor until that flag is set, clears it and returns the
 * recorded result. setCallback resets the state so the handler can serve another request.
 */
package com.rentarex.siberia.Callbacks;

import com.rentarex.siberia.Error;

import java.util.Date;

public class DownloadHandler {
    /**
     * Set only when the final result is in and any callback has returned; waitComplete and
     * setCallback clear it.
     */
    protected boolean         isFinished;
    /**
     * When false, onSuccess and onFailure still record the result and release waiters but skip the
     * callback; onProgress does not check it.
     */
    protected boolean         isActive;
    protected EResponseResult eLastResult;
    protected String          lastResultPath;
    protected Error           lastErrorCode;

    private DownloadCallback   callback;

    public DownloadHandler(DownloadCallback callback) {

        this.isFinished     = false;
        this.isActive       = true;
        this.eLastResult    = EResponseResult.Undefined;
        this.lastResultPath = "";
        this.lastErrorCode  = Error.Unknown;

        this.callback       = callback;
    }

    /**
     * Clears isFinished so a result left from the previous request is not taken for this one;
     * lastErrorCode keeps its old value.
     */
    public void setCallback(DownloadCallback callback) {

        this.callback = callback;

        activate();
        setLastResult(EResponseResult.Undefined);
        setLastResultPath("");

        synchronized (this) {
            this.isFinished = false;
        }
    }

    public void onSuccess (final String path) {

        setLastResult(EResponseResult.Success);
        setLastResultPath(path);

        // In this branch isFinished is set only after the user's onSuccess returns on its own
        // thread, so a waiter wakes after the callback has run.
        if (isActive() && callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.onSuccess(path);
                    synchronized (DownloadHandler.this) {
                        isFinished = true;
                        DownloadHandler.this.notify();
                    }
                }
            }).start();
        } else {
            synchronized(this) {
                isFinished = true;
                DownloadHandler.this.notify();
            }
        }
    }

    /**
     * The integer code from the caller is mapped through Error.I2E both for the stored value and
     * for the callback.
     */
    public void onFailure (final int errorCode) {

        setLastResult(EResponseResult.Failure);
        setLastResultPath("");
        lastErrorCode = Error.I2E(errorCode);

        if (isActive() && callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.onFailure(Error.I2E(errorCode));
                    synchronized (DownloadHandler.this) {
                        isFinished = true;
                        DownloadHandler.this.notify();
                    }
                }
            }).start();
        } else {
            synchronized(this) {
                isFinished = true;
                DownloadHandler.this.notify();
            }
        }
    }

    /**
     * Each report starts a new thread, so this code does not order progress calls against each
     * other or against the final result.
     */
    public void onProgress (final long receivedBytes, final long totalBytes) {
        setLastResult(EResponseResult.Stage);
        if (callback == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                callback.onProgress(receivedBytes, totalBytes);
            }
        }).start();
    }

    public synchronized void activate() {
        isActive = true;
    }

    public synchronized void deactivate() {
        isActive = false;
    }

    public synchronized EResponseResult getLastResult () {
        return this.eLastResult;
    }

    public synchronized String getLastResultPath () {
        return this.lastResultPath;
    }

    public synchronized Error getLastErrorCode () {
        return this.lastErrorCode;
    }

    /**
     * A timeoutMS of 0 waits with no limit, and a negative value throws at once unless the result
     * is already in. Example: with 500 and an early wakeup after 200 ms, the next wait lasts 300
     * ms. An interrupt returns Undefined.
     */
    public EResponseResult waitComplete(long timeoutMS) throws TimeoutException {
        try {
            synchronized (this) {
                // Waits again after an early wakeup, until the result is in or the time is up.
                long left = timeoutMS;
                final long end = new Date().getTime() + timeoutMS;
                while (!isFinished && (timeoutMS == 0 || left > 0)) {
                    this.wait(left);
                    left = timeoutMS == 0 ? 0 : end - new Date().getTime();
                }
            }
        } catch (java.lang.InterruptedException ex) {
            return EResponseResult.Undefined;
        }
        if (!isFinished) throw new TimeoutException();

        isFinished = false;
        return getLastResult();
    }

    protected synchronized boolean isActive () {
        return isActive;
    }

    protected synchronized void setLastResult (EResponseResult eResult) {
        eLastResult = eResult;
    }

    protected synchronized void setLastErrorCode (Error lastErrorCode) {
        this.lastErrorCode = lastErrorCode;
    }

    public synchronized void setLastResultPath(String lastResultPath) {
        this.lastResultPath = lastResultPath;
    }
}
