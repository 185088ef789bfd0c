/*
 * Drives the camera screen under Robolectric the way a user reaches it: openCamera registers
 * camera features and two CameraInfo entries on the shadow device, launches MainActivity as the
 * launcher would, then presses the take-picture button and follows the started intent. The tests
 * then feed fake preview frames and autofocus results through the shadow of the activity's own
 * mCamera, which the helpers read by reflection each time because switching cameras replaces it.
 * Finished captures are checked by waiting for the gallery intent and opening it.
 */
package com.brilavik.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class CameraTest extends AppTest {

	/**
	 * With device false no camera feature or info is registered, so the screen sees a device
	 * without a camera. Facing 0 is the back camera and 1 the front, so ids 0 and 1 are back and
	 * front.
	 */
	private ActivityController<CameraActivity> openCamera(boolean device) {
		if (device) {
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
			shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
			for (int i = 0; i < 2; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				info.facing = i;
				ShadowCamera.addCameraInfo(i, info);
			}
		}
		Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		Activity main = launch(MainActivity.class, start).get();
		main.findViewById(R.id.btnMainTakePic).performClick();
		return follow(main, CameraActivity.class);
	}

	private static void set(String key, int value) {
		Utils.getInstance().putIntSettingPref(RuntimeEnvironment.getApplication(), key, value);
	}

	private static Camera cam(CameraActivity a) {
		return ReflectionHelpers.getField(a, "mCamera");
	}

	private static ShadowCamera camera(CameraActivity a) {
		return shadowOf(cam(a));
	}

	/**
	 * Each buffer is 640*480*3/2 = 460800 bytes, a YUV 4:2:0 frame: the 307200 luma bytes get
	 * brightness 40, 80, 120 and so on per frame, and the chroma bytes 128 keep it grey. The 110
	 * ms sleep is just over the 100 ms interval the capture tests set.
	 */
	private static void frames(CameraActivity a, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			byte[] f = new byte[640 * 480 * 3 / 2];
			Arrays.fill(f, 0, 640 * 480, (byte) (40 * i + 40));
			Arrays.fill(f, 640 * 480, f.length, (byte) 128);
			camera(a).invokePreviewCallback(f);
			Thread.sleep(110);
		}
	}

	/**
	 * Reports a successful autofocus on the current camera, then runs the main-looper work it
	 * posts.
	 */
	private static void focused(CameraActivity a) {
		camera(a).invokeAutoFocusCallback(true, cam(a));
		idle();
	}

	/** Waits for PhotoThread's gallery intent, then checks the temp shots and opens the gallery. */
	private void gallery(CameraActivity a) throws Exception {
		ShadowActivity sa = shadowOf(a);
		// PhotoThread works off the main thread, so the looper is idled until an intent appears;
		// peek leaves it queued for follow below.
		await(() -> sa.peekNextStartedActivity() != null, 10000);
		assertEquals(4, sa.peekNextStartedActivity().getIntExtra(MZConstants.I_COUNT, 0));
		for (int i = 0; i < 4; i++) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(Utils.getInstance().getTempImagePath(i), o);
			// Bounds-only decoding reads the size without the pixels; a 640x480 preview is
			// expected to give 480-wide, 640-high shots.
			assertEquals(480, o.outWidth);
			assertEquals(640, o.outHeight);
		}
		GalleryActivity g = follow(a, GalleryActivity.class).get();
		assertEquals(4, ((ViewGroup) g.findViewById(R.id.layoutThumbBackground)).getChildCount());
	}

	private static void tap(CameraActivity a) {
		// x = 160 and y halfway between the rotate button's bottom and the tab bar's top put the
		// touch on open preview, away from the buttons.
		int y = (a.findViewById(R.id.imgbtnCameraRotate).getBottom() + a.findViewById(R.id.layoutTabbar).getTop()) / 2;
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, y, 0));
		idle();
	}

	// Before frames from the preview, a press focuses and takes the stills, shot gallery with 4.
	@Test
	public void captureFromCameraButton() throws Exception {
		set(MZConstants.PREF_TAKE_BEFORE_COUNT, 2);
		set(MZConstants.PREF_TAKE_AFTER_COUNT, 1);
		set(MZConstants.PREF_CAMERA_INTERVAL, 100);
		CameraActivity a = openCamera(true).get();
		assertTrue(camera(a).isPreviewing());
		frames(a, 2);
		View shoot = a.findViewById(R.id.imgbtnTakepicture);
		shoot.performClick();
		// The button stays disabled from the press until the capture ends.
		assertFalse(shoot.isEnabled());
		focused(a);
		focused(a);
		gallery(a);
	}

	// On an old device with the shutter sound off the "after" shots come from the preview.
	@Test
	public void oldDeviceShutterOffTakesAfterShotsFromPreview() throws Exception {
		// An old-device model string is set before the screen opens, together with the shutter
		// sound turned off.
		ShadowBuild.setDevice("GT-I9000");
		Utils.getInstance().putBooleanSettingPref(RuntimeEnvironment.getApplication(), MZConstants.PREF_SHUTTER_SOUND, false);
		set(MZConstants.PREF_CAMERA_INTERVAL, 100);
		CameraActivity a = openCamera(true).get();
		frames(a, 2);
		a.findViewById(R.id.imgbtnTakepicture).performClick();
		frames(a, 3);
		// The after shots must come from the three extra preview frames; no focus is requested.
		assertFalse(camera(a).hasRequestedAutoFocus());
		gallery(a);
	}

	// A tap focuses (focus mark), settings are reread on return, then in tap mode a tap shoots.
	@Test
	public void tapFocusesThenShootsInTapMode() throws Exception {
		ActivityController<CameraActivity> c = openCamera(true);
		CameraActivity a = c.get();
		tap(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.focusLayout).getVisibility());
		assertTrue(camera(a).hasRequestedAutoFocus());
		View shoot = a.findViewById(R.id.imgbtnTakepicture);
		assertTrue(shoot.isEnabled());
		a.findViewById(R.id.imgbtnSetting).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), r.intent.getComponent().getClassName());
		// Tap mode is stored while SettingActivity is notionally open; the result arrives between
		// pause and resume, as on a device, so the screen rereads its settings there.
		Utils.getInstance().putBooleanSettingPref(a, MZConstants.PREF_TAP_MODE, true);
		c.pause();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		c.resume();
		idle();
		tap(a);
		assertFalse(shoot.isEnabled());
	}

	// Torch on/off, the switch reopens the front camera, a timer button stores its interval.
	@Test
	public void flashSwitchAndTimer() {
		CameraActivity a = openCamera(true).get();
		View flash = a.findViewById(R.id.imgbtnFlash);
		flash.performClick();
		assertEquals("torch", cam(a).getParameters().getFlashMode());
		flash.performClick();
		assertEquals("off", cam(a).getParameters().getFlashMode());
		// The back camera and its shadow are kept so that their release can be checked after the
		// switch.
		Camera backCamera = cam(a);
		ShadowCamera back = camera(a);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		a.findViewById(R.id.imgbtnCameraRotate).performClick();
		assertTrue(back.isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(camera(a).isPreviewing());
		// Narrowing the released back camera's supported flash modes to off before switching back
		// is expected to hide the flash button; a click on it must then not turn the torch on.
		backCamera.getParameters().set("flash-mode-values", "off");
		a.findViewById(R.id.imgbtnCameraRotate).performClick();
		assertEquals(View.INVISIBLE, flash.getVisibility());
		flash.performClick();
		assertNotEquals("torch", cam(a).getParameters().getFlashMode());
		a.findViewById(R.id.imgBtnTimerSetting).performClick();
		ViewGroup timers = a.findViewById(R.id.layoutTimerSubmenu);
		assertEquals(View.VISIBLE, timers.getVisibility());
		// The third timer entry is expected to store an interval of 300.
		timers.getChildAt(2).performClick();
		assertTrue(timers.getChildAt(2).isSelected());
		assertEquals(300, Utils.getInstance().getIntSettingPref(a, MZConstants.PREF_CAMERA_INTERVAL, 0));
	}

	// Without a camera, or with the camera held by another app, an alert shows and OK closes the screen.
	@Test
	public void noCameraAlertClosesScreen() {
		// The first pass has no camera registered at all; the second registers cameras but opens
		// camera 0 first, so the screen finds it held.
		for (boolean device : new boolean[] { false, true }) {
			if (device)
				Camera.open(0);
			CameraActivity a = openCamera(device).get();
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(d.isShowing());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(a.isFinishing());
		}
	}
}
