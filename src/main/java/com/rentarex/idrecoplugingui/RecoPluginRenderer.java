/*
 * GLSurfaceView renderer that forwards surface creation, frame drawing and size changes to a
 * RendererObserver. On a size change it reads the display rotation. When the current size shows
 * the device's natural orientation is landscape, it shifts the rotation by a quarter turn before
 * passing it on with the new width and height. All three callbacks are synchronized on the
 * renderer and skip the call when the observer is null.
 */
package com.rentarex.idrecoplugingui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RecoPluginRenderer  implements GLSurfaceView.Renderer
{
	RecoPluginRenderer(Context context, RendererObserver observer)
	{
		m_context = context;
		m_observer = observer;
		
	}
	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if (m_observer != null)
			m_observer.rendererSurfaceCreated();
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl)
	{
		if (m_observer != null)
			m_observer.rendererDrawFrame();
	}	

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int widthIn, int heightIn)
	{
		// Stays 0, which is ROTATION_0, when there is no context.
		int rotationOrientation = 0;
		if (m_context != null)
		{
			DisplayMetrics dm = new DisplayMetrics();
	        WindowManager windowManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
	        rotationOrientation = windowManager.getDefaultDisplay().getRotation();
	        windowManager.getDefaultDisplay().getMetrics(dm);
	        
	        boolean isPortrait = true;
	        // A quarter-turn rotation with width below height, or an upright rotation with width
	        // above height, means a landscape natural orientation, e.g. ROTATION_0 on a 1920x1080
	        // display.
	        if (    (rotationOrientation == Surface.ROTATION_90 || rotationOrientation == Surface.ROTATION_270)
	        		&& dm.widthPixels < dm.heightPixels	)
	        {
	        	isPortrait = false;
	        }
	        else if (   (rotationOrientation == Surface.ROTATION_0 || rotationOrientation == Surface.ROTATION_180)
	        		&& dm.widthPixels > dm.heightPixels )
	        				{
	        	isPortrait = false;
	        }
	        
	        // based on the device's natural orientation
	        if (isPortrait == false)
	        {
	        	// On landscape-natural devices the rotation is shifted by one quarter turn, e.g.
	        	// ROTATION_90 becomes ROTATION_180, so values match a portrait-natural device.
	        	switch (rotationOrientation)
	        	{
	        		case Surface.ROTATION_0 : rotationOrientation = Surface.ROTATION_90;
	        							break;
	        							
	        		case Surface.ROTATION_90 : rotationOrientation = Surface.ROTATION_180;
			        					break;
			
	        		case Surface.ROTATION_180 : rotationOrientation = Surface.ROTATION_270;
			        					break;
			
	        		case Surface.ROTATION_270 : rotationOrientation = Surface.ROTATION_0;        					
			        					break;
			    }
	        }
        }

		// rotationOrientation holds one of the Surface.ROTATION_* constants, normalised as above.
		if (m_observer != null)
			m_observer.rendererSurfaceChanged(widthIn, heightIn, rotationOrientation);
	}	
	
	private Context m_context = null;
	private RendererObserver m_observer = null;	
}
