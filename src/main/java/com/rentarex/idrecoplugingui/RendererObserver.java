/*
 * Receives the renderer's surface, size with rotation, and frame callbacks.
 */
package com.rentarex.idrecoplugingui;

public interface RendererObserver
{
	void rendererSurfaceCreated();
	void rendererSurfaceChanged(int widthIn, int heightIn, int rotationOrientation);
	void rendererDrawFrame();
}
