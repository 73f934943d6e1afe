package com.rentarex.ideye.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plain stand-in for a device WebView's capturePicture(), which Robolectric's WebView answers with
 * null: a white picture of the view's size, as a device returns the rendered page. Tests that
 * capture a page take it with @Config(shadows = ...).
 */
@Implements(WebView.class)
public class ShadowPictureWebView extends ShadowWebView {

	@RealObject
	private WebView view;

	@Implementation
	protected Picture capturePicture() {
		// Sized to the view; Android's picture covers the whole page.
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(view.getWidth(), view.getHeight());
		canvas.drawColor(Color.WHITE);
		picture.endRecording();
		return picture;
	}
}
