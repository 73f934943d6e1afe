/*
 * Web view load events relayed to an HtmlObject; shouldOverrideUrlLoading returns true to block a
 * navigation.
 */
package com.rentarex.idrecoplugingui;

import android.webkit.WebView;

public interface WebEventObserver
{
	public void onLoadResource(WebView view, String url);
	public void onLoadingStarted();
	public void onLoadingFinished();
	public void onLoadingError();
	public boolean shouldOverrideUrlLoading(WebView view, String url);
}
