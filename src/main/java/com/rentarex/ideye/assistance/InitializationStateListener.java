/*
 * Callback through which Initializer reports the result of its background start-up.
 */
package com.rentarex.ideye.assistance;

public interface InitializationStateListener {

    void onInitializationStateChanged(Initializer.EInitResponse state);
}
