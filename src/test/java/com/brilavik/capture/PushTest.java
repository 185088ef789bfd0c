/*
 * Covers push handling. deliver sends a registration or message broadcast, takes the service start
 * it causes, and runs GCMIntentService on that intent directly, so the service's work is done when
 * deliver returns. Registration stores or clears the token, which changes the dt of later start
 * and end reports. Messages post notifications whose tap goes through NotificationActivity, which
 * sends a read report and a click report.
 */
package com.brilavik.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Extras come as key, value pairs. The broadcast must start a service, or the assertion fails.
	 */
	static void deliver(String action, String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent b = new Intent(action);
		for (int i = 0; i < extras.length; i += 2)
			b.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(b);
		idle();
		Intent svc = shadowOf(app).getNextStartedService();
		assertNotNull(svc);
		// handleIntent runs the service's work on the test thread instead of a worker.
		Robolectric.buildIntentService(GCMIntentService.class, svc).create().handleIntent();
	}

	/**
	 * Returns the first posted notification and cancels all of them, so the next call sees only
	 * the next message's notification.
	 */
	private Notification posted() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		nm.cancelAll();
		return n;
	}

	private Intent tap(Notification n) {
		// Returns the intent that tapping the notification would launch.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void registration() throws Exception {
		deliver(REGISTRATION, "registration_id", "tok7");
		assertEquals("tok7", Utils.getInstance().getStringPref(app, MZConstants.PREF_GCM_REGID));
		ActivityController<MainActivity> c = launch(MainActivity.class, new Intent(app, MainActivity.class));
		assertEquals("tok7", stats.await(1, 5000).get(0).params.get("dt"));
		// An unregistered broadcast clears the stored token to "", and the end report then sends
		// an empty dt.
		deliver(REGISTRATION, "unregistered", "com.brilavik.capture");
		assertEquals("", Utils.getInstance().getStringPref(app, MZConstants.PREF_GCM_REGID));
		c.pause().stop().destroy();
		assertEquals("", stats.await(2, 5000).get(1).params.get("dt"));
	}

	@Test // message, read report, tap opens the URL after the click report
	public void message() throws Exception {
		deliver(RECEIVE, "m", "Title", "m2", "Text", "u", "http://site.example/p", "id", "42");
		Notification n = posted();
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = tap(n);
		assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
		// The read report (t=r) goes out on delivery with the message id; the click report (t=c)
		// goes out when NotificationActivity starts.
		assertEquals("{i=42, t=r, o=a}", stats.await(1, 5000).get(0).params.toString());
		NotificationActivity a = launch(NotificationActivity.class, tap).get();
		assertEquals("{i=42, t=c, o=a}", stats.await(2, 5000).get(1).params.toString());
		// After the click report, the activity opens the message's u URL and finishes.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://site.example/p", view.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test // an image that loads gives the big picture; no URL opens the app
	public void bigPicture() throws Exception {
		Bitmap bm = Bitmap.createBitmap(new int[12], 4, 3, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Local server on a free port. Only /i.png has a handler, so /none.png gets a 404 and the
		// notification has no picture.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/i.png", x -> {
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		});
		http.start();
		String host = "http://127.0.0.1:" + http.getAddress().getPort();
		deliver(RECEIVE, "m", "T", "i", host + "/none.png", "id", "1");
		assertNull(posted().extras.get(Notification.EXTRA_PICTURE));
		deliver(RECEIVE, "m", "T", "i", host + "/i.png", "id", "2");
		// The picture is checked after the server stops, so the download happened within deliver.
		http.stop(0);
		Notification n = posted();
		assertEquals(4, ((Bitmap) n.extras.get(Notification.EXTRA_PICTURE)).getWidth());
		// With no u extra, tapping the notification opens MainActivity.
		NotificationActivity a = launch(NotificationActivity.class, tap(n)).get();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
