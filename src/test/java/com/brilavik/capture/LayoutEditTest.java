/*
 * Checks the collage editor reached from the gallery's edit tab. open writes n shots of 400 by 300
 * and walks GalleryActivity into LayoutEditActivity, keeping the controller for lifecycle calls.
 * list reads the activity's private cell and crop lists by reflection, and touch sends one- or
 * two-finger events in collage coordinates. compose steps through every frame layout for one to
 * seven photos plus the colour and line tabs. The other tests cover panning and pinching the crop,
 * save, share, cleanup on destroy and the help overlay.
 */
package com.brilavik.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilavik.common.ImageUtil;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LayoutEditTest extends AppTest {
	private ActivityController<LayoutEditActivity> c;
	private LayoutEditActivity a;

	private void open(int n) throws Exception {
		writeShots(n, 400, 300);
		GalleryActivity g = launch(GalleryActivity.class, new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra(MZConstants.I_COUNT, n)).get();
		g.findViewById(R.id.imgBtnTabEdit).performClick();
		idleFor(400);
		g.findViewById(R.id.imgbtnEditLayout).performClick();
		c = follow(g, LayoutEditActivity.class);
		a = c.get();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		idleFor(400);
	}

	/**
	 * Each scroll view holds one child: the row of option buttons.
	 */
	private ViewGroup row(int scrollId) {
		return (ViewGroup) ((ViewGroup) a.findViewById(scrollId)).getChildAt(0);
	}

	/**
	 * Returns the index of the one selected child, or -1 if none is selected; a second selected
	 * child fails the assertion.
	 */
	private static int selected(ViewGroup row) {
		int s = -1;
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i).isSelected()) {
				assertEquals(-1, s);
				s = i;
			}
		return s;
	}

	@SuppressWarnings("unchecked")
	private List<Rect> list(String name) throws Exception {
		Field f = LayoutEditActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (List<Rect>) f.get(a);
	}

	private Bitmap collage() {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgPhotoLayout)).getDrawable()).getBitmap();
	}

	/**
	 * Coordinates come as x, y pairs, one pair per pointer, with ids 0, 1 and so on. Adding (width
	 * - 220)/2 and (height - 220)/2 makes them relative to a 220 by 220 collage centred in the
	 * view; for example, a 320-wide view shifts x by 50.
	 */
	private void touch(int action, float... xy) {
		View v = a.findViewById(R.id.imgPhotoLayout);
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i] + (v.getWidth() - 220) / 2;
			pc[i].y = xy[2 * i + 1] + (v.getHeight() - 220) / 2;
		}
		// After the pointers come meta state 0, buttons 0, x and y precision 1, then device id,
		// edge flags, source and flags, all 0; down time and event time are both 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, p, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private File[] saved() {
		return new File(Utils.getInstance().getSavePath()).listFiles();
	}

	@Test
	public void compose() throws Exception {
		// Visible frame layouts for n photos, at index n - 1: one photo gets 1, two get 2, three
		// to six get 5, and seven get 2.
		int[] frames = {1, 2, 5, 5, 5, 5, 2};
		for (int n = 1; n <= 7; n++) {
			open(n);
			ViewGroup f = row(R.id.frameScrollView);
			for (int i = 0; i < 9; i++) {
				// Of the nine frame buttons only the first frames[n - 1] are visible, and only
				// those are clicked.
				assertEquals(i < frames[n - 1], f.getChildAt(i).getVisibility() == View.VISIBLE);
				if (i >= frames[n - 1])
					continue;
				f.getChildAt(i).performClick();
				assertEquals(i, selected(f));
				assertEquals(n, list("listOfRects").size());
				for (Rect r : list("listOfRects"))
					assertTrue(r.toShortString(), !r.isEmpty() && new Rect(0, 0, 220, 220).contains(r));
				for (int k = 0; k < n; k++) {
					Rect crop = list("listOfCrops").get(k), cell = list("listOfRects").get(k);
					// Each crop must fit inside 200 by 150 and match its cell's aspect within 5%:
					// crop.width*cell.height divided by crop.height*cell.width is close to 1.
					assertTrue(crop.toShortString(), !crop.isEmpty() && new Rect(0, 0, 200, 150).contains(crop));
					assertEquals(1, crop.width() * cell.height() / (float) (crop.height() * cell.width()), 0.05);
				}
				// On a non-square bitmap every cell stays inside, its y edges don't follow the width, nor its x edges the height.
				List<Rect> r = ImageUtil.getInstance().getRectsFromIndex(n, i, 300, 200, 5), wide = ImageUtil.getInstance().getRectsFromIndex(n, i, 600, 200, 5),
						tall = ImageUtil.getInstance().getRectsFromIndex(n, i, 300, 400, 5);
				for (int k = 0; k < n; k++) {
					assertTrue(r.get(k).toShortString(), !r.get(k).isEmpty() && new Rect(0, 0, 300, 200).contains(r.get(k)));
					// Zeroing left and right makes the comparison cover only top and bottom,
					// because Rect equality compares all four edges.
					assertEquals(new Rect(0, r.get(k).top, 0, r.get(k).bottom), new Rect(0, wide.get(k).top, 0, wide.get(k).bottom));
					assertEquals(new Rect(r.get(k).left, 0, r.get(k).right, 0), new Rect(tall.get(k).left, 0, tall.get(k).right, 0));
				}
				assertEquals(220, collage().getWidth());
				assertEquals(220, collage().getHeight());
			}
		}
		// The last editor opened has seven photos and two frames, with index 1 clicked last. Left
		// goes to 0 and stays at 0; two rights stop at 1, the last visible frame.
		click(R.id.imgBtnFrameArrowLeft);
		assertEquals(0, selected(row(R.id.frameScrollView)));
		click(R.id.imgBtnFrameArrowLeft);
		assertEquals(0, selected(row(R.id.frameScrollView)));
		click(R.id.imgBtnFrameArrowRight);
		click(R.id.imgBtnFrameArrowRight);
		assertEquals(1, selected(row(R.id.frameScrollView)));

		click(R.id.imgBtnTabColor);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSubColor).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layoutSubFrame).getVisibility());
		ViewGroup colours = row(R.id.colorScrollView);
		assertEquals(16, colours.getChildCount());
		// Clicking from 15 down to 0 checks that each swatch takes the selection alone.
		for (int i = 15; i >= 0; i--) {
			colours.getChildAt(i).performClick();
			assertEquals(i, selected(colours));
		}
		click(R.id.imgBtnColorArrowLeft);
		assertEquals(0, selected(colours));
		click(R.id.imgBtnColorArrowRight);
		assertEquals(1, selected(colours));
		// From 15, right stays at 15 because it is the last swatch.
		colours.getChildAt(15).performClick();
		click(R.id.imgBtnColorArrowRight);
		assertEquals(15, selected(colours));

		click(R.id.imgBtnTabLine);
		ViewGroup lines = (ViewGroup) a.findViewById(R.id.layoutSubLine);
		assertEquals(View.VISIBLE, lines.getVisibility());
		// The first cell's left edge for line options 0, 1 and 2: options 0 and 1 leave 5 px,
		// option 2 leaves 0.
		int[] border = {5, 5, 0};
		for (int i = 2; i >= 0; i--) {
			lines.getChildAt(i).performClick();
			assertEquals(i, selected(lines));
			assertEquals(border[i], list("listOfRects").get(0).left);
			assertEquals(220, collage().getWidth());
		}
	}

	/**
	 * Empties the save folder first, so the count after pressing save shows whether this press
	 * wrote a file. It returns the file only when there is exactly one; otherwise it returns null.
	 */
	private File save() {
		for (File f : saved())
			f.delete();
		click(R.id.imgBtnTabSave);
		File[] f = saved();
		return f.length == 1 ? f[0] : null;
	}

	@Test
	public void panPinchAndSaveAgain() throws Exception {
		open(1);
		// A 150-square crop centred in a 200 by 150 area.
		assertEquals(new Rect(25, 0, 175, 150), list("listOfCrops").get(0));
		assertNotNull(save());
		assertNull(save());
		assertEquals(a.getString(R.string.grid_already_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Dragging the finger 20 px left moves the crop 20 px right, to 45..195.
		touch(MotionEvent.ACTION_DOWN, 110, 110);
		touch(MotionEvent.ACTION_MOVE, 100, 110);
		touch(MotionEvent.ACTION_MOVE, 90, 110);
		touch(MotionEvent.ACTION_UP, 90, 110);
		assertEquals(new Rect(45, 0, 195, 150), list("listOfCrops").get(0));
		touch(MotionEvent.ACTION_DOWN, 110, 110);
		// A 110 px drag would go past the edge, so the crop stops with its right side at 200.
		touch(MotionEvent.ACTION_MOVE, 0, 110);
		touch(MotionEvent.ACTION_UP, 0, 110);
		assertEquals(new Rect(50, 0, 200, 150), list("listOfCrops").get(0));
		// After the crop changes, save writes again even though the previous press only showed the
		// already-saved dialog.
		assertNotNull(save());
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// 0x100 puts pointer index 1 into the action, so these are the second finger going down
		// and up.
		touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 100, 100, 140, 100);
		// Spreading the fingers from 40 to 60 px apart shrinks the crop from a 150 square to a 110
		// square, keeping its centre at (125, 75).
		touch(MotionEvent.ACTION_MOVE, 100, 100, 160, 100);
		touch(MotionEvent.ACTION_POINTER_UP | 0x100, 100, 100, 160, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
		assertEquals(new Rect(70, 20, 180, 130), list("listOfCrops").get(0));
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 200, 200, 160, 200);
		// The second finger is lifted and put back, then spread from 40 to 50 px apart, which
		// shrinks the crop to a 90 square about the same centre.
		touch(MotionEvent.ACTION_POINTER_UP | 0x100, 200, 200, 160, 200);
		touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 200, 200, 160, 200);
		touch(MotionEvent.ACTION_MOVE, 200, 200, 150, 200);
		touch(MotionEvent.ACTION_POINTER_UP | 0x100, 200, 200, 150, 200);
		touch(MotionEvent.ACTION_UP, 200, 200);
		assertEquals(new Rect(80, 30, 170, 120), list("listOfCrops").get(0));
		assertNotNull(save());
		assertEquals(220, collage().getHeight());
	}

	@Test
	public void saveShareAndClose() throws Exception {
		open(2);
		File f = save();
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		assertEquals(220, b.getWidth());
		assertEquals(220, b.getHeight());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgSaved).getVisibility());
		// After 1000 ms the saved mark is hidden again.
		idleFor(1000);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imgSaved).getVisibility());
		f.delete();
		// Sharing writes a new JPEG into the save folder, which was emptied just before, so
		// saved()[0] is that file.
		click(R.id.imgBtnTabShare);
		f = saved()[0];
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
		Bitmap shown = collage();
		// Destroying the activity recycles the collage bitmap it showed.
		c.pause().stop().destroy();
		assertTrue(shown.isRecycled());
	}

	/**
	 * Waits 400 ms, then checks the overlay's visibility and that the save tab is enabled only
	 * while help is hidden.
	 */
	private void help(boolean shown) {
		idleFor(400);
		assertEquals(shown ? View.VISIBLE : View.INVISIBLE, a.findViewById(R.id.layoutHelp).getVisibility());
		assertEquals(!shown, a.findViewById(R.id.imgBtnTabSave).isEnabled());
	}

	private static void tap(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void helpOverlay() throws Exception {
		open(1);
		View layer = a.findViewById(R.id.layoutHelp), image = a.findViewById(R.id.imghelpDesc);
		click(R.id.btnHelp);
		help(true);
		// Taps inside the picture and 10 px below its top keep help up; a tap 10 px above the
		// picture closes it.
		tap(image, 20, 200);
		tap(layer, 20, image.getTop() + 10);
		help(true);
		tap(layer, 20, image.getTop() - 10);
		help(false);
		click(R.id.btnHelp);
		// A tap near the picture's top-right corner also closes help.
		tap(image, image.getWidth() - 10, 10);
		help(false);
		click(R.id.btnHelp);
		// The first back closes help; the second back leaves the screen.
		a.onBackPressed();
		help(false);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
