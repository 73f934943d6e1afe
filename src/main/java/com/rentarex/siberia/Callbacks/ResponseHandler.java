/*
 * Passes the JSON result or the error of one asynchronous request to a Callback and to threads
 * that wait for it. onSuccess and onFailure store the outcome under the handler's lock, then start
 * a thread that calls the callback and sets isFinished. When the handler is inactive or has no
 * callback, they set isFinished directly. waitComplete waits on the same monitor, consumes the
 * flag and returns the stored result. setCallback prepares the handler for reuse.
 */
package com.rentarex.siberia.Callbacks;

import com.rentarex.siberia.Error;

import java.util.Date;

public class ResponseHandler {
    protected boolean         isFinished;
    protected boolean         isActive;
    protected EResponseResult eLastResult;
    protected String          lastResultJSON;
    protected Error           lastErrorCode;
    /**
     * Holds the message from the last onFailure; setCallback does not clear it or lastErrorCode.
     */
    protected String          lastErrorMsg;

    private Callback          callback;

    public ResponseHandler(Callback callback) {

        this.isFinished     = false;
        this.isActive       = true;
        this.eLastResult    = EResponseResult.Undefined;
        this.lastResultJSON = "";
        this.lastErrorCode  = Error.Unknown;
        this.lastErrorMsg   = "";

        this.callback = callback;
    }

    /**
     * Resets result and JSON and clears isFinished, so a following waitComplete blocks until the
     * new request completes.
     */
    public void setCallback(Callback callback) {

        this.callback = callback;

        activate();
        setLastResult(EResponseResult.Undefined);
        setLastResultJSON("");

        synchronized (this) {
            this.isFinished = false;
        }
    }

    public void onSuccess (final String resultJSON) {

        setLastResult(EResponseResult.Success);
        setLastResultJSON(resultJSON);

        // isFinished and notify come after the callback returns, so waitComplete returns only once
        // the user's onSuccess has run.
        if (isActive() && callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.onSuccess(resultJSON);
                    synchronized (ResponseHandler.this) {
                        isFinished = true;
                        ResponseHandler.this.notify();
                    }
                }
            }).start();
        } else {
            synchronized(this) {
                isFinished = true;
                ResponseHandler.this.notify();
            }
        }
    }

    /**
     * Code and message are stored before dispatch, so once waitComplete returns Failure,
     * getLastErrorCode and getLastErrorMsg hold them.
     */
    public void onFailure (final int errorCode, final String errorMsg) {

        setLastResult(EResponseResult.Failure);
        setLastResultJSON("");
        lastErrorCode = Error.I2E(errorCode);
        lastErrorMsg = errorMsg;

        if (isActive() && callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.onFailure(Error.I2E(errorCode), errorMsg);
                    synchronized (ResponseHandler.this) {
                        isFinished = true;
                        ResponseHandler.this.notify();
                    }
                }
            }).start();
        } else {
            synchronized(this) {
                isFinished = true;
                ResponseHandler.this.notify();
            }
        }
    }

    public synchronized void activate() {
        isActive = true;
    }

    /**
     * Suppresses callbacks only; results are still stored and waiters still woken.
     */
    public synchronized void deactivate() {
        isActive = false;
    }

    public synchronized EResponseResult getLastResult () {
        return eLastResult;
    }

    public synchronized String getLastResultJSON () {
        return this.lastResultJSON;
    }

    public synchronized Error getLastErrorCode () {
        return this.lastErrorCode;
    }

    public synchronized String getLastErrorMsg () {
        return this.lastErrorMsg;
    }

    /**
     * 0 means wait with no limit, and a negative timeout throws at once if nothing has finished.
     * Example: timeout 1000 and a wakeup at 400 ms leave 600 ms. notify wakes one waiter, and
     * isFinished is cleared on return, so each completion releases one caller.
     */
    public EResponseResult waitComplete (long timeoutMS) throws TimeoutException {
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

    protected synchronized void setLastErrorMsg (String lastErrorMsg) {
        this.lastErrorMsg = lastErrorMsg;
    }

    public synchronized void setLastResultJSON (String lastResultJSON) {
        this.lastResultJSON = lastResultJSON;
    }
}
