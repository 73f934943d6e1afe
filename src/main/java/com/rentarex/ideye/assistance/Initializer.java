/*
 * Runs app start-up on a background thread and reports the result to one static listener.
 * doInitialization starts the thread and returns waiting at once. On that thread init sets up, in
 * order, the user agent, LocationBroker, ConnectionManager, ServiceManager and the tracker, then
 * hands its result to the listener. setListener must come before doInitialization, because the
 * thread calls the listener with no null check.
 */
package com.rentarex.ideye.assistance;

import com.rentarex.ideye.model.DataManager;
import com.rentarex.ideye.service.ServiceManager;

import plugin.utils.Logger;

public final class Initializer
{
    private static final String LOG_TAG = "[idMedia] Initializer";
    private static InitializationStateListener listener;
    private static long loadStartTimeMillis;

    public enum EInitResponse
    {
        initialized,
        notInitialized,
        waiting
    }

    public static EInitResponse doInitialization()
    {
        Thread splashThread = new Thread(){

            @Override
            public void run(){
                // The listener runs on this worker thread, not on the caller's thread, so UI work
                // inside it must be moved to the main thread.
                listener.onInitializationStateChanged(init());
            }
        };

        splashThread.start();

        return EInitResponse.waiting;
    }

    private static EInitResponse init()
    {
        loadStartTimeMillis = System.currentTimeMillis();
        IdMediaApplication app = IdMediaApplication.getApplication();
        //
        // [idMedia] 基盤系初期化
        //

        // DataManagerの初期化
        DataManager.updateUserAgent(app, true);

        // LocationBrokerの初期化
        LocationBroker.enable(true);
        LocationBroker.init(app);

        // ConnectionManagerの初期化
        if (!ConnectionManager.isInitialized())
        {
            if (!ConnectionManager.init(app))
            {
                Logger.e(LOG_TAG, "ConnectionManager initialization error.");
                // Only a ConnectionManager failure yields notInitialized; a ServiceManager failure
                // below is just logged, and start-up continues.
                return EInitResponse.notInitialized;
            }
        }

        //
        // [idEye] API基盤系初期化
        //

        // ServieceMangerの初期化
        ServiceManager.setProduction(!app.getPackageName().contains("qa"));
        if (!ServiceManager.init())
        {
            Logger.e(LOG_TAG, "ServiceManager initialization error.");
        }

        TrackerHelper.init(app);
        // The cast applies before the division by 1000, so the value is whole seconds, e.g. 2500
        // ms gives 2.
        TrackerHelper.trackEvent("system", "launch_app", null, (int)(System.currentTimeMillis() - loadStartTimeMillis)/1000);

        return EInitResponse.initialized;
    }

    public static void setListener(InitializationStateListener l) {
       listener = l;
    }

}
