/*
 * Opens the settings screen from the main screen's setting button and drives it under Robolectric.
 * It checks what the controls store and show: the before/after shot counts, four toggles and the
 * notification reports they send to the stats server, the help overlays, the links, and which ad
 * view and analytics hits appear.
 */
package com.brilavik.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;
import com.brilavik.host.StatsServer.Report;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Launches a new main activity on each call and clicks its setting button, so a second call
	 * reopens settings with whatever preferences are stored by then.
	 */
	private ActivityController<SettingActivity> open() {
		MainActivity m = launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
		m.findViewById(R.id.btnMainSetting).performClick();
		return follow(m, SettingActivity.class);
	}

	/**
	 * Returns the resource id the image view's drawable was created from; the cast fails for any
	 * view that is not an ImageView.
	 */
	private static int shown(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void counts() {
		SettingActivity a = open().get();
		View left = a.findViewById(R.id.imgLeftNum), right = a.findViewById(R.id.imgRightNum);
		assertEquals(R.drawable.setting_cut_num2, shown(left));
		assertEquals(R.drawable.setting_cut_num1, shown(right));
		// The left counter starts at 2, so one click shows 3 and the next wraps to 0, while the
		// right one goes from 1 to 2.
		a.findViewById(R.id.imgbtnLeft).performClick();
		assertEquals(R.drawable.setting_cut_num3, shown(left));
		a.findViewById(R.id.imgbtnLeft).performClick();
		a.findViewById(R.id.imgbtnRight).performClick();
		assertEquals(R.drawable.setting_cut_num0, shown(left));
		assertEquals(R.drawable.setting_cut_num2, shown(right));
		// The default of 2 differs from the expected 0, so this check fails if the count was never
		// stored.
		assertEquals(0, Utils.getInstance().getIntSettingPref(app, MZConstants.PREF_TAKE_BEFORE_COUNT, 2));
		assertEquals(2, Utils.getInstance().getIntSettingPref(app, MZConstants.PREF_TAKE_AFTER_COUNT));
		assertEquals(R.drawable.setting_cut_num0, shown(open().get().findViewById(R.id.imgLeftNum)));
	}

	@Test // toggles are stored; the notification toggle reports its status
	public void toggles() throws Exception {
		SettingActivity a = open().get();
		int[] ids = { R.id.toggleButtonSound, R.id.toggleButtonStartCamera, R.id.toggleButtonTapMode, R.id.toggleButtonNotiSetting };
		String[] keys = { MZConstants.PREF_SHUTTER_SOUND, MZConstants.PREF_START_CAMERA, MZConstants.PREF_TAP_MODE, MZConstants.PREF_NOTI_STATUS };
		for (int i = 0; i < 4; i++) {
			ToggleButton t = a.findViewById(ids[i]);
			boolean on = t.isChecked();
			// Only sound (index 0) and notifications (index 3) start checked.
			assertEquals(i == 0 || i == 3, on);
			t.performClick();
			// Reading with the old state as the default means the check passes only if the click
			// stored the flipped value.
			assertEquals(!on, Utils.getInstance().getBooleanSettingPref(app, keys[i], on));
		}
		// The loop turned notifications off and this click turns them back on, so the server gets
		// two noti.php reports, status 0 and then status 1.
		a.findViewById(R.id.toggleButtonNotiSetting).performClick();
		List<Report> r = stats.await(2, 5000);
		// Report.toString joins the script and the parameter map with a space, and the map keeps
		// the query's order.
		assertEquals("noti.php {deviceid=" + Utils.getDeviceid() + ", status=0}", r.get(0).toString());
		assertEquals("{deviceid=" + Utils.getDeviceid() + ", status=1}", r.get(1).params.toString());
	}

	@Test
	public void helpOverlays() {
		SettingActivity a = open().get();
		View help = a.findViewById(R.id.helpLayout), tap = a.findViewById(R.id.tapHelpLayout);
		View sound = a.findViewById(R.id.toggleButtonSound);
		a.findViewById(R.id.btnHelp).performClick();
		assertTrue(help.isShown());
		assertFalse(sound.isEnabled());
		// A touch at mid-height leaves the overlay shown, while the touch at y=1 below closes it
		// and enables the toggles again.
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, help.getHeight() / 2, 0));
		idleFor(400);
		assertTrue(help.isShown());
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 1, 0));
		idleFor(400);
		assertFalse(help.isShown());
		assertTrue(sound.isEnabled());
		a.findViewById(R.id.btnTapHelp).performClick();
		assertTrue(tap.isShown());
		assertFalse(sound.isEnabled());
		// Back closes the tap-help overlay instead of finishing the activity, as the last check
		// confirms.
		a.onBackPressed();
		idleFor(400);
		assertFalse(tap.isShown());
		assertTrue(sound.isEnabled());
		assertFalse(a.isFinishing());
	}

	@Test
	public void links() {
		SettingActivity a = open().get();
		assertEquals("v 1.0", ((TextView) a.findViewById(R.id.textViewVersion)).getText().toString());
		WebView web = a.findViewById(R.id.webview);
		a.findViewById(R.id.btnSetting2).performClick();
		assertTrue(web.isShown());
		// The second button shows the web view loaded with the all-apps URL, and back only hides
		// it again.
		assertEquals(MZConstants.MEZZOMEDIA_ALL_APPS_URL, shadowOf(web).getLastLoadedUrl());
		a.onBackPressed();
		assertFalse(web.isShown());
		a.findViewById(R.id.btnSetting3).performClick();
		// The third button opens a chooser whose wrapped ACTION_SEND intent carries exactly one
		// address.
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { MZConstants.EMAIL_ADDRESS }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		a.findViewById(R.id.btnSetting4).performClick();
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.brilavik.capture", rate.getDataString());
		a.findViewById(R.id.imgVersion).performClick();
		follow(a, CreditActivity.class);
		// With no overlay or web view open, back finishes the settings activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void adsAndAnalytics() {
		List<Map<String, String>> hits = EasyTracker.getInstance(app).getHits();
		// EasyTracker is one app-wide instance, so hits from earlier work are skipped by counting
		// from here.
		int before = hits.size();
		ActivityController<SettingActivity> c = open();
		com.google.android.gms.ads.AdView adMob = c.get().findViewById(R.id.adMob);
		// Outside the kr case only the AdMob view shows, and it follows the activity's pause and
		// resume.
		assertTrue(adMob.isShown() && adMob.isLoaded() && !adMob.isPaused());
		assertFalse(c.get().findViewById(R.id.ad).isShown());
		c.pause();
		assertTrue(adMob.isPaused());
		c.resume();
		assertFalse(adMob.isPaused());
		c.get().findViewById(R.id.toggleButtonSound).performClick();
		c.pause().stop().destroy();
		assertFalse(adMob.isLoaded());
		// The event hits arrive in order: opening Main, opening Setting, then the sound toggle's
		// label.
		assertEquals("Main", hits.get(before).get("&ea"));
		assertEquals("Setting", hits.get(before + 1).get("&ea"));
		assertEquals("C_Sound", hits.get(before + 2).get("&el"));
		List<Map<String, String>> views = GoogleAnalytics.getInstance(app).getTracker(MZConstants.TRACKING_ID).getHits();
		assertEquals("Setting", views.get(views.size() - 1).get("&cd"));
		// A kr network country together with the stored agreement switches the screen to the other
		// ad view, which stops running when the activity pauses.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
		Utils.getInstance().putBooleanSettingPref(app, MZConstants.PREF_MOBILE_PRIVATE_AGREE, true);
		c = open();
		com.mapps.android.view.AdView ad = c.get().findViewById(R.id.ad);
		assertTrue(ad.isShown() && ad.isRunning());
		assertFalse(c.get().findViewById(R.id.adMob).isShown());
		c.pause();
		assertFalse(ad.isRunning());
	}
}
