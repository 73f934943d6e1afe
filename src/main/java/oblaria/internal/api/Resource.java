/*
 * Tracks one downloadable file named by a URL, with its URL and local path held in a small JSON
 * object that the broker persists. update decides whether the file already on disk can be used or
 * a download is needed. Downloads go through one executor shared by all instances, so they run one
 * at a time. Two atomic flags record readiness and whether a download is under way, and listeners
 * are notified on the main thread after each download task ends.
 */
package oblaria.internal.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import oblaria.api.Subscription;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class Resource extends Subscription<ResourceStateListener> {

    private static final String URL_FIELD = "url";
    private static final String PATH_FIELD = "path";

    /**
     * The broker stores this same object inside its persisted JSON, so both refer to one set of
     * fields.
     */
    private JSONObject json;
    private final AtomicBoolean isReady = new AtomicBoolean(false);
    private final AtomicBoolean isInProgress = new AtomicBoolean(false);
    private Object object = null;

    /**
     * Shared by all instances, so at most one download runs at a time across the process.
     */
    private static final Executor loadResourceExecutor = Executors
            .newSingleThreadExecutor();

    Resource(String url) {
        this.json = new JSONObject();
        try {
            json.put(URL_FIELD, url);
            // The path is built from the URL just stored, so the URL must be put first; a
            // JSONException leaves the path unset and getPath returns "".
            json.put(PATH_FIELD, buildResourcePath());
        } catch (JSONException e) {
        }
    }

    /**
     * Restores a persisted resource, which counts as ready only if its file still exists on disk.
     */
    Resource(JSONObject json) {
        this.json = json;
        final File file = new File(this.getPath());
        if (file.exists()) {
            isReady.set(true);
        }
    }

    public String getUrl() {
        return json.optString(URL_FIELD);
    }

    public String getPath() {
        return json.optString(PATH_FIELD);
    }

    public boolean isReady() {
        return isReady.get();
    }

    public void erase() {
        final File file = new File(this.getPath());
        if (file.exists()) {
            file.delete();
        }
        isReady.set(false);
    }

    public void update(boolean forceLoad) {
        // While a download is running the call is ignored, even with forceLoad.
        if (!isInProgress.get()) {
            // forceLoad deletes the local file so a fresh copy is fetched; otherwise an existing
            // file is accepted as ready without downloading.
            if (forceLoad) {
                erase();
            } else {
                final File file = new File(this.getPath());
                if (file.exists()) {
                    isReady.set(true);
                    return;
                }
            }
            isReady.set(false);
            // Set before the task is queued, so a second update made before the task runs is
            // ignored.
            isInProgress.set(true);
            new LoadResource().executeOnExecutor(loadResourceExecutor);
        }
    }

    public void setObject(Object obj) {
        this.object = obj;
    }

    public Object getObject() {
        return this.object;
    }

    protected JSONObject getJson() {
        return this.json;
    }

    private String buildResourcePath() {
        final String url = this.getUrl();
        String path = "";
        URL url_;
        try {
            url_ = new URL(url);
        } catch (MalformedURLException e) {
            return path;
        }
        path = url_.getPath();
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // Takes the last path segment as the file name: a URL path "/img/logo.png" gives
        // "logo.png", prefixed with a hash of the full URL so equal names from different URLs do
        // not collide; a path ending in "/" yields an empty path.
        final int index = path.lastIndexOf("/", path.length() - 1);
        if ((-1 != index) && ((index + 1) < path.length())) {
            path = path.substring(index + 1);
            path = Utils.getHashForString(url) + "_" + path;
            path = StorageManager.instance().getPathForItemResource(path);
        } else {
            path = "";
        }
        return path;
    }

    private class LoadResource extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final String path = Resource.this.getPath();
            final String url = Resource.this.getUrl();

            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(url)) {
                final DataManager data = DataManager.instance();

                /** create dirs if needed. */
                File outputFile = new File(path);
                // Parent directories are created first because the storage path may not exist yet.
                File outputFileDir = outputFile.getParentFile();
                outputFileDir.mkdirs();

                /** start downloading to provided path. */
                if (StorageManager.downloadFile(url, outputFile, data.getHttpClient())) {
                    // Readiness follows the download result; a failed download leaves isReady
                    // false but still clears the in-progress flag below.
                    isReady.set(true);
                    if (outputFile.exists()) {
                        Logger.d("Resource downloaded: %s, %d", outputFile.getPath(),
                                outputFile.length()
                        );
                    }
                }
                isInProgress.set(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void ret) {
            // Runs on the main thread after the background work whatever its outcome, so listeners
            // must read isReady to tell success from failure.
            if (null != listeners) {
                synchronized (listeners) {
                    for (final ResourceStateListener l : Resource.this.listeners) {
                        if (null != l) {
                            l.onResourceStateChanged(Resource.this);
                        }
                    }
                }
            }
        }

    }
}
