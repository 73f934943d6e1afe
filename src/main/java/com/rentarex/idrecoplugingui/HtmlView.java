/*
 * WebView subclass that records layout size, content scale and whether it was touched, and can run
 * a JavaScript expression and wait for its result. Non-fullscreen views draw into a private bitmap
 * sized to their layout, which goes to the observer after every frame. evaluateJSWithResult loads
 * a javascript url that calls back into the JSInterface registered as SynchJS, which stores the
 * result and wakes the waiting thread.
 */
package com.rentarex.idrecoplugingui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class HtmlView extends WebView
{
	private int m_layoutWidth = 0;
	private int m_layoutHeight = 0;
	private Bitmap m_bitmap = null;
	private boolean m_fullscreen = true;
	private WebViewObserver m_observer = null;
	/**
	 * Set by any touch that reaches onTouchEvent; wasTouched reads and clears it.
	 */
	private boolean m_wasTouched = false;
	/**
	 * Factor between native coordinates and view content: touches are multiplied by it and
	 * offscreen drawing is scaled by its inverse.
	 */
	private float m_contentScale = 1.0f;

	public HtmlView(Context context, AttributeSet attrs, int defStyle, WebViewObserver observer)
	{
		super(context, attrs, defStyle);
		m_observer = observer;
		startInit();
	}

	public HtmlView(Context context, AttributeSet attrs, WebViewObserver observer)
	{
		super(context, attrs);
		m_observer = observer;
		startInit();
	}

	public HtmlView(Context context, WebViewObserver observer, boolean fullscreen)
	{
		super(context);
		m_observer = observer;
		m_fullscreen = fullscreen;
		// HtmlObject builds its views with this constructor, the only one that registers the
		// SynchJS interface.
		super.addJavascriptInterface(new JSInterface(), c_interfaceName);
		startInit();
	}

	public void setDisplaySize(int widthPixels, int heightPixels)
	{
	}
		
	public void setLayoutSize(int width, int height)
	{
		m_layoutWidth = width;
		m_layoutHeight = height;
	}
	
	public int getLayoutWidth()
	{
		return m_layoutWidth;
	}
	
	public int getLayoutHeight()
	{
		return m_layoutHeight;
	}
	
	public void setContentScale(float newScale)
	{
		m_contentScale = newScale;
	}
	
	public float getContentScale()
	{
		return m_contentScale;
	}
	
	public synchronized void setFullScreen(boolean fullscreen)
	{
		m_fullscreen = fullscreen;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		m_wasTouched = true;
		return super.onTouchEvent(event);			
	}
	
	public boolean wasTouched()
	{
		boolean wasTouched = m_wasTouched;
		m_wasTouched = false;
		return wasTouched;
	}
	
	private void startInit()
	{
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}		
	}

	public String evaluateJavaScript(String js)
	{
		String result = new String();

		try
		{
			result = evaluateJSWithResult(js, "");
		}
		catch (InterruptedException e)
		{
		}
		return result;
	}

    /**
     * Blocks the calling thread for up to 1000 ms until setResultReady notifies, then returns
     * m_result.
     */
    public final String evaluateJSWithResult(String command, String ifFailResult) throws InterruptedException
    {
        // For command 1+1 the loaded url is: javascript: var result = 1+1;
        // SynchJS.setResultReady(result);
        String call = "javascript: var result = " + command + "; " + c_interfaceName + ".setResultReady(result);";
        super.loadUrl(call);
        m_responseWaitingMutex.lock(1000);
      	return m_result;
   	}

	public class JSInterface
	{
		@JavascriptInterface
		public final void setResultReady(String result)
		{
			// Called by the page through the JavaScript bridge; stores the value, then notify
			// wakes the thread waiting in lock.
			m_result = result;
			m_responseWaitingMutex.unlock();
		}
	}
	
	/**
	 * Monitor used as a one-shot signal: lock waits with a timeout, unlock wakes one waiter.
	 */
	public final class Mutex
	{
		public final synchronized void lock(long timeoutMS) throws InterruptedException
		{
			wait(timeoutMS);
		}

		public final synchronized void unlock()
		{
			notify();
		}
	}
	
	private final String c_interfaceName = "SynchJS";
	private String m_result = new String();
	private Mutex m_responseWaitingMutex = new Mutex();

	@Override
	synchronized protected void onDraw(Canvas canvas)
	{
		if (!m_fullscreen)
		{
			// The bitmap is recreated whenever the layout size changes, e.g. from 300x200 to
			// 400x200. The canvas then draws into it scaled by 1/contentScale, so with scale 2 a
			// 600-pixel-wide page fits a 300-pixel bitmap.
			if (m_bitmap == null || m_bitmap.getWidth() != m_layoutWidth
								|| m_bitmap.getHeight() != m_layoutHeight)
			{
				m_bitmap = Bitmap.createBitmap(m_layoutWidth, m_layoutHeight, Bitmap.Config.ARGB_8888);
			}
			canvas.setBitmap(m_bitmap);
			canvas.scale(1.0f / m_contentScale, 1.0f / m_contentScale);
		}
		else
		{
			// Fullscreen views only record the canvas size, which getHtmlBitmapMethod later uses.
			m_layoutWidth = canvas.getWidth();
			m_layoutHeight = canvas.getHeight();
		}
		super.onDraw(canvas);
		
		if (!m_fullscreen && m_observer != null)
		{
			// The same bitmap instance is reused between frames until the size changes, so the
			// observer receives one object repeatedly.
			m_observer.updateHtmlBitmap(m_bitmap);
		}
	}	
}
