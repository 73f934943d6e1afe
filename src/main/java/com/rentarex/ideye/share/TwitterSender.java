/*
 * Posts a message with an attached image through twitter4j, running OAuth first when no access
 * token is stored. onCreate either tweets at once or calls startAuthorize, which fetches a request
 * token in the background and opens its authorization URL with ACTION_VIEW. The callback comes
 * back through onNewIntent, which exchanges the verifier for an access token, stores it and then
 * tweets. mTwitter, mRequestToken and mArgs carry state between these steps, so the request token
 * from startAuthorize must still be held when the callback arrives. Each failure, and the end of
 * the upload, calls finish.
 */
package com.rentarex.ideye.share;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.SettingsManager;

import java.io.File;

import plugin.utils.Logger;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterSender extends SNSSender {

    private static final String LOG_TAG = "[iDeye] TwitterSender";

    private Twitter mTwitter;
    /**
     * Written by startAuthorize's background task and read in onNewIntent; it must come from the
     * same authorization round as the verifier.
     */
    private RequestToken mRequestToken;
    /**
     * The launch extras are kept so the message and image are still available after the browser
     * round trip.
     */
    private Bundle mArgs;
    /**
     * The same prefix is sent when requesting the token and used to recognise the returning
     * intent.
     */
    private String mCallbackURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArgs = getIntent().getExtras();
        mCallbackURL = getString(R.string.twitter_callback_url);
        mTwitter = TwitterUtils.getTwitterInstance(this);
        if (!TwitterUtils.hasAccessToken(this)) {
            startAuthorize();
        } else {
            tweet(mArgs);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent without a URI that starts with the callback prefix counts as a failed
        // authorization and closes the activity.
        if (intent == null || intent.getData() == null
                || !intent.getData().toString().startsWith(mCallbackURL)) {
            failedOAuth();
            return;
        }
        String verifier = intent.getData().getQueryParameter("oauth_verifier");
        if (verifier == null) {
            failedOAuth();
        } else {
            AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {

                @Override
                protected AccessToken doInBackground(String... params) {
                    AccessToken accessToken = null;
                    try {
                        // The token exchange does network I/O, so it runs in doInBackground; a
                        // TwitterException is logged and becomes null, which onPostExecute treats
                        // as failure.
                        accessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
                    } catch (TwitterException te) {
                        Logger.e(LOG_TAG, "error get access token " + te.toString());
                    }
                    return accessToken;
                }

                @Override
                protected void onPostExecute(AccessToken accessToken) {
                    if (accessToken != null) {
                        successOAuth(accessToken);
                        // The token is stored before tweeting, so later launches pass
                        // hasAccessToken and skip authorization.
                        tweet(mArgs);
                    } else {
                        failedOAuth();
                    }
                }
            };
            task.execute(verifier);
        }
    }

    private void startAuthorize() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String url = null;
                try {
                    // The request token is kept in a field because the later exchange in
                    // onNewIntent needs it.
                    mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
                    url = mRequestToken.getAuthorizationURL();
                } catch (TwitterException te) {
                    Logger.e(LOG_TAG, "error authorize " + te.toString());
                }
                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    // A null URL means the request token could not be fetched.
                    failedOAuth();
                }
            }
        };
        task.execute();
    }

    private void successOAuth(AccessToken accessToken) {
        TwitterUtils.storeAccessToken(this, accessToken);
    }

    private void failedOAuth() {
        finish();
    }

    private void tweet(Bundle args) {
        File imageFile = new File(args.getString(ARGS_IMAGE_PATH));
        // The status is built on the calling thread; only updateStatus runs in the background.
        final StatusUpdate status = new StatusUpdate(args.getString(ARGS_MESSAGE));
        status.media(imageFile);
        AsyncTask<Void, Void, twitter4j.Status> task = new AsyncTask<Void, Void, twitter4j.Status>() {

            @Override
            protected twitter4j.Status doInBackground(Void... params) {
                twitter4j.Status ts = null;
                try {
                    // The network upload runs off the main thread, as the other two steps do.
                    ts = mTwitter.updateStatus(status);
                } catch (TwitterException e) {
                    Logger.e(LOG_TAG, e.toString());
                }
                return ts;
            }

            @Override
            protected void onPostExecute(twitter4j.Status ts) {
                // The success toast appears only in the debug configuration; a failure shows
                // nothing beyond the log, and finish runs in both cases.
                if (ts != null && SettingsManager.isDebugConfiguration()) {
                    Toast.makeText(getApplicationContext(), "success statusId=" + ts.getId(),
                            Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        };
        task.execute();
    }
}
