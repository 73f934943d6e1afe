/*
 * Keeps one AsyncHttpClient for talking to the web server, shared through static methods.
 * updateUserAgent changes the User-Agent header of that single client for every later request.
 */
package com.rentarex.ideye.model;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.rentarex.ideye.assistance.ConnectionManager;
import com.rentarex.ideye.assistance.UserAgentManager;

import org.apache.http.client.HttpClient;

/**
 * <pre>
 * Webサーバーと通信するためにクライアントが使用する{@link AsyncHttpClient}を保持する。
 * UserAgentはhttp.agentのSystemPropertyをもとに付け替える。
 * </pre>
 */
public final class DataManager {

	/**
	 * Created once when the class loads; every caller gets this same instance and its user-agent
	 * setting.
	 */
	private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
	
	/**
	 * http.agentのSystemPropertyにアプリ名とバージョン名を追加し，UserAgentに設定する。
	 * @param context {@link Context} このModelを保持しているAndroidアプリケーションのコンテキスト
	 */
	public static void updateUserAgent(Context context, boolean appIsPublished) {
		String systemProperty = System.getProperty("http.agent");
		String userAgent = UserAgentManager.appendAppNameAndVersionNameToUserAgent(context, systemProperty, appIsPublished);
		asyncHttpClient.setUserAgent(userAgent);
	}

	public static HttpClient getHttpClient() {
		// Returns null while ConnectionManager reports no network, so callers must check for null;
		// getAsyncHttpClient has no such check.
		return (ConnectionManager.isNetworkConnected() ? asyncHttpClient.getHttpClient() : null);
	}

	public static AsyncHttpClient getAsyncHttpClient() {
		return asyncHttpClient;
	}
}
