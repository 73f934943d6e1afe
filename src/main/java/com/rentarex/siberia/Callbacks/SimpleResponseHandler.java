/*
 * Reports plain success or failure of a request to an ISimpleResponseHandler and to threads that
 * block on waitComplete. Its state is only the last result, an active flag and a finished flag,
 * all read and written under the handler's monitor. Each outcome either runs the callback on a new
 * thread and then sets isFinished, or sets it at once when inactive or without a callback.
 * waitComplete then consumes that flag.
 */
package com.rentarex.siberia.Callbacks;

import com.rentarex.siberia.Callbacks.Interface.ISimpleResponseHandler;

import java.util.Date;

public class SimpleResponseHandler {
    private boolean           isFinished;
    private boolean           isActive;
    private EResponseResult   eLastResult;

    private ISimpleResponseHandler  callback;

    public SimpleResponseHandler(ISimpleResponseHandler callback) {

        this.isFinished     = false;
        this.isActive       = true;
        this.eLastResult    = EResponseResult.Undefined;

        this.callback = callback;
    }

    /**
     * Reactivates the handler and clears the result and finished flag before the next request.
     */
    public void setCallback(ISimpleResponseHandler callback) {

        this.callback = callback;

        activate();
        setLastResult(EResponseResult.Undefined);

        synchronized (this) {
            this.isFinished = false;
        }
    }

    public void onSuccess () {

        setLastResult(EResponseResult.Success);

        // The finished flag is raised only after callback.onSuccess returns on the new thread, so
        // waiters wake after the callback.
        if (isActive() && callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.onSuccess();
                    synchronized (SimpleResponseHandler.this) {
                        isFinished = true;
                        SimpleResponseHandler.this.notify();
                    }
                }
            }).start();
        } else {
            synchronized(this) {
                isFinished = true;
                SimpleResponseHandler.this.notify();
            }
        }
    }

    public void onFailure () {

        setLastResult(EResponseResult.Failure);

        if (isActive() && callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.onFailure();
                    synchronized (SimpleResponseHandler.this) {
                        isFinished = true;
                        SimpleResponseHandler.this.notify();
                    }
                }
            }).start();
        } else {
            synchronized(this) {
                isFinished = true;
                SimpleResponseHandler.this.notify();
            }
        }
    }

    public synchronized void activate() {
        isActive = true;
    }

    public synchronized void deactivate() {
        isActive = false;
    }

    public synchronized EResponseResult getLastResult () {
        return eLastResult;
    }

    /**
     * timeoutMS of 0 waits indefinitely, and a negative value throws TimeoutException at once
     * unless already finished. Example: 300 ms with a wakeup at 100 ms waits 200 ms more. An
     * interrupt yields Undefined.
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
        } catch (InterruptedException ex) {
            return EResponseResult.Undefined;
        }
        if (!isFinished) throw new TimeoutException();

        isFinished = false;
        return getLastResult();
    }

    private synchronized boolean isActive () {
        return isActive;
    }

    private synchronized void setLastResult (EResponseResult eResult) {
        eLastResult = eResult;
    }
}
