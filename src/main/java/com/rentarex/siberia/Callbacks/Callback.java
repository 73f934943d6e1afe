package com.rentarex.siberia.Callbacks;

import com.rentarex.siberia.Error;

/**
 * Base class for result callbacks with empty default bodies, so a subclass overrides only the
 * outcomes it cares about.
 */
public class Callback {

    /** Success callback handler for a result as JSON.
     *
     * @param resultJSON The Json representation of the result.
     */
    public void onSuccess(String resultJSON) {}

    /** Failure callback handler for a result.
     *
     * @param code Error type.
     * @param message Error message.
     */
    public void onFailure(Error code, String message) {}
}
