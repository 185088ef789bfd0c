package com.brilavik.capture;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's help text; Back closes it.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
