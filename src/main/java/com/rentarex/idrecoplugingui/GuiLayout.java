/*
 * Builds the plugin's screen. The constructor runs startInit, which fills the layout with an
 * OpenGL view and creates an HtmlManager that adds web views to this same layout. It then passes
 * the context to the plugin helper.
 */
package com.rentarex.idrecoplugingui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.rentarex.idrecoplugin.RecoPluginHelper;

public class GuiLayout extends RelativeLayout
{	
	private HtmlManager m_htmlManager = null;
	private OpenGLView m_openGLView = null;

	// constructor
	public GuiLayout(Context activity, AttributeSet attrs)
	{
		super(activity, attrs);
		startInit(activity);
	}
	
	public OpenGLView getOpenGLView()
	{
		return m_openGLView;
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener listener)
	{
		// The layout never keeps the listener itself; it goes to the OpenGL view, which covers the
		// whole layout.
		if (m_openGLView != null)
		{
			m_openGLView.setOnTouchListener(listener);
		}
	}
	
	private void startInit(Context activity) 
	{
		//create openglview programmatically
		m_openGLView = new OpenGLView(activity);
		addView(m_openGLView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			
		//create html manager for displaying html views
		m_htmlManager = new HtmlManager(activity, this);
		
		RecoPluginHelper.getRecoPluginHelper().setContext(activity);
	}
}
