package com.brilavik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the window side of android.view.SurfaceView: a device creates the view's surface
 * when the view is attached to a window (surfaceCreated, then surfaceChanged) and destroys it when
 * the view is detached (surfaceDestroyed). Robolectric's ShadowSurfaceView never calls these.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		SurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, getFakeSurfaceHolder().getRequestedFormat(), realView.getWidth(), realView.getHeight());
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		SurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
			c.surfaceDestroyed(holder);
		}
		reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}
}
