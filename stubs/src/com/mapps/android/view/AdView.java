package com.mapps.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Korean ad network's banner view (an ad service, not rebuilt here). It shows
 * nothing; it keeps the codes it was given and whether its service runs.
 */
public class AdView extends View {
	private String publisher, media, section;
	private boolean running;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAD_Infomation(String publisherCode, String mediaCode, String sectionCode) {
		publisher = publisherCode;
		media = mediaCode;
		section = sectionCode;
	}

	public void StartService() {
		running = publisher != null && media != null && section != null;
	}

	public void StopService() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}
}
