/*
 * Tests the gallery screen on its own: open writes n solid-colour 64x48 shots where the camera
 * leaves them, launches GalleryActivity with I_COUNT n, and keeps the activity, its pager and its
 * thumbnail strip in fields, so every test calls open first. The helpers drive the screen by
 * clicks and touches and idle the main looper long enough for its delayed work. The tests check
 * pages and thumbnails against the decoded files, saving, sharing, deleting, discarding and the
 * edit submenu.
 */
package com.brilavik.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends AppTest {
	private GalleryActivity a;
	private ViewPager pager;
	private ViewGroup strip;

	private void open(int n) throws Exception {
		writeShots(n, 64, 48);
		a = launch(GalleryActivity.class, new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra(MZConstants.I_COUNT, n)).get();
		pager = (ViewPager) a.findViewById(R.id.viewPager);
		strip = (ViewGroup) a.findViewById(R.id.layoutThumbBackground);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		// 400 ms lets the screen's delayed and animated work run before the next check.
		idleFor(400);
	}

	private static File temp(int i) {
		return new File(Utils.getInstance().getTempImagePath(i));
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	private static int pixel(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static int shot(File f) {
		return BitmapFactory.decodeFile(f.getPath()).getPixel(1, 1);
	}

	/**
	 * After the thumbnail click, computeScroll settles the pager's scroll so the current item and
	 * scroll offset can be read.
	 */
	private void jump(int i) {
		strip.getChildAt(i).performClick();
		idleFor(1000);
		pager.computeScroll();
		idle();
	}

	/**
	 * A touch with dx 0 counts as a tap; dx 80 makes it a drag.
	 */
	private void tap(float dx) {
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
		idleFor(400);
	}

	private File[] saved() {
		// Sorting makes the file order follow the names, so _1 comes before _2.
		File[] f = new File(Utils.getInstance().getSavePath()).listFiles();
		Arrays.sort(f);
		return f;
	}

	@Test
	public void pagesThumbsAndStrip() throws Exception {
		open(3);
		assertEquals(3, strip.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(shot(temp(i)), pixel((ImageView) strip.getChildAt(i).findViewById(R.id.imageThumb)));
		jump(2);
		assertEquals(2, pager.getCurrentItem());
		assertNull(strip.getChildAt(0).getBackground());
		assertNotNull(strip.getChildAt(2).getBackground());
		// Item 2 at scrollX 640 means 320-pixel pages, so page.getLeft() / 320 below is each
		// page's index.
		assertEquals(640, pager.getScrollX());
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			assertEquals(shot(temp(page.getLeft() / 320)), pixel((ImageView) page.findViewById(R.id.page_imageView)));
		}
		tap(0);
		assertEquals(View.INVISIBLE, strip.getVisibility());
		// A drag is not a tap, so the strip stays hidden; the next plain tap shows it again.
		tap(80);
		assertEquals(View.INVISIBLE, strip.getVisibility());
		tap(0);
		assertEquals(View.VISIBLE, strip.getVisibility());
	}

	@Test
	public void saveCurrentAndAll() throws Exception {
		open(2);
		jump(1);
		click(R.id.imgBtnTabSave);
		click(R.id.imgbtnSaveSingle);
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgSaved).getVisibility());
		// A save copies the current shot byte for byte rather than re-encoding it.
		assertArrayEquals(bytes(temp(1)), bytes(saved()[0]));
		idleFor(1000);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imgSaved).getVisibility());
		// Removing the single save leaves the folder empty, so the save-all files are the only
		// ones.
		saved()[0].delete();
		click(R.id.imgBtnTabSave);
		click(R.id.imgbtnSaveAll);
		File[] f = saved();
		assertTrue(f[0].getName().endsWith("_1.jpg"));
		assertArrayEquals(bytes(temp(0)), bytes(f[0]));
		assertArrayEquals(bytes(temp(1)), bytes(f[1]));
		assertNull(ShadowToast.getTextOfLatestToast());
		// With shot 0 gone the save-all copy cannot complete, and a failure toast is expected.
		temp(0).delete();
		click(R.id.imgBtnTabSave);
		click(R.id.imgbtnSaveAll);
		assertEquals("Failed.", ShadowToast.getTextOfLatestToast());
	}

	// A copy that fails (card unmounted after the shots) is no save
	@Test
	public void saveFailsWhenCopyFails() throws Exception {
		open(2);
		// The card is unmounted after the shots were written, so only the copy fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(R.id.imgBtnTabSave);
		click(R.id.imgbtnSaveSingle);
		assertEquals("Failed.", ShadowToast.getTextOfLatestToast());
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.imgSaved).getVisibility());
		// The last-picture path must stay empty when no file was saved.
		assertEquals("", Utils.getInstance().getStringSettingPref(a, MZConstants.PREF_LAST_PIC_PATH));
	}

	@Test
	public void shareCurrent() throws Exception {
		open(2);
		jump(1);
		click(R.id.imgBtnTabShare);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(temp(1)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private void delete(int button) {
		click(R.id.imgbtnDelete);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.ask_photo_delete), shadowOf(d).getMessage());
		d.getButton(button).performClick();
		idle();
	}

	@Test
	public void deleteCurrent() throws Exception {
		open(3);
		byte[] last = bytes(temp(2));
		jump(1);
		delete(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(temp(2).exists());
		delete(DialogInterface.BUTTON_POSITIVE);
		// Deleting shot 1 of 3 moves the last shot down into temp 1 and removes temp 2.
		assertArrayEquals(last, bytes(temp(1)));
		assertFalse(temp(2).exists());
		assertEquals(2, strip.getChildCount());
		assertEquals(2, pager.getAdapter().getCount());
		delete(DialogInterface.BUTTON_POSITIVE);
		assertFalse(temp(1).exists());
		assertTrue(temp(0).exists());
		assertFalse(a.isFinishing());
		// Deleting the only remaining shot is expected to close the screen.
		delete(DialogInterface.BUTTON_POSITIVE);
		assertFalse(temp(0).exists());
		assertTrue(a.isFinishing());
	}

	@Test
	public void retakeOrBackDiscards() throws Exception {
		open(2);
		click(R.id.imgBtnTabRetake);
		assertTrue(a.isFinishing());
		assertEquals(0, new File(Utils.getInstance().getTempPath()).list().length);
		// A second open writes fresh shots and launches a new activity, so the back path starts
		// from a full temp folder.
		open(2);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(0, new File(Utils.getInstance().getTempPath()).list().length);
	}

	private void edit(int button, Class<?> cls) {
		click(R.id.imgBtnTabEdit);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutEditSubmenu).getVisibility());
		click(button);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra(MZConstants.I_COUNT, 0));
	}

	@Test
	public void editSubmenu() throws Exception {
		open(3);
		edit(R.id.imgbtnEditLayout, LayoutEditActivity.class);
		edit(R.id.imgbtnMakeGif, GifViewActivity.class);
		// Result code 1 from the GIF screen must close the gallery and remove the temp shots.
		shadowOf(a).receiveResult(new Intent(a, GifViewActivity.class), 1, null);
		assertTrue(a.isFinishing());
		assertFalse(temp(0).exists());
	}
}
