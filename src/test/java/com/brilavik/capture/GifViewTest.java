/*
 * Covers the GIF preview screen: maker writes n camera shots and opens GifViewActivity on them,
 * and the static helpers are shared with GifGalleryTest. The tests cover play and pause, the speed
 * control, saving and sharing, reopening a saved GIF from the gallery, and the help overlay. Speed
 * is checked in three places at once: seek bar progress, the speed label and frame 0's duration.
 * Across the tests, progress p shows p/10 and gives p*100 ms per frame.
 */
package com.brilavik.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilavik.common.GifDecoder;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GifViewTest extends AppTest {
	/**
	 * The shots are 64 by 48; the 50 ms idle lets the activity build its animation before tests
	 * read it.
	 */
	static GifViewActivity maker(int n) throws Exception {
		writeShots(n, 64, 48);
		GifViewActivity a = launch(GifViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), GifViewActivity.class).putExtra(MZConstants.I_COUNT, n)).get();
		idleFor(50);
		return a;
	}

	/**
	 * One press of plus before saving moves the delay from 1000 to 1100 ms; test 18 reads this
	 * back from the file and test 19 from the reopened viewer. It waits up to 5 s for the saved
	 * mark.
	 */
	static void save(GifViewActivity a) throws Exception {
		a.findViewById(R.id.imgBtnPlus).performClick();
		a.findViewById(R.id.imgBtnTabSave).performClick();
		await(() -> a.findViewById(R.id.imgSaved).getVisibility() == View.VISIBLE, 5000);
	}

	static AnimationDrawable anim(GifViewActivity a) {
		return (AnimationDrawable) ((ImageView) a.findViewById(R.id.imgView)).getDrawable();
	}

	static void touch(View v, int action, float x, float y) {
		// DOWN gets event time 0 and every other action gets 100, all with down time 0, so an UP
		// reads as a 100 ms press.
		v.dispatchTouchEvent(MotionEvent.obtain(0, action == MotionEvent.ACTION_DOWN ? 0 : 100, action, x, y, 0));
	}

	static void assertSpeed(GifViewActivity a, int progress, String text, int delay) {
		assertEquals(progress, ((SeekBar) a.findViewById(R.id.seekBar)).getProgress());
		assertEquals(text, ((TextView) a.findViewById(R.id.textCurrentSpeed)).getText().toString());
		// getDuration(0) is the first frame's delay in ms.
		assertEquals(delay, anim(a).getDuration(0));
	}

	@Test // 17
	public void previewPlaysPausesAndChangesSpeed() throws Exception {
		GifViewActivity a = maker(3);
		AnimationDrawable an = anim(a);
		assertEquals(3, an.getNumberOfFrames());
		View ctl = a.findViewById(R.id.btnControl);
		ctl.performClick();
		idleFor(600);
		assertTrue(an.isRunning());
		// getCreatedFromResId tells which drawable resource the control's background came from:
		// pause while playing, play while stopped.
		assertEquals(R.drawable.button_pause, shadowOf(ctl.getBackground()).getCreatedFromResId());
		ctl.performClick();
		assertFalse(an.isRunning());
		assertEquals(R.drawable.button_play, shadowOf(ctl.getBackground()).getCreatedFromResId());
		assertSpeed(a, 10, "1.0", 1000);
		a.findViewById(R.id.imgBtnTabSpeed).performClick();
		idleFor(400);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSpeedControl).getVisibility());
		SeekBar bar = a.findViewById(R.id.seekBar);
		// A touch at the bar's right end, followed by one plus, lands on progress 30, label 3.0
		// and 3000 ms.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth(), 10);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth(), 10);
		a.findViewById(R.id.imgBtnPlus).performClick();
		assertSpeed(a, 30, "3.0", 3000);
		// Thirty minus presses from 30 would reach 0, but progress stops at 1, which is 0.1 and
		// 100 ms.
		for (int i = 0; i < 30; i++) {
			a.findViewById(R.id.imgBtnMinus).performClick();
		}
		assertSpeed(a, 1, "0.1", 100);
	}

	@Test // 18
	public void savesOnceThenSharesTempGif() throws Exception {
		GifViewActivity a = maker(3);
		// With storage unmounted the save fails with a toast and no saved mark.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		a.findViewById(R.id.imgBtnTabSave).performClick();
		await(() -> "Failed.".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.imgSaved).getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		save(a);
		File[] gifs = Utils.getInstance().getGifFileList();
		assertEquals(1, gifs.length);
		// The saved name is img_, eight digits, an underscore, six digits, then .gif.
		assertTrue(gifs[0].getName().matches("img_\\d{8}_\\d{6}\\.gif"));
		GifDecoder d = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, d.read(new FileInputStream(gifs[0])));
		assertEquals(3, d.getFrameCount());
		// Frame index 2 keeps the 1100 ms set by the plus press in save.
		assertEquals(1100, d.getDelay(2));
		// A second save of the same preview only shows the already-saved dialog.
		a.findViewById(R.id.imgBtnTabSave).performClick();
		assertEquals(a.getString(R.string.already_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		a.findViewById(R.id.imgBtnTabShare).performClick();
		await(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/gif", send.getType());
		// Sharing writes its own copy. Its path is stored in PREF_SAVE_PATH, the file sits in the
		// temp folder, and onBackPressed deletes it.
		File temp = new File(Utils.getInstance().getStringSettingPref(a, MZConstants.PREF_SAVE_PATH));
		assertEquals(Uri.fromFile(temp), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// getTempPath ends with a slash, hence the appended "/".
		assertEquals(Utils.getInstance().getTempPath(), temp.getParent() + "/");
		assertTrue(temp.length() > 0);
		a.onBackPressed();
		assertFalse(temp.exists());
	}

	@Test // 19 (with 21: a tap from main opens the viewer)
	public void savedGifOpensFromGalleryWithFramesAndDelay() throws Exception {
		// Saves a three-frame GIF at 1100 ms, then reaches it through the main screen and the
		// gallery.
		save(maker(3));
		MainActivity main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
		main.findViewById(R.id.btnMainGif).performClick();
		GifGalleryActivity gallery = follow(main, GifGalleryActivity.class).get();
		GridView grid = gallery.findViewById(R.id.gridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		GifViewActivity v = follow(gallery, GifViewActivity.class).get();
		idleFor(50);
		AnimationDrawable an = anim(v);
		assertEquals(3, an.getNumberOfFrames());
		assertSpeed(v, 11, "1.1", 1100);
		Bitmap frame = ((BitmapDrawable) an.getFrame(1)).getBitmap();
		assertEquals(32, frame.getWidth());
		// Compares the blue, green and red bytes of frame 1's centre pixel with those of 0x7E00,
		// allowing a difference below 8; the alpha byte (bits 24 to 31) is not checked.
		int px = frame.getPixel(16, 12);
		for (int s = 0; s < 24; s += 8) {
			assertTrue(Integer.toHexString(px), Math.abs((px >> s & 0xFF) - (0x7E00 >> s & 0xFF)) < 8);
		}
		// A viewer opened from the gallery finishes with result code 1 from its gallery button.
		// The file is deleted before that result is delivered, so the gallery has to reread the
		// folder to show the no-images text.
		v.findViewById(R.id.btnGifGallery).performClick();
		assertTrue(v.isFinishing());
		assertEquals(1, shadowOf(v).getResultCode());
		Utils.getInstance().getGifFileList()[0].delete();
		shadowOf(gallery).receiveResult(v.getIntent(), 1, null);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.textNoImages).getVisibility());
	}

	@Test // 20
	public void helpOverlayClosesOnClickTouchOutsideOrBack() throws Exception {
		GifViewActivity a = maker(3);
		// imghelpDesc is the picture inside the layoutHelp overlay; the touches below are placed
		// relative to it.
		View help = a.findViewById(R.id.layoutHelp), img = a.findViewById(R.id.imghelpDesc);
		a.findViewById(R.id.btnHelp).performClick();
		idleFor(400);
		assertEquals(View.VISIBLE, help.getVisibility());
		assertFalse(a.findViewById(R.id.imgBtnTabSave).isEnabled());
		// While help is up, the control button closes it and does not start playback.
		a.findViewById(R.id.btnControl).performClick();
		idleFor(400);
		assertEquals(View.INVISIBLE, help.getVisibility());
		assertFalse(anim(a).isRunning());
		assertTrue(a.findViewById(R.id.imgBtnTabSave).isEnabled());
		a.findViewById(R.id.btnHelp).performClick();
		idleFor(400);
		// A touch inside the help picture keeps the overlay; a touch 5 px above the picture closes
		// it.
		touch(help, MotionEvent.ACTION_DOWN, img.getLeft() + 10, img.getTop() + 10);
		idleFor(400);
		assertEquals(View.VISIBLE, help.getVisibility());
		touch(help, MotionEvent.ACTION_DOWN, 10, img.getTop() - 5);
		idleFor(400);
		assertEquals(View.INVISIBLE, help.getVisibility());
		a.findViewById(R.id.btnHelp).performClick();
		idleFor(400);
		// Back closes the overlay and does not leave the screen.
		a.onBackPressed();
		idleFor(400);
		assertEquals(View.INVISIBLE, help.getVisibility());
		assertFalse(a.isFinishing());
	}
}
