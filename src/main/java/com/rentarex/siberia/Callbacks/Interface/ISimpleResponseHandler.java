package com.rentarex.siberia.Callbacks.Interface;

/**
 * Common interface for answer contains only code without data.
 */
public interface ISimpleResponseHandler {

    /**
     * Callback to handle success operation
     */
    void onSuccess();

    /**
     * Callback to handle failure of operation
     */
    void onFailure();
}
