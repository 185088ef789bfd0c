/*
 * Shows a list of bitmaps as a looping frame animation, lets the user set one delay for all
 * frames, then saves the frames as a GIF to the gallery or encodes them to a temp file and shares
 * it. Frames come from numbered temp images named by an intent count, or from a decoded GIF file,
 * which replaces them after a launch from "main" or a pick in the gallery. The speed buttons, the
 * seekbar and GIF decoding all write the shared delay, and initAnimation rebuilds the drawable
 * from it and from listOfPhotos. Encoding runs on a worker thread whose Handler posts the result
 * back to the UI thread. Fade listeners and flags such as isHelpShow, isSpeedShow and
 * isDisableAction coordinate the help and speed panels.
 */
package com.brilavik.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brilavik.common.ActivityUtils;
import com.brilavik.common.GifDecoder;
import com.brilavik.common.GifEncoder;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class GifViewActivity extends Activity {
	
	// layout
	private ImageView btnTabSpeed, btnTabShare, btnTabSave, imgHelpDesc, imgSaved;
	private Button btnControl, btnGifGallery, btnSpeedPlus, btnSpeedMinus;
	private SeekBar seekbarSpeed;
	private TextView textviewCurrentSpeed;
	private LinearLayout layoutHelp, layoutText;
	private FrameLayout layoutSpeedControl;
	private ImageView imgView;
	
	// ad
	private AdView admobView; // 애드몹
	
	// progress
	private ProgressDialog mProgressDlg;
	
	/**
	 * Codes passed to MakeGif that choose the gallery or the temp path; REQUEST_GIF_GALLERY is
	 * matched against the gallery activity's result in onActivityResult.
	 */
	private int SAVE_GALLERY = 101;
	private int SAVE_TEMP = 102;
	private int REQUEST_GIF_GALLERY = 100;
	private int imageCnt = 0;
	/**
	 * Per-frame delay in milliseconds, used both by the on-screen animation and by the encoded
	 * GIF; the speed controls keep it between 100 and 3000, which is seekbar progress 1 to 30 at
	 * 100 ms per step.
	 */
	private int delay = 1000;
	private GifDecoder decoder = null;
	/**
	 * isPlay follows whether the frame animation runs; isDisableAction is raised while help shows
	 * and is cleared when the help fade out ends, and while it is set any click just closes help.
	 */
	private boolean isPlay = false, isHelpShow = false, isDisableAction = false, isEditMode = true;
	/**
	 * isSpeedAni blocks new speed panel fades until the running one ends; isSaved makes a save
	 * show a notice instead of writing, and any delay change clears it.
	 */
	private boolean isSpeedAni = false, isSpeedShow = false, isSaved = false;
	/**
	 * fade_out runs alpha 1 to 0 and hides its view, while fade_in runs 0 to 1 and shows it;
	 * mAnimationListener sets visibility when they end.
	 */
	private AlphaAnimation fade_out = null, fade_in = null, play_fade_out = null;
	/**
	 * Frames shown on screen and encoded into the GIF; they come either from temp images or from a
	 * decoded GIF.
	 */
	private ArrayList<Bitmap> listOfPhotos;
	/**
	 * Rebuilt by initAnimation whenever the frames or the delay change, so it must exist before
	 * playClicked or playHandler use it.
	 */
	private AnimationDrawable animation;

	/**
	 * Wires views and listeners, builds the fades, loads frames through init, then with
	 * from="main" replaces them with a decoded GIF; Utils' Korea check picks which ad container is
	 * shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_view);

		// init data
    	imageCnt = getIntent().getIntExtra(MZConstants.I_COUNT, 0);

        // init layout
    	ImageView btnHelp = (ImageView)findViewById(R.id.btnHelp);
    	imgHelpDesc = (ImageView)findViewById(R.id.imghelpDesc);
    	layoutHelp = (LinearLayout)findViewById(R.id.layoutHelp);
    	imgView = (ImageView) findViewById(R.id.imgView);
    	btnControl = (Button)findViewById(R.id.btnControl);
    	btnGifGallery = (Button)findViewById(R.id.btnGifGallery);
    	btnTabSpeed = (ImageView)findViewById(R.id.imgBtnTabSpeed);
    	btnTabShare = (ImageView)findViewById(R.id.imgBtnTabShare);
    	btnTabSave = (ImageView)findViewById(R.id.imgBtnTabSave);
    	btnSpeedMinus = (Button)findViewById(R.id.imgBtnMinus);
    	btnSpeedPlus = (Button)findViewById(R.id.imgBtnPlus);
    	seekbarSpeed = (SeekBar)findViewById(R.id.seekBar);
    	textviewCurrentSpeed = (TextView)findViewById(R.id.textCurrentSpeed);
    	imgSaved = (ImageView)findViewById(R.id.imgSaved);
    	layoutText = (LinearLayout)findViewById(R.id.layoutText);
    	layoutSpeedControl = (FrameLayout)findViewById(R.id.layoutSpeedControl);
    	
    	// set layout listener
    	btnHelp.setOnClickListener(mOnClickListener);
    	btnControl.setOnClickListener(mOnClickListener);
    	btnTabSpeed.setOnClickListener(mOnClickListener);
    	btnTabShare.setOnClickListener(mOnClickListener);
    	btnTabSave.setOnClickListener(mOnClickListener);
    	btnSpeedMinus.setOnClickListener(mOnClickListener);
    	btnSpeedPlus.setOnClickListener(mOnClickListener);
    	btnGifGallery.setOnClickListener(mOnClickListener);
    	imgHelpDesc.setOnTouchListener(mOnTouchListener);
    	imgView.setOnTouchListener(mOnTouchListener);
    	layoutHelp.setOnTouchListener(mOnTouchListener);
    	seekbarSpeed.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    	fade_out = new AlphaAnimation(1.0f, 0.0f);
    	fade_out.setDuration(300);
    	fade_out.setAnimationListener(mAnimationListener);
    	fade_in = new AlphaAnimation(0.0f, 1.0f);
    	fade_in.setDuration(300);
    	fade_in.setAnimationListener(mAnimationListener);
    	play_fade_out = new AlphaAnimation(1.0f, 0.0f);
    	play_fade_out.setDuration(500);
    	play_fade_out.setAnimationListener(playAnimationListener);
    	
    	// init reads the frame count from the same intent extra; without it the count is 0 and the
    	// frame list stays empty.
    	init(getIntent());
    	
    	// set draw gif
    	if("main".equals(getIntent().getStringExtra("from"))) {
    		// This decode runs synchronously before either queued layout message, so both messages
    		// build the animation from the GIF frames.
    		isEditMode = true;
    		String path = getIntent().getStringExtra(MZConstants.PREF_GIF_PATH);
    		loadGif(path);
		}
    	
    	// if korea, mezzo ad
    	RelativeLayout adMezzoLayout = (RelativeLayout)findViewById(R.id.adMezzoLayout);
		LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.adMobLayout);
    	// Only one ad container shows; the AdMob view is loaded only outside Korea, and onDestroy
    	// destroys it only in that case.
    	if(Utils.getInstance().checkIsKorea()) {
    		adMezzoLayout.setVisibility(View.VISIBLE);
    		adMobLayout.setVisibility(View.GONE);
    	}
    	else {
    		adMezzoLayout.setVisibility(View.GONE);
    		adMobLayout.setVisibility(View.VISIBLE);
    		admobView = (AdView)findViewById(R.id.adMob);
    		AdRequest adRequest = new AdRequest.Builder().build();
    		admobView.loadAd(adRequest);
    	}
	}
	
	/**
	 * The one progress dialog is shared by save and share and dismissed by their handlers and on
	 * pause, stop and destroy. The seekbar gets max 30 and progress delay/100, so the default 1000
	 * ms sits at 10. The animation build is posted 10 ms later, so it runs after onCreate has
	 * returned.
	 */
	private void init(Intent intent) {
    	mProgressDlg = new ProgressDialog(this);
		mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDlg.setMessage("Loading...");
		mProgressDlg.setCancelable(false);
    	
    	seekbarSpeed.setMax(30);
    	seekbarSpeed.setProgress(delay / 100);
    	
    	decoder = new GifDecoder();
    	listOfPhotos = getPhotosFromIntent(intent);
    	layoutHandler.sendEmptyMessageDelayed(0, 10);
	}
	
	/**
	 * Builds a new looping AnimationDrawable with every frame at the current delay. With no frames
	 * the view is left empty and a frameless drawable is started and stopped.
	 */
	private void initAnimation() {
    	animation = new AnimationDrawable();
    	imgView.setImageDrawable(null);
    	
    	if (listOfPhotos.size() > 0) {
			for (int i = 0; i < listOfPhotos.size(); i++) {
				Drawable frame = new BitmapDrawable(getResources(), listOfPhotos.get(i));
				animation.addFrame(frame, delay);
			}

			animation.setOneShot(false);
			imgView.setImageDrawable(animation);

			// 원본 이미지 가로 구하기
			final int targetWidth = imgView.getHeight() * listOfPhotos.get(0).getWidth() / listOfPhotos.get(0).getHeight();

			// The width keeps the first frame's aspect ratio at the view's height: a 600 px high
			// view and a 400x300 frame give 600*400/300 = 800. A view not yet measured has height
			// 0, so the width is 0 and the size is left alone.
			if (targetWidth > 0) {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(targetWidth, imgView.getHeight());
				imgView.setLayoutParams(new LinearLayout.LayoutParams(params));
			}
		}
    	// Started and stopped at once, so the drawable stays stopped until playClicked starts it;
    	// isPlay is not touched here.
    	animation.start();
    	animation.stop();
    }
	
	/**
	 * Records the wanted state in isSpeedShow, then fades only if the panel's visibility differs.
	 * The fade out leaves the panel visible until mAnimationListener hides it and unselects the
	 * speed tab. While isSpeedAni is set the call is ignored, flag included.
	 */
	private void speedControlShow(boolean show) {
		if(!isSpeedAni) {
			isSpeedShow = show;
			if(show && layoutSpeedControl.getVisibility() == View.INVISIBLE) {
				// The bubble is placed before the panel appears so it already matches the current
				// progress.
				setBubbleText();
				isSpeedAni = true;
				layoutSpeedControl.setVisibility(View.VISIBLE);
				layoutSpeedControl.setAnimation(fade_in);
				layoutSpeedControl.startAnimation(fade_in);
				btnTabSpeed.setSelected(true);
			}
			else if(!show && layoutSpeedControl.getVisibility() == View.VISIBLE) {
				isSpeedAni = true;
				layoutSpeedControl.setAnimation(fade_out);
				layoutSpeedControl.startAnimation(fade_out);
			}
		}
	}
	
	/**
	 * Toggles playback. Pausing shows the button with the play image at once; playing fades the
	 * button over 500 ms, and playAnimationListener then hides it and sets the pause image.
	 */
	private void playClicked() {
		if(isPlay) {
			btnControl.setVisibility(View.VISIBLE);
			btnControl.setBackgroundResource(R.drawable.button_play);
			animation.stop();
		}
		else {
			btnControl.setAnimation(play_fade_out);
			btnControl.startAnimation(play_fade_out);
			animation.start();
		}
		
		isPlay = !isPlay;
	}
	
	/**
	 * Encodes to the temp path on a daemon thread; GifShareThread's handler then dismisses the
	 * dialog and opens the share chooser.
	 */
	private void shareClicked() {
		btnTabShare.setSelected(true);

		if (mProgressDlg != null) {
			mProgressDlg.show();
		}
		GifShareThread thread = new GifShareThread();
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * If isSaved is set, only a notice appears and the tab is unselected on OK; otherwise
	 * GifThread encodes off the UI thread.
	 */
	private void saveClicked() {
		btnTabSave.setSelected(true);
		
		if(isSaved) {
			new AlertDialog.Builder(GifViewActivity.this).setMessage(getResources().getString(R.string.already_saved)).setPositiveButton(getResources().getString(R.string.title_ok), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			btnTabSave.setSelected(false);
	    		}
	    	}).show();
		}
		else {
			if (mProgressDlg != null) {
				mProgressDlg.show();
			}

			GifThread thread = new GifThread();
			thread.setDaemon(true);
			thread.start();
		}
	}
	/**
	 * Reads the path MakeGif stored for a temp encode and offers that file as an image/gif stream,
	 * with the current time string as the chooser title; an exception only shows a toast.
	 */
	private void sharePhoto() {
		String savePath = Utils.getInstance().getStringSettingPref(getApplicationContext(), MZConstants.PREF_SAVE_PATH, "");
		try {
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savePath)));
			share.setType("image/gif");

			startActivity(Intent.createChooser(share, Utils.getInstance().getCurrentTimeString()));
		}
		catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Moves delay by speed ms only when the result stays within 100 to 3000: at 100, a step of
	 * -100 would give 0 and is ignored. On success the seekbar, the label and the animation
	 * follow, so 1200 shows "1.2" at progress 12.
	 */
	private void controlSpeed(int speed) {
		isSaved = false;
		if(delay + speed >= 100 && delay + speed <= 3000) {
			delay += speed;
			
			// setProgress also fires onProgressChanged, which sets delay to the same value and
			// moves the bubble.
			seekbarSpeed.setProgress(delay / 100);
			float time = (float)delay / 1000;
			textviewCurrentSpeed.setText(Float.toString(time));
			
			initAnimation();
		}
	}
	
	/**
	 * Centres the speed label under the thumb, taking the track as inset 33 px on each side. With
	 * left 0 and width 666 the track spans 600 px from 33; progress 10 of 30 gives 200 + 33 = 233,
	 * and half of a 100 px label puts the left margin at 183. Integer division rounds down.
	 */
	private void setBubbleText() {
		int max = seekbarSpeed.getMax();
		int offset = 33;
		int left = seekbarSpeed.getLeft() + offset;
		int width = seekbarSpeed.getWidth() - (offset * 2);

		// set text under seekbar
		int newpos = (width * seekbarSpeed.getProgress()) / max;
		newpos = newpos + left;
		newpos -= layoutText.getWidth() / 2;

		// The new FrameLayout params keep the label's size and carry only a left margin; the other
		// margins become 0.
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(layoutText.getLayoutParams());
		mlp.setMargins(newpos, 0, 0, 0);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mlp);
		layoutText.setLayoutParams(lp);
	}
	
	// get images passed using intent
 	private ArrayList<Bitmap> getPhotosFromIntent(Intent _intent) {
 		// Decodes one temp image per index through Utils with option 2; each result is added as
 		// returned, and MakeGif skips null frames when encoding.
 		ArrayList<Bitmap> _listOfBitmap = new ArrayList<Bitmap>();
 		int imageCnt = _intent.getIntExtra(MZConstants.I_COUNT, 0);
 		
		for(int i = 0; i < imageCnt; i++) {
			String path = Utils.getInstance().getTempImagePath(i);
			Bitmap bitmap = Utils.getInstance().getBitmapDecodeFromPathWithOption(path, 2);
			_listOfBitmap.add(bitmap);
		}
		
		return _listOfBitmap;
	}
 	
 	/**
 	 * On success, the first frame's delay is clamped to 100..3000 (40 becomes 100, 5000 becomes
 	 * 3000) and used for every frame, and all decoded frames are appended. A format or open error,
 	 * or an exception, only logs and leaves the list as it was.
 	 */
 	private void decodeGif(String path) {
		try (InputStream is = new FileInputStream(path)) {
			// The stream is read once; its status picks the branch.
			int status = decoder.read(is);
			if (status == GifDecoder.STATUS_OK) {
				Log.d("decoder", "STATUS_OK");
				int firstDelay = decoder.getDelay(0);
				if(firstDelay < 100) {
					delay = 100;
				}
				else if(firstDelay > 3000) {
					delay = 3000;
				}
				else {
					delay = firstDelay;
				}
				
				// The seekbar and bubble are set here because delay changed outside the speed
				// controls.
				seekbarSpeed.setProgress(delay / 100);
				setBubbleText();
				
				for (int i = 0; i < decoder.getFrameCount(); i++) {
					listOfPhotos.add(decoder.getFrame(i));
				}
			} else if (status == GifDecoder.STATUS_FORMAT_ERROR) {
				Log.d("decoder", "STATUS_FORMAT_ERROR");
			}

			else if (status == GifDecoder.STATUS_OPEN_ERROR) {
				Log.d("decoder", "STATUS_OPEN_ERROR");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
 	}
 	
 	/**
 	 * Showing fades help in and blocks actions; hiding fades it out, and mAnimationListener then
 	 * makes it invisible and clears isDisableAction. The tab buttons stay disabled while help
 	 * shows. A call matching the current state only resets the buttons and the flag.
 	 */
 	private void showHelp(boolean show) {
		if(show && !isHelpShow) {
			layoutHelp.setVisibility(View.VISIBLE);
			layoutHelp.setAnimation(fade_in);
			layoutHelp.startAnimation(fade_in);
			isDisableAction = true;
		}
		else if(!show && isHelpShow) {
			layoutHelp.setAnimation(fade_out);
			layoutHelp.startAnimation(fade_out);
		}
		
		buttonEnable(!show);
		isHelpShow = show;
	}
	
	private void buttonEnable(boolean on) {
		btnTabSave.setEnabled(on);
		btnTabShare.setEnabled(on);
		btnTabSpeed.setEnabled(on);
	}
	
	/**
	 * When opened from "main", result 1 and finish hand control back to the caller; otherwise the
	 * gallery opens for a result, and a chosen path returns through onActivityResult.
	 */
	private void goGallery() {
		if("main".equals(getIntent().getStringExtra("from"))) {
			setResult(1);
			finish();
		}
		else {
			Intent intent = new Intent(GifViewActivity.this, GifGalleryActivity.class);
			startActivityForResult(intent, REQUEST_GIF_GALLERY);
		}
	}
 	
	/**
	 * Ignores the message contents; each message rebuilds the animation and the bubble on the main
	 * thread.
	 */
	private Handler layoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			initAnimation();
			setBubbleText();
		}
	};
	
	/**
	 * Attached only to play_fade_out, so the button is hidden and switched to the pause image once
	 * the play fade ends.
	 */
	Animation.AnimationListener playAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			btnControl.setVisibility(View.INVISIBLE);
			btnControl.setBackgroundResource(R.drawable.button_pause);
		}
	};
	
	/**
	 * Shared by fade_in and fade_out on both the help and the speed panel, so the end of any fade
	 * re-checks both flags and hides whichever panel is flagged off. isSpeedAni is cleared after
	 * every fade, help fades included.
	 */
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			
			// Help window
			if(!isHelpShow) {
				layoutHelp.setVisibility(View.INVISIBLE);
				isDisableAction = false;
			}
			// Speed control
			if(!isSpeedShow) {
				layoutSpeedControl.setVisibility(View.INVISIBLE);
				
				btnTabSpeed.setSelected(false);
			}
			
			isSpeedAni = false;
			
		}
	};
	/**
	 * Returns true for every touch, so the help overlay, the help image and the frame view all
	 * consume their touches.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(v.getId() == R.id.layoutHelp) {
				// on help
				if(isHelpShow) {
					// touched outside the help image
					if(event.getY() < imgHelpDesc.getTop() || event.getY() > imgHelpDesc.getBottom()) { 
						// In the overlay, a touch above or below the help image closes help.
						showHelp(false);
					}
				}
			}
			else if(v.getId() == R.id.imghelpDesc) {
				// A touch past five sevenths of the width in the upper half closes help; with
				// integer division a 700 px wide image needs x beyond 500.
				if(event.getX() > (v.getWidth() / 7 * 5) && event.getY() < (v.getHeight() / 2)) {
					showHelp(false);
				}
			}
			else {
				// Touching the frame view hides the speed panel and shows the control button;
				// while playing, playHandler pauses 200 ms later.
				speedControlShow(false);
				
				if(isPlay) {
					btnControl.setVisibility(View.VISIBLE);
					playHandler.sendEmptyMessageDelayed(0, 200);
				}
				
				if(btnControl.getVisibility() != View.VISIBLE){
					btnControl.setVisibility(View.VISIBLE);
				}
				
				// A touch also hides the saved badge before mHandler's one-second timer does.
				if(imgSaved.getVisibility() == View.VISIBLE) {
					imgSaved.setVisibility(View.INVISIBLE);
				}
			}
			
			return true;
		}
	};
	
	/**
	 * While help blocks actions any click only closes it. Otherwise most actions pause playback
	 * first, so rebuilds and encodes start from a stopped animation.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(isDisableAction) {
				showHelp(false);
			}
			else {
				switch(v.getId()) {
					case R.id.imgBtnTabSpeed:
						
						if(isPlay) {
							playClicked();
						}
						
						speedControlShow(!isSpeedShow);
						break;
						
					case R.id.imgBtnTabShare:
						speedControlShow(false);
						if(isPlay) {
							playClicked();
						}
						shareClicked();
						
						break;
					case R.id.imgBtnTabSave:
						speedControlShow(false);
						if(isPlay) {
							playClicked();
						}
						
						saveClicked();
						break;
					case R.id.imgBtnMinus:
						if(isPlay) {
							playClicked();
						}
						controlSpeed(-100);
						break;
					case R.id.imgBtnPlus:
						if(isPlay) {
							playClicked();
						}
						controlSpeed(100);
						break;
					case R.id.btnHelp:
						showHelp(true);
						break;
					case R.id.btnControl:
						speedControlShow(false);
						playClicked();
						break;
					case R.id.btnGifGallery:
						if(isPlay) {
							playClicked();
						}
						goGallery();
						break;
				}
				
			}
		}
	};
	
	/**
	 * A drag pauses playback when it starts and rebuilds the animation when it ends, so mid-drag
	 * changes update only delay and the label. Progress 0 falls outside the range and keeps the
	 * previous delay, though the bubble still moves.
	 */
	SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			initAnimation();
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
			// on play, stop animation
			if(isPlay) {
				playClicked();
			}
			
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			if(progress * 100 >= 100 && progress * 100 <= 3000) {
				delay = progress * 100;
				float time = (float)delay / 1000;
				textviewCurrentSpeed.setText(Float.toString(time));
				isSaved = false;
			}
			
			setBubbleText();
		}
	};
	
	/**
	 * Pauses like playClicked but keeps the button visible with the play image; posted 200 ms
	 * after a touch on the frame view.
	 */
	private Handler playHandler = new Handler() {
		public void handleMessage(Message msg) {
			btnControl.setBackgroundResource(R.drawable.button_play);
			animation.stop();
			isPlay = false;
		}
	};
	
	/**
	 * Hides the saved badge one second after a successful gallery save.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			imgSaved.setVisibility(View.INVISIBLE);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Clears the frames, decodes on the calling thread and posts a rebuild; isSaved is set, so a
	 * save shows the already-saved notice until the delay changes.
	 */
	private void loadGif(String path) {
		listOfPhotos.clear();
		decodeGif(path);
		layoutHandler.sendEmptyMessageDelayed(0, 10);
		isSaved = true;
	}
	
	/**
	 * Writes to the gallery path for SAVE_GALLERY and to a temp path otherwise. Only the temp path
	 * is stored for sharing and deleteCache. The whole GIF is built in memory before being
	 * written. Returns true only when the file was written.
	 */
	private boolean MakeGif(int index) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GifEncoder encoder = new GifEncoder();
			encoder.start(bos);
			encoder.setDelay(delay);
			encoder.setRepeat(0);
			
			String savePath;
			if(index == SAVE_GALLERY){
				savePath = Utils.getInstance().getSavePath("img_" + Utils.getInstance().getCurrentTimeString() + ".gif");
			}
			else {
				savePath = Utils.getInstance().getTempImagePath("img_" + Utils.getInstance().getCurrentTimeString() + ".gif");
			}
			for (int i = 0; i < listOfPhotos.size(); i++) {
				Bitmap bitmap = listOfPhotos.get(i);
				// Null bitmaps, such as temp images that did not decode, are left out of the GIF.
				if (null != bitmap) {
					encoder.addFrame(bitmap);
				}
			}
			// The bytes are copied to the file only after finish, so the file holds everything the
			// encoder wrote.
			encoder.finish();
			// The file is written and closed in one step, also when the write fails.
			try (FileOutputStream fos = new FileOutputStream(savePath)) {
				fos.write(bos.toByteArray());
			}
			bos.close();
			
			// update gallery
			sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
			 if(index != SAVE_GALLERY){
				 Utils.getInstance().putStringSettingPref(getApplicationContext(), MZConstants.PREF_SAVE_PATH, savePath);
			 }
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
 	}
	
	/**
	 * If the temp directory exists, deletes the last temp GIF recorded for sharing and logs
	 * whether that worked; onBackPressed calls it before finishing.
	 */
	private void deleteCache(){
		String path = Utils.getInstance().getTempPath();
		File dir = new File(path);
		if(dir.exists()){
			String savePath = Utils.getInstance().getStringSettingPref(getApplicationContext(), MZConstants.PREF_SAVE_PATH);
			File fileName = new File(savePath);
			  if(fileName.delete()){
			     Log.i("Delete Success", "File : " + fileName);
			  }else{
			     Log.i("Delete Failed", "File : " + fileName);
			  }
		}
	}
	
	/**
	 * Only an OK result from the gallery request is handled: its GIF path is decoded through
	 * loadGif. Every result is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_GIF_GALLERY) {
			isEditMode = true;
			String path = data.getStringExtra(MZConstants.PREF_GIF_PATH);

			loadGif(path);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The Korean ad service is stopped here and restarted in onResume with the publisher, media
	 * and section codes.
	 */
	@Override
	protected void onPause() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		
		if(Utils.getInstance().checkIsKorea()){
			com.mapps.android.view.AdView adv = (com.mapps.android.view.AdView) findViewById(R.id.ad);
			adv.StopService();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if(Utils.getInstance().checkIsKorea()){
			com.mapps.android.view.AdView adv = (com.mapps.android.view.AdView) findViewById(R.id.ad);
			adv.setAD_Infomation(MZConstants.PUBLISHER_CODE, MZConstants.MEDIA_CODE, MZConstants.SECTION_CODE);
			adv.StartService();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		if(!Utils.getInstance().checkIsKorea()) {
			if(admobView != null) {
				admobView.destroy();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		if(mProgressDlg != null){
			mProgressDlg.dismiss();
		}
		super.onStop();
	}
	
	/**
	 * With help open, back only closes help; otherwise the temp GIF is removed and the activity
	 * closes.
	 */
	@Override
	public void onBackPressed() {
		if(isHelpShow){
			showHelp(false);
		}
		else {
			deleteCache();
			finish();
			super.onBackPressed();
		}
	}
	
	/**
	 * Adds one help entry with id 0; onOptionsItemSelected starts the help activity for that id
	 * and returns true for any item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.addSubMenu(0, 0, 0, getResources().getString(R.string.menu_help));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle menu clicked
		int id = item.getItemId();
		
		if (id == 0) { // Help
			try {
				ActivityUtils.getInstance().startHelpActivity(this, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * The handler field is built with the thread object inside saveClicked on the UI thread, so
	 * handleMessage runs there while MakeGif runs on the worker. Success shows the saved badge,
	 * hides it a second later and sets isSaved.
	 */
	private class GifThread extends Thread {

		public GifThread() {

		}
		
		public void run() {
			// make gif start; message 1 tells the handler that it failed
			handler.sendEmptyMessage(MakeGif(SAVE_GALLERY) ? 0 : 1);
		}

		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
				}
				
				btnTabSave.setSelected(false);
				if (msg.what != 0) {
					Toast.makeText(GifViewActivity.this, "Failed.", Toast.LENGTH_SHORT).show();
					return;
				}
				imgSaved.setVisibility(View.VISIBLE);
				mHandler.sendEmptyMessageDelayed(0, 1000);
				
				isSaved = true;
			}
		};
	}
	
	// Thread for make gif and share it
	private class GifShareThread extends Thread {

		public GifShareThread() {

		}

		public void run() {
			// make gif start; message 1 tells the handler that it failed
			handler.sendEmptyMessage(MakeGif(SAVE_TEMP) ? 0 : 1);
		}

		/**
		 * Built with the thread object inside shareClicked on the UI thread, so the chooser opens
		 * from the UI thread after MakeGif finishes on the worker.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
				}

				// share photo, unless the GIF could not be written
				btnTabShare.setSelected(false);
				if (msg.what != 0) {
					Toast.makeText(GifViewActivity.this, "Failed.", Toast.LENGTH_SHORT).show();
					return;
				}
				sharePhoto();
			}
		};
	}
}
