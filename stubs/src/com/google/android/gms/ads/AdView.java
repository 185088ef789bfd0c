package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AdMob banner view (an ad service, not rebuilt here). It shows nothing and
 * only keeps the state its screen puts it in: loaded, paused, destroyed.
 */
public class AdView extends View {
	private boolean loaded, paused, destroyed;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		loaded = request != null;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		destroyed = true;
	}

	public boolean isLoaded() {
		return loaded && !destroyed;
	}

	public boolean isPaused() {
		return paused;
	}
}
