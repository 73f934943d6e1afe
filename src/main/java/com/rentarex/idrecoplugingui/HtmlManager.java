/*
 * Bridges native code and the web views shown in the GUI layout. Native calls name an object by
 * handle: handle 0 is the single fullscreen object made by loadUrl, and other handles key sized
 * objects made by createHtmlObject and kept in the map. Work that touches a WebView runs at once
 * on the main thread or is posted to it from any other thread. Events from each HtmlObject come
 * back through the HtmlObjectObserver methods and go on to native methods with a fullscreen flag.
 */
package com.rentarex.idrecoplugingui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class HtmlManager implements HtmlObjectObserver
{
	private Context m_context = null;
	private RelativeLayout m_relativeLayout = null;
	private HtmlObject m_fullscreenHtmlObject = null;
	/**
	 * Handle reserved for the fullscreen object; the handle-0 branches below never look in the
	 * map.
	 */
	public static final int FullscreenHtmlObjectHandle  = 0;
	/**
	 * Sized objects by handle. Entries are put only from createHtmlObject's runnable, which runs
	 * on the main thread, and a repeated handle replaces the old entry without destroying its
	 * view.
	 */
	HashMap<Integer, HtmlObject> m_htmlObjectMap = new HashMap<Integer, HtmlObject>();
	private int m_handle = -1;
	private int m_width = 0;
	private int m_height = 0;
	private String m_url = new String();
	private String m_label = new String();
	private int m_id = 0;
		
	public HtmlManager(Context context, RelativeLayout relativeLayout)
	{
		m_context = context;
		m_relativeLayout = relativeLayout;
		initHtmlManagerObj();
	}
	
	/**
	 * Drops the fullscreen object and every mapped object by reference only; no destroyViewMethod
	 * is called, so their views stay in whichever layout held them.
	 */
	public synchronized void setContext(Context context, RelativeLayout relativeLayout)
	{
		m_context = context;
		m_relativeLayout = relativeLayout;
		m_fullscreenHtmlObject = null;
		m_htmlObjectMap.clear();
	}

	
	public void simulateTouch(final int inHandle, final float x, final float y, final int eventType)
	{
		// WebView takes events on the main thread only, so a touch from native code is posted there.
		if ( Looper.getMainLooper().getThread() != Thread.currentThread() )
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					simulateTouch(inHandle, x, y, eventType);
				}
			});
			return;
		}
		// Event types 0, 1 and 2 map to down, move and up; any other value, or a handle not in the
		// map, drops the touch. The fullscreen object is not looked up here.
		HtmlObject obj = m_htmlObjectMap.get(inHandle);
		if (obj != null)
		{
			int newType;
			switch (eventType) 
			{
				case 0:
					newType = MotionEvent.ACTION_DOWN;
					break;
				case 1:
					newType = MotionEvent.ACTION_MOVE;
					break;
				case 2:
					newType = MotionEvent.ACTION_UP;
					break;
				default:
					return;					
			}
			obj.simulateTouch(x, y, newType);		
		}
	}
	
	public synchronized void createHtmlObject(final int inHandle, final String url, final String label, final int width, final int height, final int id)
	{
		m_handle = inHandle;
		m_url = url;
		m_label = label;
		m_width = width;
		m_height = height;
		m_id = id;
	
		Runnable run = new Runnable() {
			@Override
			public void run() 
			{
				// The runnable uses this call's parameters, so a later call made before a posted run
				// executes does not change the values this one set.
				HtmlObject newHtmlObject = new HtmlObject(m_context, m_relativeLayout, width, height, label, id, HtmlManager.this, inHandle);
				newHtmlObject.loadUrlMethod(url);
				newHtmlObject.showHtmlViewMethod();
				m_htmlObjectMap.put(inHandle, newHtmlObject);
			}
		};
		
		// On the main thread the object is built and stored before this returns. From another
		// thread it appears only after the posted run, so an immediate isHtmlViewExist can still
		// report false.
		if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
		{
			run.run();
		}
		else
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(run);
		}
	}

	/**
	 * The map entry goes at once, while destroyViewMethod tears down the view itself on the main
	 * thread.
	 */
	public synchronized void destroyHtmlObject(int inHandle)
	{
		// Handle 0 always names the fullscreen object; its view is removed as the others are, so a
		// later loadUrl builds a new one.
		if (inHandle == FullscreenHtmlObjectHandle)
		{
			if (m_fullscreenHtmlObject != null)
			{
				m_fullscreenHtmlObject.destroyViewMethod();
			}
			m_fullscreenHtmlObject = null;
		}
		else
		{
			HtmlObject obj = m_htmlObjectMap.get(inHandle);
			if (obj != null)
			{
				obj.destroyViewMethod();
				m_htmlObjectMap.remove(inHandle);
			}
		}
	}

	/**
	 * Reuses the fullscreen object when present, so repeated calls load into the same view and the
	 * label stays as the creating call set it. Returns true even when the work is only posted.
	 */
	public synchronized boolean loadUrl(String url, String label)
	{
		final String urlParam = new String(url);
		final String labelParam = label;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				
				if (m_fullscreenHtmlObject == null)
				{
					m_fullscreenHtmlObject = new HtmlObject(m_context, m_relativeLayout, labelParam, HtmlManager.this);
				}
				m_fullscreenHtmlObject.loadUrlMethod(urlParam);
				m_fullscreenHtmlObject.showHtmlViewMethod();
			}
		};
		
		if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
		{
			run.run();
		}
		else
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(run);
		}
		return true;
	}

	/**
	 * Reports whether an object has been created, not whether it is visible; a creation still
	 * waiting in the main-thread queue shows as false.
	 */
	public synchronized boolean isHtmlViewExist(int inHandle)
	{
		if (inHandle == FullscreenHtmlObjectHandle)
		{
			return (m_fullscreenHtmlObject != null);
		}
		else
		{
			HtmlObject obj = m_htmlObjectMap.get(inHandle);
			return (obj != null);
		}
	}
	public synchronized void showHtmlView(int inHandle)
	{
		if (inHandle == FullscreenHtmlObjectHandle)
		{
			// Nothing to show before the fullscreen object has been created.
			if (m_fullscreenHtmlObject != null)
			{
				m_fullscreenHtmlObject.showHtmlViewMethod();
			}
		}
		else
		{
			HtmlObject obj = m_htmlObjectMap.get(inHandle);
			if (obj != null)
			{
				obj.showHtmlViewMethod();
			}
		}		
	}
	
	public synchronized void hideHtmlView(int inHandle)
	{
		if (inHandle == FullscreenHtmlObjectHandle)
		{
			if (m_fullscreenHtmlObject != null)
			{
				m_fullscreenHtmlObject.hideHtmlViewMethod();
			}
		}
		else
		{
			HtmlObject obj = m_htmlObjectMap.get(inHandle);
			if (obj != null)
			{
				obj.hideHtmlViewMethod();
			}
		}		
	}
	
	public synchronized boolean isHtmlView(int inHandle)
	{
		if (inHandle == FullscreenHtmlObjectHandle)
		{
			// Only the fullscreen object reports visibility; every other handle gives false, as
			// does handle 0 before its object exists.
			return m_fullscreenHtmlObject != null && m_fullscreenHtmlObject.isHtmlViewVisible();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Looks only in the map and returns an empty string for an unknown handle, matching
	 * HtmlObject's result off the main thread or without a view.
	 */
	public String evaluateJavaScript(int inHandle, String code)
	{
		HtmlObject obj = m_htmlObjectMap.get(inHandle);
		if (obj != null)
		{
			return obj.evaluateJavaScript(code);
		}
		else
		{
			return "";
		}
	}
		 	
	/**
	 * Only the fullscreen object gives a bitmap here; sized objects deliver theirs through
	 * updateHtmlBitmap instead.
	 */
	public Object getHtmlBitmap(int inHandle)
	{
		if (inHandle == FullscreenHtmlObjectHandle)
		{
			return (m_fullscreenHtmlObject != null) ? m_fullscreenHtmlObject.getHtmlBitmapMethod() : null;
		}
		else
		{
			return null;
		}	
	}
	
	/**
	 * Observer callbacks pass straight to native code with the fullscreen flag moved to the first
	 * argument. The byte array that native code returns steers HtmlObject's resource handling.
	 */
	@Override
	public byte[] onLoadResource(String url, String resourceUrl, String label, boolean fullscreen)
	{
		return nativeOnLoadResource(fullscreen, url, resourceUrl, label);
	}
	public void onLoadingStarted(String url, String label, boolean fullscreen)
	{
		nativeOnLoadingStarted(fullscreen, url, label);
	}
	public void onLoadingFinished(String url, String label, boolean fullscreen)
	{
		nativeOnLoadingFinished(fullscreen, url, label);
	}
	public void onLoadingError(String url, String label, boolean fullscreen)
	{
		nativeOnLoadingError(fullscreen, url, label);
	}
	/**
	 * Reached from HtmlView.onDraw through HtmlObject for sized objects only, carrying the id
	 * given to createHtmlObject.
	 */
	@Override
	public void updateHtmlBitmap(String url, String label, Bitmap bitmap, int id)
	{
		nativeUpdateHtmlBitmap(url, label, bitmap, id);
	}
		
	
	
	private native void initHtmlManagerObj();
	private native byte[] nativeOnLoadResource(boolean fullscreen, String url, String resourceUrl, String label);
	private native void nativeOnLoadingStarted(boolean fullscreen, String url, String label);
	private native void nativeOnLoadingFinished(boolean fullscreen, String url, String label);
	private native void nativeOnLoadingError(boolean fullscreen, String url, String label);
	private native void nativeUpdateHtmlBitmap(String url, String label, Bitmap bitmap, int id);

}
