/*
 * Settings screen for a capture app. It shows and saves a before/after photo count and four on/off
 * settings through the Utils preference helpers. It can open two help overlays with fade
 * animations, a web view listing apps, an ad-inquiry email chooser, a store link and a credits
 * screen. onCreate reads the saved values, wires the views to one shared click listener and one
 * touch listener, and picks the visible rows and the ad network. The isHelpShow and isTapHelpShow
 * flags are shared by showHelp, showTapHelp, the touch listener, the animation listener and the
 * back key, while onPause, onResume and onDestroy drive whichever ad view onCreate chose.
 */
package com.brilavik.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.mapps.android.view.AdView;
import com.brilavik.common.ActivityUtils;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;
import com.brilavik.network.NetworkUtils;

public class SettingActivity extends Activity {

	/* Views */
	private ImageView imgBtnLeft = null;
	private ImageView imgLeftNumber = null;
	private ImageView imgBtnRight = null;
	private ImageView imgRightNumber = null;
	private ImageView imgLeftDot = null;
	private ImageView imgRightDot = null;
	private ImageView imgHelpDesc = null;
	private ImageView imgTapHelpDesc = null;
	
	private ToggleButton toggleBtnShutter = null;
	private ToggleButton toggleBtnStartCamera = null;
	private ToggleButton toggleBtnTapMode = null;
	private ToggleButton toggleBtnNotiSetting = null;
	
	private Button btnAllApps = null;
	private Button btnAdInquiry = null;
	private Button btnRate = null;
	private WebView webView = null;
	
	private TextView textVersion = null;
	private LinearLayout helpLayout = null;
	private LinearLayout tapHelpLayout = null;
	private RelativeLayout adMezzoLayout = null;
	
	
	private AdView adView;
	private com.google.android.gms.ads.AdView admobView;
	
	
	/**
	 * Photo counts cycle through 0..3 in leftClicked and rightClicked. These initial values match
	 * the defaults that onCreate passes when reading preferences, so an unset preference and a
	 * fresh field agree.
	 */
	private int beforeCount = 2;
	private int afterCount = 1;
	/**
	 * Both help layouts share these two animations and mAnimationListener, which decides what to
	 * hide when an animation ends.
	 */
	private AlphaAnimation fade_out = null;
	private AlphaAnimation fade_in = null;
	
	/**
	 * True while the matching overlay is shown. Each flag is set as soon as showHelp or
	 * showTapHelp is called, before any fade finishes, so the animation listener sees the new
	 * value.
	 */
	private boolean isHelpShow = false;
	private boolean isTapHelpShow = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		imgBtnLeft = (ImageView)findViewById(R.id.imgbtnLeft);
		imgBtnRight = (ImageView)findViewById(R.id.imgbtnRight);
		imgLeftNumber = (ImageView)findViewById(R.id.imgLeftNum);
		imgRightNumber = (ImageView)findViewById(R.id.imgRightNum);
		imgLeftDot = (ImageView)findViewById(R.id.imgLeftDot);
		imgRightDot = (ImageView)findViewById(R.id.imgRightDot);
		
		toggleBtnShutter = (ToggleButton)findViewById(R.id.toggleButtonSound);
		toggleBtnStartCamera = (ToggleButton)findViewById(R.id.toggleButtonStartCamera);
		toggleBtnTapMode = (ToggleButton)findViewById(R.id.toggleButtonTapMode);
		toggleBtnNotiSetting = (ToggleButton)findViewById(R.id.toggleButtonNotiSetting);
		
		btnAllApps = (Button)findViewById(R.id.btnSetting2);
		btnAdInquiry = (Button)findViewById(R.id.btnSetting3);
		btnRate = (Button)findViewById(R.id.btnSetting4);
		textVersion = (TextView)findViewById(R.id.textViewVersion);
		
		helpLayout = (LinearLayout)findViewById(R.id.helpLayout);
		tapHelpLayout = (LinearLayout)findViewById(R.id.tapHelpLayout);
		
		webView = (WebView)findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		
		
		ImageView btnHelp = (ImageView)findViewById(R.id.btnHelp);
		ImageView btnTapHelp = (ImageView)findViewById(R.id.btnTapHelp);
		imgHelpDesc = (ImageView)findViewById(R.id.imghelpDesc);
		imgTapHelpDesc = (ImageView)findViewById(R.id.imgTapHelpDesc);
		
		ImageView imgVersion = (ImageView)findViewById(R.id.imgVersion);
		// If the package lookup throws, version stays null and the label shows "v null".
		String version = null;
		try {
			version = 
				this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		textVersion.setText("v " + version);

		toggleBtnShutter.setOnClickListener(mOnClickListener);
		toggleBtnStartCamera.setOnClickListener(mOnClickListener);
		toggleBtnTapMode.setOnClickListener(mOnClickListener);
		toggleBtnNotiSetting.setOnClickListener(mOnClickListener);
		imgBtnLeft.setOnClickListener(mOnClickListener);
		imgBtnRight.setOnClickListener(mOnClickListener);

		btnAllApps.setOnClickListener(mOnClickListener);
		btnAdInquiry.setOnClickListener(mOnClickListener);
		btnRate.setOnClickListener(mOnClickListener);
		imgVersion.setOnClickListener(mOnClickListener);
		btnHelp.setOnClickListener(mOnClickListener);
		btnTapHelp.setOnClickListener(mOnClickListener);
		
		// The touch listener runs alongside the click listener on the arrow images. It returns
		// false for them, so the click that changes the count still fires after the dot highlight.
		imgBtnLeft.setOnTouchListener(mOnTouchListener);
		imgBtnRight.setOnTouchListener(mOnTouchListener);
		imgHelpDesc.setOnTouchListener(mOnTouchListener);
		imgTapHelpDesc.setOnTouchListener(mOnTouchListener);
		
		// Touches on the overlay layouts return true, so the overlay consumes them while it is
		// visible.
		helpLayout.setOnTouchListener(mOnTouchListener);
		tapHelpLayout.setOnTouchListener(mOnTouchListener);
		
		
		//anim
		fade_out = new AlphaAnimation(1.0f, 0.0f);
		fade_out.setDuration(300);
		fade_out.setAnimationListener(mAnimationListener);
		
		fade_in = new AlphaAnimation(0.0f, 1.0f);
		fade_in.setDuration(300);
		fade_in.setAnimationListener(mAnimationListener);
		
		// Stored values outside 0..3 are not rejected here. setPhotoCount shows them as 1, and the
		// next tap resets a value of 3 or more to 0, so a stored 5 shows "1" and then becomes 0.
		beforeCount = Utils.getInstance().getIntSettingPref(getApplicationContext(), MZConstants.PREF_TAKE_BEFORE_COUNT, 2);
		afterCount = Utils.getInstance().getIntSettingPref(getApplicationContext(), MZConstants.PREF_TAKE_AFTER_COUNT, 1);
		
		// Must run after the preference reads above so the number images reflect the saved counts
		// rather than the field defaults.
		setPhotoCount();
		
		boolean isShutter = Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_SHUTTER_SOUND, true);
		toggleBtnShutter.setChecked(isShutter);
		
		boolean isStartCamera = Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_START_CAMERA, false);
		toggleBtnStartCamera.setChecked(isStartCamera);
		
		boolean isTapMode = Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_TAP_MODE, false);
		toggleBtnTapMode.setChecked(isTapMode);
		
		boolean notiStatus = Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_NOTI_STATUS, true);
		toggleBtnNotiSetting.setChecked(notiStatus);
		
		//hide layout check
		FrameLayout mezzoLayout = (FrameLayout)findViewById(R.id.mezzoLayout);
		FrameLayout rateLayout = (FrameLayout)findViewById(R.id.rateLayout);
		FrameLayout shutterLayout = (FrameLayout)findViewById(R.id.shutterLayout);
		// The store picks the rows: the Google store shows both mezzoLayout and rateLayout and
		// leaves shutterLayout as laid out.
		switch(MZConstants.store){
		case MZConstants.STORE_GOOGLE:
			mezzoLayout.setVisibility(View.VISIBLE);
			rateLayout.setVisibility(View.VISIBLE);
			break;
		case MZConstants.STORE_TSTORE:
			mezzoLayout.setVisibility(View.VISIBLE);
			rateLayout.setVisibility(View.GONE);
			break;
		case MZConstants.STORE_OLLEH:
			shutterLayout.setVisibility(View.GONE);
			mezzoLayout.setVisibility(View.VISIBLE);
			rateLayout.setVisibility(View.GONE);
			break;
		case MZConstants.STORE_NAVER:
			mezzoLayout.setVisibility(View.VISIBLE);
			rateLayout.setVisibility(View.GONE);
			break;
		case MZConstants.STORE_UPLUS:
			shutterLayout.setVisibility(View.GONE);
			mezzoLayout.setVisibility(View.VISIBLE);
			rateLayout.setVisibility(View.GONE);
			break;
		default:
			mezzoLayout.setVisibility(View.VISIBLE);
			rateLayout.setVisibility(View.VISIBLE);
			break;
		}
	
		//AD setting
		adMezzoLayout = (RelativeLayout)findViewById(R.id.adMezzoLayout);
		LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.adMobLayout);
		
		// Exactly one ad view is assigned here: adView in the Korea branch, admobView otherwise.
		// onPause, onResume and onDestroy repeat the same check to pick which one to drive.
		if(Utils.getInstance().checkIsKorea()){
			adMezzoLayout.setVisibility(View.VISIBLE);
			adMobLayout.setVisibility(View.GONE);
			adView = ( AdView) findViewById( R.id.ad);
		}else{
			adMezzoLayout.setVisibility(View.GONE);
			adMobLayout.setVisibility(View.VISIBLE);
			admobView = (com.google.android.gms.ads.AdView)findViewById(R.id.adMob);
			AdRequest adRequest = new AdRequest.Builder().build();
			admobView.loadAd(adRequest);
		}
				
		//Google Analytics
		Tracker tracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker(MZConstants.TRACKING_ID);
		// "&cd" sets the screen name on the tracker before the app-view hit is sent through the
		// same tracker.
		tracker.set("&cd", "Setting");
		
		GoogleAnalytics.getInstance(getApplicationContext()).getTracker(MZConstants.TRACKING_ID).send(MapBuilder.createAppView().build());
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);

		easyTracker.send(MapBuilder.createEvent("Page", "Setting", "Setting", null).build());
	}

	
	@Override
	public void finish() {
		super.finish();
		
		// Called after super.finish so the closing transition slides this screen out to the right;
		// the back key reaches here through super.onBackPressed.
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
	}


	@Override
	protected void onPause() {
		
		// adView is looked up again if still null, then its service is stopped before the activity
		// pauses.
		if(Utils.getInstance().checkIsKorea()){
			if(adView == null)
				adView = (AdView) findViewById( R.id.ad);
			adView.StopService();
		}else{
			if(admobView != null)
				admobView.pause();
		}
		

		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		if(Utils.getInstance().checkIsKorea()){
			if(adView == null)
				adView = (AdView) findViewById( R.id.ad);
			// The publisher, media and section codes are applied on every resume, before
			// StartService.
			adView.setAD_Infomation(MZConstants.PUBLISHER_CODE, MZConstants.MEDIA_CODE, MZConstants.SECTION_CODE);
			adView.StartService();	
			
		}else{
			if(admobView != null)
				admobView.resume();
		}
		
	}


	@Override
	protected void onDestroy() {
		if(!Utils.getInstance().checkIsKorea()){
			if(admobView != null){
				admobView.destroy();
			}
		}
		
		super.onDestroy();
	}


	/**
	 * Animates only on a real change. For example, showHelp(false) while already hidden skips the
	 * fade but still re-enables the buttons and clears the flag. On hide, the layout stays visible
	 * until fade_out ends and the listener sets it INVISIBLE.
	 */
	private void showHelp(boolean isShow){
		if(isShow && !isHelpShow){
			helpLayout.setVisibility(View.VISIBLE);
			helpLayout.setAnimation(fade_in);
			helpLayout.startAnimation(fade_in);
		}else if(!isShow && isHelpShow){
			helpLayout.setAnimation(fade_out);
			helpLayout.startAnimation(fade_out);
		}
		
		buttonEnable(!isShow);
		isHelpShow = isShow;
	}
	
	/**
	 * Same pattern as showHelp, but driven by isTapHelpShow and tapHelpLayout. Both methods call
	 * the same buttonEnable.
	 */
	private void showTapHelp(boolean isShow){
		if(isShow && !isTapHelpShow){
			tapHelpLayout.setVisibility(View.VISIBLE);
			tapHelpLayout.setAnimation(fade_in);
			tapHelpLayout.startAnimation(fade_in);
		}else if(!isShow && isTapHelpShow){			
			tapHelpLayout.setAnimation(fade_out);
			tapHelpLayout.startAnimation(fade_out);
		}
		
		buttonEnable(!isShow);
		isTapHelpShow = isShow;
	}
	
	/**
	 * Covers the two arrow images, the three setting buttons and the four toggles. btnHelp,
	 * btnTapHelp and imgVersion are not in this list.
	 */
	private void buttonEnable(boolean enable){
		imgBtnLeft.setEnabled(enable);
		imgBtnRight.setEnabled(enable);
		btnAllApps.setEnabled(enable);
		btnAdInquiry.setEnabled(enable);
		btnRate.setEnabled(enable);
		toggleBtnShutter.setEnabled(enable);
		toggleBtnStartCamera.setEnabled(enable);
		toggleBtnTapMode.setEnabled(enable);
		toggleBtnNotiSetting.setEnabled(enable);
	}
	
	/**
	 * A single listener dispatches on view id. Ids with no case fall to default and do nothing.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			switch(v.getId())
			{
			case R.id.btnHelp:
				showHelp(true);
				break;
			case R.id.imgbtnLeft:
				leftClicked();
				break;
			case R.id.imgbtnRight:
				rightClicked();
				break;
			case R.id.toggleButtonSound:
				toggleShutterClicked(v);
				break;
			case R.id.toggleButtonStartCamera:
				toggleStartCameraClicked(v);
				break;
			case R.id.btnTapHelp:
				showTapHelp(true);
				break;
			case R.id.toggleButtonTapMode:
				toggleTapModeClicked(v);
				break;
			case R.id.toggleButtonNotiSetting:
				toggleNotiClicked(v);
				break;
			case R.id.btnSetting2:
				showApps();
				break;
			case R.id.btnSetting3:
				askAD();
				break;
			case R.id.btnSetting4:
				goLink();
				break;
			case R.id.imgVersion:
				goCredit();
				break;
			default:
				break;
			}
			
		}
	};
	
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// For either overlay, a touch closes it when its Y lies above the top or below the
			// bottom of the description image, so touching the image itself keeps it open. The
			// event is consumed in every case.
			if( v.getId() == R.id.helpLayout || v.getId() == R.id.tapHelpLayout){
				
				if(isHelpShow){//help visible
					
					
					if(event.getY() < imgHelpDesc.getTop() || event.getY() > imgHelpDesc.getBottom())
					{
						showHelp(false);
					}													
				}
				
				if(isTapHelpShow){
					if(event.getY() < imgTapHelpDesc.getTop() || event.getY() > imgTapHelpDesc.getBottom()){
						showTapHelp(false);
					}
				}
				
				return true;
			}else if(v.getId() == R.id.imghelpDesc){
				// Close zone of the help image: right seventh and top quarter. Integer division
				// runs first, so a width of 700 gives 100*6 = 600, while a width of 100 gives 14*6
				// = 84.
				if(event.getX() > v.getWidth()/7*6 && event.getY() < v.getHeight()/4){
					showHelp(false);
				}
			}else if(v.getId() == R.id.imgTapHelpDesc){
				// Close zone of the tap-help image: right two sevenths and top half, for example x
				// > 500 and y < 200 on a 700x400 image.
				if(event.getX() > v.getWidth()/7*5 && event.getY() < v.getHeight()/2){
					showTapHelp(false);
				}
			}else if(!isHelpShow){
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{					
					if(v.getId() == R.id.imgbtnLeft){
						imgLeftDot.setImageResource(R.drawable.setting_cut_dot_on);				
					}else if(v.getId() == R.id.imgbtnRight){
						imgRightDot.setImageResource(R.drawable.setting_cut_dot_on);
					}
				}
				else//any other action
				{
					// delay spins on the calling thread, which here is the UI thread, so the
					// screen is held for about 100 ms per such event.
					delay(100);
					imgLeftDot.setImageResource(R.drawable.setting_cut_dot);
					imgRightDot.setImageResource(R.drawable.setting_cut_dot);
				}
			}			
			
			return false;
		}
	};
	
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs after both fade_in and fade_out. After a fade_in the flag is already true, so
			// the layout stays visible. After a fade_out the flag is false, so the layout becomes
			// INVISIBLE.
			if(!isHelpShow)
				helpLayout.setVisibility(View.INVISIBLE);
			if(!isTapHelpShow)
				tapHelpLayout.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * The web view is brought in front of the settings rows. onBackPressed hides it again before
	 * it would leave the activity.
	 */
	private void showApps(){
		webView.loadUrl(MZConstants.MEZZOMEDIA_ALL_APPS_URL);
		webView.setVisibility(View.VISIBLE);
		webView.bringToFront();
	}
	
	private void askAD(){
		// A send intent typed text/csv, prefilled with the inquiry address, subject and hint text,
		// and always offered through a chooser.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/csv");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { MZConstants.EMAIL_ADDRESS });
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_subject));
		i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.mail_hint));
		startActivity(Intent.createChooser(i, getResources().getString(R.string.mail_chooser)));
	}
	
	private void goLink(){
		Uri uri = Uri.parse(MZConstants.GOOGLE_MARKET_URL);
				
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	private void goCredit(){
		Intent intent = new Intent(SettingActivity.this, CreditActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a CreditActivity already in the task, clearing
		// activities above it, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Cycles the before-count 0→1→2→3→0. From the default 2, two taps give 3 and then 0. The image
	 * is redrawn before the new value is saved.
	 */
	private void leftClicked()
	{
		if(beforeCount < 3)
			beforeCount++;
		else
			beforeCount = 0;
		
		setPhotoCount();
		
		Utils.getInstance().putIntSettingPref(getApplicationContext(), MZConstants.PREF_TAKE_BEFORE_COUNT, beforeCount);		
	}
	
	/**
	 * Same cycle for the after-count. From the default 1, three taps give 2, 3 and then 0.
	 */
	private void rightClicked()
	{
		if(afterCount < 3)
			afterCount++;
		else
			afterCount = 0;
		
		setPhotoCount();
		
		Utils.getInstance().putIntSettingPref(getApplicationContext(), MZConstants.PREF_TAKE_AFTER_COUNT, afterCount);
		
	}
	
	private void toggleShutterClicked(View v)
	{
		boolean isChecked = ((ToggleButton)v).isChecked();		
		// ToggleButton flips its checked state before the click listener runs, so isChecked here
		// is already the new value.
		Utils.getInstance().putBooleanSettingPref(getApplicationContext(), MZConstants.PREF_SHUTTER_SOUND,
								isChecked);
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);

		easyTracker.send(MapBuilder.createEvent("Click", "Common", "C_Sound", null).build());

	}
	
	private void toggleStartCameraClicked(View v){
		boolean isChecked = ((ToggleButton)v).isChecked();	
		Utils.getInstance().putBooleanSettingPref(getApplicationContext(), MZConstants.PREF_START_CAMERA, isChecked);
	}
	
	private void toggleNotiClicked(View v){
		boolean isChecked = ((ToggleButton)v).isChecked();	
		// The preference is saved before the network request, so it keeps the new value even if
		// requestNotificationStatus throws. That exception is only printed.
		Utils.getInstance().putBooleanSettingPref(getApplicationContext(), MZConstants.PREF_NOTI_STATUS, isChecked);
		
		NetworkUtils networkUtil = new NetworkUtils();
		try {
			networkUtil.requestNotificationStatus(isChecked);
		} catch (Exception e) {

			e.printStackTrace();
		}
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);

		easyTracker.send(MapBuilder.createEvent("Click", "Common", "C_Alarm", null).build());
	}
	
	private void toggleTapModeClicked(View v){
		boolean isChecked = ((ToggleButton)v).isChecked();	
		Utils.getInstance().putBooleanSettingPref(getApplicationContext(), MZConstants.PREF_TAP_MODE, isChecked);
	}
	
	/**
	 * Maps 0..3 to their number images. Any other value, such as a stored 7 or -1, falls to
	 * default and shows the "1" image.
	 */
	private void setPhotoCount()
	{
		switch(beforeCount)
		{
		case 0:
			imgLeftNumber.setImageResource(R.drawable.setting_cut_num0);
			break;
		case 1:
			imgLeftNumber.setImageResource(R.drawable.setting_cut_num1);
			break;
		case 2:
			imgLeftNumber.setImageResource(R.drawable.setting_cut_num2);
			break;
		case 3:
			imgLeftNumber.setImageResource(R.drawable.setting_cut_num3);
			break;
		default:
			imgLeftNumber.setImageResource(R.drawable.setting_cut_num1);
			break;
		}
		switch(afterCount)
		{
		case 0:
			imgRightNumber.setImageResource(R.drawable.setting_cut_num0);
			break;
		case 1:
			imgRightNumber.setImageResource(R.drawable.setting_cut_num1);
			break;
		case 2:
			imgRightNumber.setImageResource(R.drawable.setting_cut_num2);
			break;
		case 3:
			imgRightNumber.setImageResource(R.drawable.setting_cut_num3);
			break;
		default:
			imgRightNumber.setImageResource(R.drawable.setting_cut_num1);
			break;
		}
	}
	
    // Busy-waits for the given number of milliseconds
    private void delay(int delayTime)
    {
        long saveTime = System.currentTimeMillis();

		// currTime starts at 0, so the first test is negative and the loop always reads the clock
		// at least once, even for a delayTime of 0.
		long currTime = 0;
 
		while(currTime - saveTime<delayTime){
			currTime = System.currentTimeMillis();
		}
    }
    
	@Override
	public void onBackPressed() {
		// Back closes layers in order: help overlay, tap-help overlay, then a visible web view.
		// Only when none is showing does it leave the activity through the overridden finish.
		if(isHelpShow)
			showHelp(false);
		else if(isTapHelpShow){
			showTapHelp(false);
		}else{
			if(webView.isShown())
				webView.setVisibility(View.INVISIBLE);
			else
				super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected matches to open the help activity.
		menu.addSubMenu(0, 0, 0, getResources().getString(R.string.menu_help));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == 0){
			try {
				// Exceptions from starting the help activity are printed, and the method still
				// reports the item as handled.
				ActivityUtils.getInstance().startHelpActivity(this, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return true;
	}

}
