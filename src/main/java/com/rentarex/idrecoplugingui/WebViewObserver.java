/*
 * Single-method callback through which an implementer receives an HTML bitmap.
 */
package com.rentarex.idrecoplugingui;

import android.graphics.Bitmap;

public interface WebViewObserver
{
	public abstract void updateHtmlBitmap(Bitmap bitmap);
}
