/*
 * Wraps one HtmlView placed in the shared layout, either fullscreen or at a given size, and relays
 * its events. HtmlView hands back drawn bitmaps, and the web event methods forward the current
 * url, label and fullscreen flag to the HtmlObjectObserver. Show, hide and destroy run on the main
 * thread, posting themselves there when called elsewhere, and loading happens only on the main
 * thread. The observer's byte array decides whether a load goes on, is redirected or is stopped.
 */
package com.rentarex.idrecoplugingui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;

public class HtmlObject implements WebEventObserver, WebViewObserver
{
	private Context m_context = null;
	RelativeLayout m_relativeLayout = null;
	private HtmlObjectObserver m_observer = null;
	private HtmlView m_htmlView = null;

	private String m_url = new String();
	/**
	 * Last url seen by shouldOverrideUrlLoading after a touch; an untouched navigation to this
	 * same url is overridden.
	 */
	private String m_oldUrl = new String();
	private String m_label = new String();
	/**
	 * Written only by the show, hide and destroy runnables on the main thread, so
	 * isHtmlViewVisible does not yet reflect a posted change.
	 */
	private boolean m_visible = false;		
	private boolean m_fullscreen = false;
	private int m_handle = 0;
	/**
	 * Time of the last simulated ACTION_DOWN; move and up events reuse it so the view sees them as
	 * one gesture.
	 */
	private long m_downTime = 0;
	private int m_id = 0;
	
	public HtmlObject(Context context, RelativeLayout relativeLayout, int width, int height, String label, int id, HtmlObjectObserver observer, int inMyHandle)
	{
		m_context = context;
		m_relativeLayout = relativeLayout;
		m_handle = inMyHandle;	
		m_label = label;
		m_observer = observer;
		m_id = id;
		createHtmlViewMethod(width, height);
	}

	/**
	 * Fullscreen object: handle and id stay 0, and the view is added last, above the other
	 * children, filling the layout.
	 */
	public HtmlObject(Context context, RelativeLayout relativeLayout, String label, HtmlObjectObserver observer)
	{
		m_context = context;
		m_relativeLayout = relativeLayout;
		m_label = label;			
		m_observer = observer;
		m_fullscreen = true;
		createHtmlViewMethod(0, 0);
	}
	
	private synchronized void createHtmlViewMethod(int width, int height)
	{
		m_htmlView = new HtmlView(m_context, this, m_fullscreen);
		
		DisplayMetrics metrics = m_context.getResources().getDisplayMetrics();

		if (m_fullscreen)
		{
			m_relativeLayout.addView(m_htmlView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		else
		{
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
			// Index 0 puts a sized view first among the children, so it is drawn beneath the
			// OpenGL view.
			m_relativeLayout.addView(m_htmlView, 0, param);					
		}
		
		m_htmlView.setDisplaySize(metrics.widthPixels, metrics.heightPixels);
		
		// Fullscreen passes 0 by 0 here; HtmlView replaces these with the canvas size on each
		// draw.
		m_htmlView.setLayoutSize(width, height);
		// With a transparent background, whatever lies beneath shows wherever the page draws
		// nothing.
		m_htmlView.setBackgroundColor(Color.TRANSPARENT);
		
		WebSettings settings = m_htmlView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSaveFormData(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		settings.setAllowFileAccess(false);		
		m_htmlView.setVerticalScrollBarEnabled(false);
		m_htmlView.setHorizontalScrollBarEnabled(false);
		m_htmlView.setInitialScale(100);
		
		WebViewListener listener = new WebViewListener(this, m_htmlView);
		m_htmlView.setWebViewClient(listener);
	}

	/**
	 * Does nothing off the main thread or after destroy. m_url is set before loading, so the load
	 * callbacks and onLoadResource compare against the new url.
	 */
	public synchronized void loadUrlMethod(String url)
	{
		if (m_htmlView != null)
		{
			if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
			{
				m_url = url;
				m_htmlView.clearView();
				m_htmlView.invalidate();
				m_htmlView.loadUrl(url);
			}
		}			
	}
	
	public synchronized void showHtmlViewMethod()
	{
		if (m_htmlView != null)
		{
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					m_htmlView.setVisibility(View.VISIBLE);
					m_visible = true;
					m_htmlView.invalidate();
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
		}		
	}

	public synchronized void hideHtmlViewMethod()
	{
		if (m_htmlView != null)
		{
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					m_htmlView.setVisibility(View.INVISIBLE);
					m_visible = false;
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
		}			
	}
	
	/**
	 * Once the runnable has run, m_htmlView is null and the other methods do nothing or return
	 * empty or null.
	 */
	public synchronized void destroyViewMethod()
	{
		if (m_htmlView != null)
		{
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					m_visible = false;
					m_relativeLayout.removeView(m_htmlView);
					m_htmlView.destroy();
					m_htmlView = null;					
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
		}		
	}
	
	public synchronized boolean isHtmlViewVisible()
	{
		return m_visible;
	}

	/**
	 * Coordinates are multiplied by the view's content scale: x 50 with scale 2 dispatches at 100.
	 */
	public synchronized void simulateTouch(float x, float y, int eventType)
	{
		if (m_htmlView != null)
		{
			if (eventType == MotionEvent.ACTION_DOWN)
			{
				m_downTime = SystemClock.uptimeMillis();
			}

			float contentScale = m_htmlView.getContentScale();
			
			long eventTime = SystemClock.uptimeMillis(); 
			int metaState = 0;	// TODO: correct meta states not implemented
			MotionEvent event = MotionEvent.obtain(m_downTime, eventTime, eventType, x *contentScale, y * contentScale, metaState);
			m_htmlView.dispatchTouchEvent(event);
		}
	}
	/**
	 * Runs only on the main thread with a live view; otherwise returns an empty string without
	 * running the code.
	 */
	public String evaluateJavaScript(String code)
	{
		if ( Looper.getMainLooper().getThread() == Thread.currentThread() 
		&& m_htmlView != null)
		{
			return m_htmlView.evaluateJavaScript(code);			
		}
		
		return "";
	}
	@Override
	public void onLoadResource(WebView view, String url)
	{
		// Only a request for the page's own url is checked. Null from the observer leaves the load
		// alone, and an empty or undecodable result stops it. Another url in UTF-8 bytes is loaded
		// instead, while the same url lets the load continue.
		if (url.equals(m_url))
		{
			byte[] resourceByteArray = m_observer.onLoadResource(m_url, url, m_label, m_fullscreen);
			if (resourceByteArray != null)
			{
				String resourceString = null;
				try
				{
					resourceString = new String(resourceByteArray, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}
				if (resourceString != null && resourceString.length() != 0)
				{
					if (!resourceString.equals(url))
					{
						if (m_htmlView != null)
						{
							m_htmlView.stopLoading();
							m_htmlView.loadUrl(resourceString);
						}
					}
				}
				else
				{
					if (m_htmlView != null)
					{
						m_htmlView.stopLoading();
					}
				}
			}					
		}
	}	
	public Bitmap getHtmlBitmapMethod()
	{
		Bitmap bitmap = null;
		
		if (m_htmlView != null)
		{
			// Uses the layout size, which HtmlView sets from the canvas for fullscreen views;
			// before a fullscreen view's first draw this is 0 by 0 and null is returned.
			int width = m_htmlView.getLayoutWidth();
			int height = m_htmlView.getLayoutHeight();
			if (width != 0 && height != 0)
			{
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bitmap);
				
				m_htmlView.draw(c);
			}			
		}
		return bitmap;		
	}
	
	@Override
	public void onLoadingStarted() 
	{
		m_observer.onLoadingStarted(m_url, m_label, m_fullscreen);
	}

	@Override
	public void onLoadingFinished()
	{
		m_observer.onLoadingFinished(m_url, m_label, m_fullscreen);		
	}

	@Override
	public void onLoadingError() 
	{
		m_observer.onLoadingError(m_url, m_label, m_fullscreen);		
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean override = false;

		if (m_htmlView != null)
		{
			// wasTouched also clears the flag, so each touch lets at most one navigation be
			// checked with the observer.
			if (!m_htmlView.wasTouched())
			{
				//override is only true if we reloading the same page
				//if we are trying to load a new page, we should not check the resource
				override = m_oldUrl.equals(url);
			}
			else
			{
				m_oldUrl = url;

				// A null result overrides, keeping the view on its page; any non-null result lets
				// the web view load the url.
				byte[] resourceByteArray = m_observer.onLoadResource(m_url, url, m_label, m_fullscreen);
				
				//if true is returned, we should not check for the resource, there is no resource
				if (resourceByteArray == null)
				{
					override = true;
				}				
			}					
		}	
		
		
		return override;		
	}
	
	/**
	 * Receives each offscreen frame from HtmlView.onDraw and tags it with this object's id.
	 */
	@Override
	public void updateHtmlBitmap(Bitmap bitmap) 
	{
		m_observer.updateHtmlBitmap(m_url, m_label, bitmap, m_id);
	}

}
