/*
 * Builds a Twitter4J client and keeps the user's OAuth access token in a private SharedPreferences
 * file. A token stored with storeAccessToken is picked up by later getTwitterInstance calls, and
 * until then the client carries only the consumer key.
 */
package com.rentarex.ideye.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentarex.ideye.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {

    private static final String PREFERENCES = "twitter_access_token";
    private static final String TOKEN = "token";
    private static final String TOKEN_SECRET = "token_secret";

    /**
     * A Twitter client with the app's consumer key, and the stored access token when there is one.
     */
    public static Twitter getTwitterInstance(Context context) {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key),
                context.getString(R.string.twitter_consumer_secret));
        // Without a stored token the client still has the consumer key, so it can begin an OAuth
        // sign-in.
        if (hasAccessToken(context)) {
            twitter.setOAuthAccessToken(loadAccessToken(context));
        }
        return twitter;
    }

    public static void storeAccessToken(Context context, AccessToken accessToken) {
        // commit writes synchronously, so a getTwitterInstance right after this already sees the
        // token.
        getPreferences(context).edit()
                .putString(TOKEN, accessToken.getToken())
                .putString(TOKEN_SECRET, accessToken.getTokenSecret())
                .commit();
    }

    public static boolean hasAccessToken(Context context) {
        // A token counts only when both parts are stored.
        return loadAccessToken(context) != null;
    }

    private static AccessToken loadAccessToken(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String token = preferences.getString(TOKEN, null);
        String tokenSecret = preferences.getString(TOKEN_SECRET, null);
        // If either part is missing the pair is treated as absent, never half set.
        return (token != null && tokenSecret != null) ? new AccessToken(token, tokenSecret) : null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
