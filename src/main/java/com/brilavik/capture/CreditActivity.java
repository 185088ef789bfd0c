package com.brilavik.capture;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's credits; Back closes it.
 */
public class CreditActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit);
	}
}
