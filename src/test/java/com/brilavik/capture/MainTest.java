/*
 * Covers MainActivity: the start and end reports sent to the stats server, the privacy agreement
 * shown in Korea, the main buttons, and the help entry on every screen. Network country and
 * operator are set through the telephony shadow. report waits on the inherited stats server and
 * checks that the latest report is a log_exec.php call.
 */
package com.brilavik.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;
import com.brilavik.host.StatsServer.Report;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

	private ActivityController<MainActivity> start() {
		return launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Waits up to 5 s for exactly n reports and returns the nth report's parameters in map string
	 * form.
	 */
	private String report(int n) throws Exception {
		List<Report> r = stats.await(n, 5000);
		assertEquals(n, r.size());
		assertEquals("log_exec.php", r.get(n - 1).script);
		return r.get(n - 1).params.toString();
	}

	/**
	 * Builds the expected parameters of a log_exec.php report. dt is the push token and te holds
	 * the t and e pairs; n is the network country, upper-cased from the "us" set in startReports,
	 * and c is the operator name.
	 */
	private String exec(String dt, String te) {
		return "{p=android, d=" + Utils.getDeviceid() + ", a=f, dt=" + dt + ", " + te + ", n=US, v=1.0, m=" + Build.MODEL
				+ ", i=" + Build.MANUFACTURER + ", c=Op}";
	}

	/**
	 * Reads and removes the next started activity, so consecutive calls see consecutive starts.
	 */
	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test // start, first-start report with the token that came while waiting, end and later start
	public void startReports() throws Exception {
		phone.setNetworkCountryIso("us");
		phone.setNetworkOperatorName("Op");
		ActivityController<MainActivity> c = start();
		for (int id : new int[] { R.id.btnMainTakePic, R.id.btnMainGif, R.id.btnMainSetting })
			assertTrue(c.get().findViewById(id).isShown());
		// The device id is created at start and stored in PREF_DEVICE_ID.
		assertFalse(Utils.getDeviceid().isEmpty());
		assertEquals(Utils.getDeviceid(), Utils.getInstance().getStringPref(app, MZConstants.PREF_DEVICE_ID));
		idleFor(1000);
		// No report a second after start: the start report waits for a push token.
		assertTrue(stats.await(1, 300).isEmpty());
		// A token that arrives during the wait goes into the first report as dt.
		PushTest.deliver(PushTest.REGISTRATION, "registration_id", "tok1");
		idleFor(500);
		assertEquals(exec("tok1", "t=1, e=1"), report(1));
		assertTrue("the start report goes over HTTPS", stats.reports().get(0).secure);
		c.pause().stop().destroy();
		// Destroying the activity sends t=0, e=0. A later start sends t=1 with e=0, so e=1 appears
		// only on the first start.
		assertEquals(exec("tok1", "t=0, e=0"), report(2));
		start();
		assertEquals(exec("tok1", "t=1, e=0"), report(3));
	}

	@Test // with no token the first-start report goes out after five retries
	public void firstStartWithoutToken() throws Exception {
		start();
		// Nothing by 2400 ms; 100 ms later the report goes out with an empty dt.
		idleFor(2400);
		assertTrue(stats.await(1, 300).isEmpty());
		idleFor(100);
		assertTrue(report(1).contains("dt=, t=1, e=1"));
	}

	@Test // the agreement in Korea holds back the auto-started camera until both boxes are ticked
	public void privacyAgreement() throws Exception {
		phone.setNetworkCountryIso("kr");
		// Camera auto-start is on, but no activity is started while the agreement is shown.
		Utils.getInstance().putBooleanSettingPref(app, MZConstants.PREF_START_CAMERA, true);
		MainActivity a = start().get();
		assertTrue(a.findViewById(R.id.layoutPrivate).isShown());
		assertNull(shadowOf(a).getNextStartedActivity());
		for (int i = 1; i <= 2; i++)
			assertEquals("file:///android_asset/m_mprivate" + i + ".html", shadowOf((WebView) a.findViewById(
					i == 1 ? R.id.mobile_private_webview1 : R.id.mobile_private_webview2)).getLastLoadedUrl());
		// OK with no box ticked, and again with one ticked, both show a toast, two toasts in all,
		// and the agreement stays up.
		a.findViewById(R.id.btnOk).performClick();
		a.findViewById(R.id.btnCheck1).performClick();
		a.findViewById(R.id.btnOk).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("약관에 모두 동의해주세요", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.layoutPrivate).isShown());
		a.findViewById(R.id.btnCheck2).performClick();
		a.findViewById(R.id.btnOk).performClick();
		assertTrue(Utils.getInstance().getBooleanSettingPref(app, MZConstants.PREF_MOBILE_PRIVATE_AGREE));
		assertFalse(a.findViewById(R.id.layoutPrivate).isShown());
		// Once the agreement is accepted, a new start skips it and opens the camera straight away.
		MainActivity b = start().get();
		assertFalse(b.findViewById(R.id.layoutPrivate).isShown());
		assertEquals(".CameraActivity", next(b));
	}

	@Test
	public void buttons() throws Exception {
		MainActivity a = start().get();
		// Unmounted storage and an empty save folder both give the no-GIF dialog and start
		// nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		a.findViewById(R.id.btnMainGif).performClick();
		assertEquals(a.getString(R.string.no_gif_images_main), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.findViewById(R.id.btnMainGif).performClick();
		assertEquals(a.getString(R.string.no_gif_images_main), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Even an empty .gif file is enough to open the gallery, which gets the extra from=main.
		new File(Utils.getInstance().getSavePath(), "a.gif").createNewFile();
		a.findViewById(R.id.btnMainGif).performClick();
		Intent gif = shadowOf(a).peekNextStartedActivity();
		assertEquals("main", gif.getStringExtra("from"));
		assertEquals(".GifGalleryActivity", next(a));
		a.findViewById(R.id.btnMainTakePic).performClick();
		assertEquals(".CameraActivity", next(a));
		a.findViewById(R.id.btnMainSetting).performClick();
		assertEquals(".SettingActivity", next(a));
	}

	@Test
	public void helpOnEveryScreen() {
		for (Class<? extends Activity> cls : List.of(MainActivity.class, CameraActivity.class, GalleryActivity.class,
				LayoutEditActivity.class, GifViewActivity.class, GifGalleryActivity.class, SettingActivity.class)) {
			// Count 0 and, for the GIF gallery only, from=main; the class name is the assertion
			// message, so a failure names the screen.
			Activity a = launch(cls, new Intent(app, cls).putExtra("count", 0)
					.putExtra("from", cls == GifGalleryActivity.class ? "main" : null)).get();
			pickHelp(a);
			assertEquals(cls.getSimpleName(), ".HelpActivity", next(a));
		}
	}
}
