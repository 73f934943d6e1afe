/*
 * Adapts WebView page events to two collaborators: scale changes go to the HtmlView, while
 * resource loads, page start, page finish, load errors and URL-loading decisions go to the
 * WebEventObserver, each after the base WebViewClient handler runs.
 */
package com.rentarex.idrecoplugingui;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewListener extends WebViewClient{


	
	private WebEventObserver m_observer = null;
	private HtmlView m_htmlView = null;

	/**
	 * Neither argument is null-checked, so a null one fails with NullPointerException on the first
	 * callback that uses it.
	 */
	public WebViewListener(WebEventObserver observer, HtmlView htmlView) {
		this.m_observer = observer;
		this.m_htmlView = htmlView;
	}
	
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
		m_htmlView.setContentScale(newScale);
	}
	
	@Override
	public void onLoadResource(WebView view, String url) 
	{
		super.onLoadResource(view, url);
		m_observer.onLoadResource(view, url);
		
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) 
	{
		super.onPageStarted(view, url, favicon);
		m_observer.onLoadingStarted();
	}

	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		m_observer.onLoadingFinished();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl)
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
		m_observer.onLoadingError();
	}

	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// The base result is ignored; the observer alone decides whether WebView skips loading the
		// URL.
		super.shouldOverrideUrlLoading(view, url);
		return m_observer.shouldOverrideUrlLoading(view, url);
	}

}
