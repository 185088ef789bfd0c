/*
 * Shows the saved GIF files from Utils in a two-column grid and lets the user pick or delete them.
 * Picking a tile returns its path to the calling activity. When the activity was started with
 * "from" set to "main", picking opens GifViewActivity instead, and the list reloads if that
 * activity returns result code 1. Edit mode shows a check button on each tile, and the flags live
 * in isChecked, which is rebuilt whenever the list reloads. The ad bar fades out while the user
 * drags the grid and fades back in when scrolling stops; which ad view is used depends on
 * Utils.checkIsKorea().
 */
package com.brilavik.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brilavik.common.ActivityUtils;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.io.File;

public class GifGalleryActivity extends Activity {
	/**
	 * listOfFiles and isChecked are parallel arrays: isChecked[i] is the selection flag of
	 * listOfFiles[i], so both must always be replaced together.
	 */
	private File[] listOfFiles = null;
	private GridView gridView;
	private int screenWidth = 0;
	private boolean isEditMode = false;
	private LinearLayout layoutToolbar;
	private LinearLayout layoutEditToolbar;
	private ImageView btnCheck;
	private boolean[] isChecked = null;
	private boolean fromMain = false;
	/**
	 * count comes from getGifFileCount, separately from listOfFiles, and decides whether the grid
	 * or the empty message is shown and whether edit mode may open.
	 */
	private int count = 0;
	private TextView textMsg;
	private AdView admobView;
	private int lastSelected = 0;
	private AlphaAnimation fade_out = null;
	private AlphaAnimation fade_in = null;
	private boolean isAni = false;
	/**
	 * The requested ad state; the animation listener reads it when a fade ends to set the final
	 * visibility.
	 */
	private boolean isAdShow = true;
	private LinearLayout layoutAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_gallery);

		// The list must be loaded before the adapter is bound, because the adapter's getCount
		// reads listOfFiles.length.
		listOfFiles = Utils.getInstance().getGifFileList();
		isChecked = new boolean[listOfFiles.length];
		for (int i = 0; i < listOfFiles.length; i++)
			isChecked[i] = false;

		// Check the width of screen for checking image.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The pixel width sizes each grid cell to half the screen in getView.
		screenWidth = dm.widthPixels;

		gridView = (GridView) findViewById(R.id.gridView);
		layoutToolbar = (LinearLayout) findViewById(R.id.layoutToolbar);
		layoutEditToolbar = (LinearLayout) findViewById(R.id.layoutEditToolbar);
		layoutAd = (LinearLayout) findViewById(R.id.layoutAd);
		btnCheck = (ImageView) findViewById(R.id.btnCheck);
		ImageView btnEdit = (ImageView) findViewById(R.id.btnEdit);
		ImageView btnDelete = (ImageView) findViewById(R.id.btnDelete);
		ImageView btnCancel = (ImageView) findViewById(R.id.btnCancel);
		textMsg = (TextView) findViewById(R.id.textNoImages);

		checkGifImages();

		// set listeners.
		gridView.setOnScrollListener(mOnScrollListener);
		gridView.setOnItemClickListener(mOnItemClickListener);
		btnCheck.setOnClickListener(mOnClickListener);
		btnEdit.setOnClickListener(mOnClickListener);
		btnDelete.setOnClickListener(mOnClickListener);
		btnCancel.setOnClickListener(mOnClickListener);
		
		// binding the grid view.
		gridView.setAdapter(new ImageAdapter(this));

		// fade_out runs alpha 1 to 0 and hides the ad; fade_in runs 0 to 1 and shows it. adShow
		// uses them that way.
		fade_out = new AlphaAnimation(1.0f, 0.0f);
		fade_out.setDuration(200);
		fade_out.setAnimationListener(mAnimationListener);
		fade_in = new AlphaAnimation(0.0f, 1.0f);
		fade_in.setDuration(200);
		fade_in.setAnimationListener(mAnimationListener);

		// check where it comes from. It requires for refreshing the gallery
		// after deleting views.
		if ("main".equals(getIntent().getStringExtra("from")))
			fromMain = true;

		RelativeLayout adMezzoLayout = (RelativeLayout)findViewById(R.id.adMezzoLayout);
		LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.adMobLayout);
		// Exactly one of the two ad layouts is made visible. The AdMob view and the analytics hits
		// exist only in the else branch, so admobView stays null when checkIsKorea() is true.
		if (Utils.getInstance().checkIsKorea()) {
			adMezzoLayout.setVisibility(View.VISIBLE);
			adMobLayout.setVisibility(View.GONE);
		} else { 
			adMezzoLayout.setVisibility(View.GONE);
			adMobLayout.setVisibility(View.VISIBLE);
			admobView = (AdView) findViewById(R.id.adMob);
			admobView.loadAd(new AdRequest.Builder().build());
			Tracker tracker = GoogleAnalytics.getInstance(this.getApplicationContext()).getTracker(MZConstants.TRACKING_ID);
			tracker.set("&cd", "Gallery");
			GoogleAnalytics.getInstance(this.getApplicationContext()).getTracker(MZConstants.TRACKING_ID).send(MapBuilder.createAppView().build());
			
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createEvent("Page", "Gallery", "Gallery", null).build());
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// The slide transition is applied on every finish, including when a picked path is
		// returned to the caller.
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
	}

	
	// set GridView or TextView according to image count.
	private void checkGifImages() {
		count = Utils.getInstance().getGifFileCount();

		if (count > 0) {
			gridView.setVisibility(View.VISIBLE);
			textMsg.setVisibility(View.GONE);
		} else {
			gridView.setVisibility(View.GONE);
			textMsg.setVisibility(View.VISIBLE);
		}
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// The count follows listOfFiles, not count, so the grid shows exactly the files loaded
			// into the array.
			return listOfFiles.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.gifthumbview, null);

			// Cells are squares of half the screen width. Even positions form the left column and
			// positions 0 and 1 the top row, so position 0 gets padding 30,30,15,0 and position 3
			// gets 15,0,30,0. Outer edges therefore get 30, and the gap between the columns also
			// totals 30.
			view.setLayoutParams(new GridView.LayoutParams(screenWidth / 2, screenWidth / 2));
			// set padding.
			view.setPadding((position % 2 == 0) ? 30 : 15, (position < 2) ? 30 : 0, (position % 2 == 0) ? 15 : 30, 0);

			// setting the image views.
			ImageView img = (ImageView)view.findViewById(R.id.imageThumb);
			Bitmap bmp = Utils.getInstance().getBitmapDecodeFromPathWithOption(listOfFiles[position].toString(), 3);
			img.setImageBitmap(bmp);

			ImageView btnPhotoCheck = (ImageView)view.findViewById(R.id.btnPhotoCheck);
			if (isEditMode) {
				btnPhotoCheck.setVisibility(View.VISIBLE);
			} else {
				btnPhotoCheck.setVisibility(View.GONE);
			}
			//check to apply the flag
			if (isChecked.length > position) {
				btnPhotoCheck.setSelected(isChecked[position]);
			} else {
				// Reached when isChecked is shorter than the list; the tile keeps its default
				// unselected look and only the length is logged.
				Log.d("isChecked", "length : " + isChecked.length);
			}
				
			// The view id is set to the position so the click handler can recover the index from
			// v.getId(). A tap flips that flag and the button's selected look together.
			btnPhotoCheck.setId(position);
			btnPhotoCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lastSelected = v.getId();
					isChecked[v.getId()] = !isChecked[v.getId()];
					v.setSelected(isChecked[v.getId()]);
				}
			});

			return view;
		}
	}

	class ImageViewHolder {
		ImageView imgThumb;
		ImageView btnCheck;
	}

	/**
	 * Acts only outside edit mode; in edit mode a tile tap does nothing and selection goes through
	 * the check buttons. Request code 1 is the one onActivityResult checks for.
	 */
	public void thumbSelected(int position) {
		Bundle extras = null;
		if (isEditMode == false) {
			if (fromMain) {
				// if request from main and click the image, goto gif-View.
				extras = new Bundle();
				Intent intent = new Intent(this, GifViewActivity.class);
				intent.putExtra("from", "main");
				intent.putExtra(MZConstants.I_COUNT, count);
				extras.putString(MZConstants.PREF_GIF_PATH, listOfFiles[position].toString());
				intent.putExtras(extras);
				startActivityForResult(intent, 1);
			} else {
				// return to share page.
				extras = new Bundle();
				Intent intent = new Intent();
				extras.putString(MZConstants.PREF_GIF_PATH, listOfFiles[position].toString());
				intent.putExtras(extras);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			thumbSelected(position);
		}
	};

	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Log.i("scroll", "v : " + view.getScrollY());
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Dragging hides the ad, and idle or any other state shows it. A fling leaves the ad
			// as it is, so an ad hidden by dragging stays hidden until scrolling returns to idle.
			switch (scrollState) {
			// 고정상태(?)
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				adShow(true);
				break;
			// 터치상태
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adShow(false);
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;

			default:
				adShow(true);
			}
		}
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnEdit:
				// Edit mode opens only when count shows saved files; otherwise a toast says there
				// are none.
				if (count > 0) {
					setEditMode(true);
				} else {
					showToast();
				}
				break;

			// The select-all button's state is flipped first, because allCheckClicked copies that
			// state into every flag.
			case R.id.btnCheck:
				boolean check = !btnCheck.isSelected();
				btnCheck.setSelected(check);
				allCheckClicked();
				break;

			case R.id.btnDelete:
				deleteSelectedFile();
				break;

			case R.id.btnCancel:
				setEditMode(false);
				break;
			}
		}
	};

	/**
	 * Leaving edit mode sets every flag to the select-all button's current state rather than
	 * clearing the flags, so the next edit session starts from that state.
	 */
	private void setEditMode(boolean bEnable) {
		isEditMode = bEnable;
		if (bEnable == false) {
			for (int i = 0; i < isChecked.length; i++)
				isChecked[i] = btnCheck.isSelected();
			layoutToolbar.setVisibility(View.VISIBLE);
			layoutEditToolbar.setVisibility(View.GONE);

		} else {
			layoutToolbar.setVisibility(View.GONE);
			layoutEditToolbar.setVisibility(View.VISIBLE);
		}
		refreshGridView();
	}

	private void allCheckClicked() {
		for (int i = 0; i < isChecked.length; i++)
			isChecked[i] = btnCheck.isSelected();
		refreshGridView();
	}

	/**
	 * Setting the adapter again after notifying makes the grid rebuild its cells, and getView then
	 * re-reads isEditMode and isChecked.
	 */
	private void refreshGridView() {
		ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();
		adapter.notifyDataSetChanged();
		gridView.setAdapter(adapter);
	}

	private void deleteSelectedFile() {
		boolean isSucceed = true;
		boolean isAnyDeleted = false;
		// Every checked file is tried. isSucceed turns false if any delete fails, and isAnyDeleted
		// turns true if at least one succeeds. A mix shows the failure toast but still reloads the
		// list.
		for (int i = 0; i < isChecked.length; i++) {
			if (isChecked[i]) {
				if (listOfFiles[i].delete() == false) {
					isSucceed = false;
				} else {
					isAnyDeleted = true;
				}
			}
		}

		// If nothing was checked, or every delete failed, no file is gone, so only the
		// no-selection toast appears and nothing is reloaded.
		if (isAnyDeleted) {
			if (isSucceed) {
				Toast.makeText(this, "파일을 삭제 했습니다.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "파일 삭제에 실패했습니다.", Toast.LENGTH_SHORT).show();
			}

			// After any deletion the list is read again and isChecked is rebuilt at the new
			// length, so indexes stay aligned before the empty-state check and the exit from edit
			// mode.
			listOfFiles = Utils.getInstance().getGifFileList();
			isChecked = new boolean[listOfFiles.length];
			for (int i = 0; i < listOfFiles.length; i++)
				isChecked[i] = false;

			lastSelected = 0;
			checkGifImages();
			setEditMode(false);
			refreshGridView();

		} else {
			Toast.makeText(this, getResources().getString(R.string.no_selected_images), Toast.LENGTH_SHORT).show();
		}
	}

	private void showToast() {
		Toast.makeText(this, getResources().getString(R.string.no_saved_images), Toast.LENGTH_SHORT).show();
	}

	/**
	 * A fade starts only when the ad is in the opposite state, so repeated calls within one scroll
	 * state do nothing. Fading out leaves the view VISIBLE until the listener hides it at the end.
	 */
	private void adShow(boolean bShow) {
		isAdShow = bShow;
		if (bShow) {
			if (layoutAd.getVisibility() == View.INVISIBLE) {
				isAni = true;
				layoutAd.setVisibility(View.VISIBLE);
				layoutAd.setAnimation(fade_in);
				layoutAd.startAnimation(fade_in);
			}
		} else {
			if (layoutAd.getVisibility() == View.VISIBLE) {
				isAni = true;
				layoutAd.setAnimation(fade_out);
				layoutAd.startAnimation(fade_out);
			}
		}
	}
	

	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation ani) {
			if (isAdShow == false) {
				// INVISIBLE rather than GONE keeps the ad's layout space, and it is exactly the
				// state adShow(true) tests for before fading back in.
				layoutAd.setVisibility(View.INVISIBLE);
			} else {
				layoutAd.setVisibility(View.VISIBLE);
			}
			isAni = false;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1 returning result code 1 triggers the reload, which repeats the same steps
		// used after a deletion.
		if (requestCode == 1 && resultCode == 1) {
			listOfFiles = Utils.getInstance().getGifFileList();
			isChecked = new boolean[listOfFiles.length];
			for (int i = 0; i < listOfFiles.length; i++)
				isChecked[i] = false;

			lastSelected = 0;
			checkGifImages();
			setEditMode(false);
			refreshGridView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// admobView is assigned only when checkIsKorea() is false, hence both checks before
		// destroy.
		if (Utils.getInstance().checkIsKorea() == false) {
			if (admobView != null) {
				admobView.destroy();
			}
		}
		super.onDestroy();
	}
	
	@Override    
	protected void onPause() { 
		
		// The other ad view is stopped here and configured and started in onResume, only when
		// checkIsKorea() is true, matching the layout chosen in onCreate.
		if (Utils.getInstance().checkIsKorea()) {
			com.mapps.android.view.AdView adView = (com.mapps.android.view.AdView)findViewById(R.id.ad);		
			adView.StopService();
		}
		super.onPause();
	}
	
	@Override    
	protected void onResume() {  
		if (Utils.getInstance().checkIsKorea()) {
			com.mapps.android.view.AdView adView = (com.mapps.android.view.AdView)findViewById(R.id.ad);
			adView.setAD_Infomation(MZConstants.PUBLISHER_CODE, MZConstants.MEDIA_CODE, MZConstants.SECTION_CODE); 
			adView.StartService();		
		}
		super.onResume();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one entry with item id 0, which is the id onOptionsItemSelected checks before
		// opening help.
		menu.addSubMenu(0, 0, 0, getResources().getString(R.string.menu_help));
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			try {
				ActivityUtils.getInstance().startHelpActivity(this, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// True is returned for any item, so every selection counts as handled.
		return true;
	}
}
