/*
 * Runs the GIF gallery screen end to end under Robolectric. open writes three GIFs to the save
 * folder and opens the gallery from either the main screen or a viewer. It keeps the grid in
 * shared fields that cell, thumbWidth, click and drag read, so each test calls open first. The
 * tests cover grid order and layout, picking a GIF back into the viewer, deleting in edit mode,
 * and the ad bar during a drag.
 */
package com.brilavik.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brilavik.common.GifEncoder;
import com.brilavik.common.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GifGalleryTest extends AppTest {
	/**
	 * gifs[n] is n.gif; open fills it, and test 22 checks which entries still exist after
	 * deleting.
	 */
	File[] gifs = new File[3];
	Activity from;
	GifGalleryActivity g;
	GridView grid;

	void open(boolean fromMain) throws Exception {
		for (int n = 0; n < 3; n++) {
			gifs[n] = new File(Utils.getInstance().getSavePath(n + ".gif"));
			FileOutputStream out = new FileOutputStream(gifs[n]);
			GifEncoder e = new GifEncoder();
			e.start(out);
			e.setDelay(500);
			// GIF n gets n+1 frames of (n+1)*16 by 8 pixels, so 0.gif is 16 wide with one frame
			// and 2.gif is 48 wide with three; the int array holds exactly width*height pixels.
			for (int i = 0; i <= n; i++) {
				e.addFrame(Bitmap.createBitmap(new int[(n + 1) * 128], (n + 1) * 16, 8, Bitmap.Config.ARGB_8888));
			}
			e.finish();
			out.close();
			// Later files get later times (2.gif at 3,000,000 ms), so a newest-first grid shows
			// 2.gif, 1.gif, 0.gif and the thumbnail widths fall from left to right.
			gifs[n].setLastModified(1000000L * (n + 1));
		}
		// On the viewer path the gallery is opened from a GifViewActivity built on two shots, so
		// the picker's result has an activity to go back to.
		from = fromMain ? launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).get() : GifViewTest.maker(2);
		from.findViewById(fromMain ? R.id.btnMainGif : R.id.btnGifGallery).performClick();
		g = follow(from, GifGalleryActivity.class).get();
		grid = g.findViewById(R.id.gridView);
	}

	/**
	 * Child 0 of a cell is read as the thumbnail and child 1 is clicked as the tick in edit mode.
	 */
	View cell(int i, int child) {
		return ((ViewGroup) grid.getChildAt(i)).getChildAt(child);
	}

	int thumbWidth(int i) {
		return ((BitmapDrawable) ((ImageView) cell(i, 0)).getDrawable()).getBitmap().getWidth();
	}

	void click(int id) {
		g.findViewById(id).performClick();
		idle();
	}

	void drag(int action, float y, long t) {
		// Every event in a gesture has down time 0 and event time t; the 300 ms idle after each
		// one lets delayed visibility changes run.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, t, action, 100, y, 0));
		idleFor(300);
	}

	@Test // 21 (picker; the tap from main is in GifViewTest)
	public void gridShowsNewestFirstTwoARowAndPickerReturnsPath() throws Exception {
		open(false);
		assertEquals(3, grid.getChildCount());
		// A 160-wide third cell starting at y 160, below the first two which share a row, means
		// two columns.
		assertEquals(160, grid.getChildAt(2).getWidth());
		assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
		assertEquals(160, grid.getChildAt(2).getTop());
		assertTrue(thumbWidth(0) > thumbWidth(1) && thumbWidth(1) > thumbWidth(2));
		// Item 0 is 2.gif, with three frames at a 500 ms delay.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(g.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
		// Delivers the picker's result to the viewer directly; the viewer then shows 2.gif's three
		// frames, and its 500 ms delay maps to seek bar progress 5 at 100 ms per step.
		shadowOf(from).receiveResult(g.getIntent(), Activity.RESULT_OK, shadowOf(g).getResultIntent());
		idleFor(50);
		assertEquals(3, GifViewTest.anim((GifViewActivity) from).getNumberOfFrames());
		assertEquals(5, ((SeekBar) from.findViewById(R.id.seekBar)).getProgress());
	}

	@Test // 22
	public void editModeTicksAndDeletes() throws Exception {
		open(true);
		click(R.id.btnEdit);
		assertEquals(View.VISIBLE, g.findViewById(R.id.layoutEditToolbar).getVisibility());
		assertEquals(View.VISIBLE, cell(0, 1).getVisibility());
		click(R.id.btnDelete);
		assertEquals(g.getString(R.string.no_selected_images), ShadowToast.getTextOfLatestToast());
		// Ticks only the middle cell, 1.gif, so only gifs[1] is deleted.
		cell(1, 1).performClick();
		click(R.id.btnDelete);
		assertEquals("파일을 삭제 했습니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(gifs[1].exists());
		assertTrue(gifs[0].exists() && gifs[2].exists());
		assertEquals(View.VISIBLE, g.findViewById(R.id.layoutToolbar).getVisibility());
		assertEquals(2, grid.getChildCount());
		click(R.id.btnEdit);
		click(R.id.btnCancel);
		assertEquals(View.GONE, g.findViewById(R.id.layoutEditToolbar).getVisibility());
		click(R.id.btnEdit);
		// btnCheck ticks the remaining cells (only cell 1 is asserted); delete then empties the
		// folder, and the no-images text replaces the grid.
		click(R.id.btnCheck);
		assertTrue(cell(1, 1).isSelected());
		click(R.id.btnDelete);
		assertFalse(gifs[0].exists() || gifs[2].exists());
		assertEquals(View.VISIBLE, g.findViewById(R.id.textNoImages).getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		// With no GIFs left, edit mode is not entered and only a toast is shown.
		click(R.id.btnEdit);
		assertEquals(g.getString(R.string.no_saved_images), ShadowToast.getTextOfLatestToast());
	}

	@Test // 23
	public void adBarHidesWhileGridIsDragged() throws Exception {
		open(true);
		View ad = g.findViewById(R.id.layoutAd);
		// The finger moves 100 px up the grid within 50 ms; the ad bar is hidden during the drag
		// and shown again after release.
		drag(MotionEvent.ACTION_DOWN, 200, 0);
		drag(MotionEvent.ACTION_MOVE, 100, 50);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		drag(MotionEvent.ACTION_UP, 100, 1000);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}
}
