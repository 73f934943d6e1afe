package com.rentarex.siberia.Callbacks;

import com.rentarex.siberia.Error;

/**
 * Base class for download callbacks with empty defaults. onProgress takes the received bytes first
 * and the total second.
 */
public class DownloadCallback {

    /** Result callback handler.
     *
     * @param path Path of the downloaded data.
     */
    public void onSuccess(String path) {}

    /** Failure callback handler for a result.
     *
     * @param code Error type.
     */
    public void onFailure(Error code) {}

    /** Downloading progress callback handler.
     *
     * @param totalBytes Total size in bytes.
     * @param receivedBytes Total received data in bytes.
     */
    public void onProgress(long receivedBytes, long totalBytes) {}
}
