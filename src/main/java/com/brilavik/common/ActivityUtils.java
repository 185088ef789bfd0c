/*
 * Opens the app's camera, GIF gallery, settings and help screens from a calling activity with
 * explicit intents, and can run a screen-change animation. A shared instance comes from
 * getInstance. Each launcher builds its intent from the passed context but starts it through the
 * passed activity, so both must be given. Camera, gallery and settings take an animation flag;
 * help always fades.
 */
package com.brilavik.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brilavik.capture.CameraActivity;
import com.brilavik.capture.GifGalleryActivity;
import com.brilavik.capture.HelpActivity;
import com.brilavik.capture.R;
import com.brilavik.capture.SettingActivity;

public class ActivityUtils {
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static ActivityUtils aInstance = null;
	private Context mContext = null;
	private Activity mActivity = null;
	
	/**
	 * ActivityUtils Instance 객체 생성 
	 * @return
	 */
	public synchronized static ActivityUtils getInstance() {
		// The method is synchronized, so two threads making the first call can't each build an
		// instance.
		if(aInstance == null) {
			aInstance = new ActivityUtils();
		}
		return aInstance;
	}
	
	/*******************************************************/
	public void startCameraActivity(Context context, Activity activity, boolean animation) throws Exception {
		// The transition is set right after startActivity so that it applies to this screen
		// change.
		Intent i = new Intent(context, CameraActivity.class);
		activity.startActivity(i);
		if(animation) {
			activity.overridePendingTransition(R.anim.appear_from_bottom, R.anim.disappear_to_top);
		}
	}
	
	/*******************************************************/
	public void startGifGalleryActivity(Context context, Activity activity, boolean animation, String from) throws Exception {
		Intent i = new Intent(context, GifGalleryActivity.class);
		// The caller's string goes under the key "from", and the gallery screen reads it from
		// there.
		i.putExtra("from", from);
		activity.startActivity(i);
		if(animation) {
			activity.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
		}
	}

	/*******************************************************/
	public void startSettingActivity(Context context, Activity activity, boolean animation) throws Exception {
		Intent i = new Intent(context, SettingActivity.class);
        activity.startActivity(i);
        if(animation) {
        	activity.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
        }
	}
	
	/*******************************************************/
	public void startSettingActivityForResult(Context context, Activity activity, boolean animation, int requestCode) throws Exception {
		Intent i = new Intent(context, SettingActivity.class);
		// The settings screen's result comes back to this activity's onActivityResult with the
		// same requestCode.
		activity.startActivityForResult(i, requestCode);
		if(animation) {
			activity.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
		}
	}
	
	/*******************************************************/
	public void startHelpActivity(Context context, Activity activity) throws Exception {
		Intent i = new Intent(context,HelpActivity.class);
		activity.startActivity(i);
		// Help has no animation flag and always uses the platform fade in and fade out.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
}
