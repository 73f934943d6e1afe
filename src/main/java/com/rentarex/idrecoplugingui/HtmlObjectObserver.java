/*
 * Callbacks through which an HtmlObject reports loads and drawn bitmaps; onLoadResource's returned
 * bytes decide whether a load continues, stops or is redirected.
 */
package com.rentarex.idrecoplugingui;

import android.graphics.Bitmap;

public interface HtmlObjectObserver
{
	public byte[] onLoadResource(String url, String resourceUrl, String label, boolean fullscreen);
	public void onLoadingStarted(String url, String label, boolean fullscreen);
	public void onLoadingFinished(String url, String label, boolean fullscreen);
	public void onLoadingError(String url, String label, boolean fullscreen);
    public void updateHtmlBitmap(String url, String label, Bitmap bitmap, int id);
}
