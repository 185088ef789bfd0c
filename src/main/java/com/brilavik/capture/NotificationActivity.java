package com.brilavik.capture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brilavik.common.MZConstants;
import com.brilavik.network.NetworkUtils;

/**
 * Opened from a push notification. It reports the click, then opens the URL or returns to
 * MainActivity, and closes itself.
 */
public class NotificationActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pnsId = getIntent().getStringExtra(MZConstants.I_PNS_ID);
        String url = getIntent().getStringExtra(MZConstants.I_URL);

        Log.d("", "url : " + url + "    pnsId : " + pnsId);

        // tracking
        try {
        	NetworkUtils mNetworkUtils = new NetworkUtils();
        	// A tracking failure is only logged, so navigation still happens.
        	mNetworkUtils.requestPnsClick(pnsId);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        try {
        	// A null or empty URL goes to MainActivity.
        	if (url == null || url.length() == 0) {
        		Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        		// NEW_TASK is needed because the start uses the application context. CLEAR_TOP
        		// drops activities above an existing main screen.
        		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
                
        		startActivity(mainIntent);
        		finish();
        	} else {
        		Uri uri = Uri.parse(url);
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(intent);
        		finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // No app takes the URL: the empty screen closes all the same.
            finish();
        }

    }
}
