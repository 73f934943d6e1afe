package com.rentarex.idrecoplugingui;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL surface of GuiLayout: RecoPluginRenderer reports its surface events here, and each is
 * handed to the native renderer.
 */
public class OpenGLView extends GLSurfaceView implements RendererObserver
{
	public OpenGLView(Context context)
	{
		super(context);
		// Must come before setRenderer, which throws if the version is set afterwards.
		setEGLContextClientVersion(2);
		setRenderer(new RecoPluginRenderer(context, this));
	}

	@Override
	public void rendererSurfaceCreated()
	{
		nativeSurfaceCreated();
	}

	@Override
	public void rendererSurfaceChanged(int widthIn, int heightIn, int rotationOrientation)
	{
		nativeSurfaceChanged(widthIn, heightIn, rotationOrientation);
	}

	@Override
	public void rendererDrawFrame()
	{
		nativeDrawFrame();
	}

	/**
	 * The native library must be loaded before the first surface event, or these calls throw
	 * UnsatisfiedLinkError.
	 */
	private native void nativeSurfaceCreated();
	private native void nativeSurfaceChanged(int width, int height, int rotationOrientation);
	private native void nativeDrawFrame();
}
