package com.brilavik.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;

import com.brilavik.common.Utils;
import com.brilavik.host.HostCamera;
import com.brilavik.host.StatsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the screen tests: a device with its SD card mounted, the stats-server replacement
 * running, and helpers to reach screens the way the app itself does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StatsServer stats;

	@Before
	public void setUpDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Utils.setCountry("");
		HostCamera.reset();
		stats = StatsServer.start();
	}

	@After
	public void tearDownDevice() {
		stats.stop();
	}

	/** Writes n shots as the camera leaves them (temp_0.jpg ..), each in its own colour. */
	protected static void writeShots(int n, int width, int height) throws Exception {
		File dir = new File(Utils.getInstance().getTempPath());
		dir.mkdirs();
		for (int i = 0; i < n; i++) {
			int[] pixels = new int[width * height];
			java.util.Arrays.fill(pixels, 0xFF000000 | (0x3F * (i + 1) << (8 * (i % 3))));
			Bitmap bm = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			FileOutputStream out = new FileOutputStream(new File(dir, Utils.getInstance().getTempFilename(i)));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		}
	}

	/** Starts the activity the way the given intent asks, through create/start/resume/visible. */
	protected static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	/** Follows the next activity the given one started, launching it with that intent. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
		return launch(cls, next);
	}

	/** Picks the options menu's "help" item through the menu the activity built. */
	protected static void pickHelp(Activity activity) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
		idle();
	}

	/** Idles the main looper until done holds (work on other threads), failing after timeoutMs. */
	protected static void await(BooleanSupplier done, long timeoutMs) throws Exception {
		for (long end = System.currentTimeMillis() + timeoutMs; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			idle();
		}
		org.junit.Assert.assertTrue(done.getAsBoolean());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
