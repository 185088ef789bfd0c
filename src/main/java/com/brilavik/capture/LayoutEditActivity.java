/*
 * Lets the user arrange the photos passed in the launching intent into one square collage. The
 * user can pick a layout, background colour and line style, pan or pinch each photo inside its
 * cell, and save or share the result as a JPEG. Each change rebuilds listOfRects (where each cell
 * sits on the collage) and, for layout changes, listOfCrops (which part of each photo fills each
 * cell); combineImages then redraws bitmapMerge and drawLine strokes borders onto it. Canvas
 * touches pick a cell by hit-testing listOfRects, and scrollImage and pinchImage draw from a
 * provisional crop in tempRect that is copied into listOfCrops when a finger lifts. Every editing
 * path clears isSaved, and a help overlay fades in and out and disables the tab buttons while
 * shown.
 */
package com.brilavik.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brilavik.common.ActivityUtils;
import com.brilavik.common.ImageUtil;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LayoutEditActivity extends Activity
{
	/**
	 * What mHandler receives, one second after a save, to hide the saved badge again.
	 */
	private static final int MSG_SAVED   = 0;

	/**
	 * Tab codes for tabSelected; any other value, such as the -1 passed by save and share, clears
	 * all three tabs.
	 */
	private static final int TAB_FRAME = 0;
	private static final int TAB_COLOR = 1;
	private static final int TAB_LINE  = 2;
	
	/**
	 * Photos from the launching intent, one per cell; index i lines up with listOfRects and
	 * listOfCrops.
	 */
	private ArrayList<Bitmap> listOfPhotos;
	/**
	 * Where each cell sits on the collage bitmap, in its pixel space; rebuilt from the photo
	 * count, frame, collage size and borderW.
	 */
	private ArrayList<Rect>   listOfRects;
	/**
	 * Part of each photo drawn into the cell at the same index; only a layout change resets all of
	 * them, and a finished pan or pinch replaces one.
	 */
	private ArrayList<Rect>   listOfCrops;
	
	private LinearLayout          layoutHelp         = null;
	private LinearLayout          layoutMain         = null;
	private ImageView             imgHelpDesc        = null;
	
	/**
	 * These arrays are indexed by option number; initLayout gives each button that number as its
	 * id so the click listeners can read it back.
	 */
	private ImageView[]           btnLayout          = null;
	private ImageView[]           btnColor           = null;
	private ImageView[]           btnLine            = null;
	
	private ImageView             imgCanvas          = null;
	private ImageView             imgSaved           = null;

	private ImageView             btnTabFrame        = null;
/**
 * When the fade-out ends and the help is now hidden, the layer is made invisible; an
 * AlphaAnimation only changes how the view is drawn, so without this the layer would be drawn
 * again at full opacity once the fade finished.
 */
Animation.AnimationListener mAnimationListener = new Animation.AnimationListener(){
@Override 
	public void onAnimationEnd(Animation animation) {
		if ( !isHelpShow ) {
			layoutHelp.setVisibility(View.INVISIBLE);
		}
	}
	@Override public void onAnimationRepeat(Animation animation) {}
	@Override public void onAnimationStart(Animation animation) {}
	};

	private ImageView             btnTabColor        = null;
	private ImageView             btnTabLine         = null;
	private ImageView             btnTabShare        = null;
	private ImageView             btnTabSave         = null;
	
	private LinearLayout          layoutSubFrame     = null;
	private LinearLayout          layoutSubColor     = null;
	private LinearLayout          layoutSubLine      = null;
	
	private HorizontalScrollView  frameScrollView    = null;
	private HorizontalScrollView  colorScrollView    = null;
	
	private ProgressDialog progressDialog    = null;

	/**
	 * The current collage; replaced by every full redraw, stroked in place by drawLine, and
	 * written out by save and share.
	 */
	private Bitmap                bitmapMerge        = null;
	private AdView admobView;
	private AlphaAnimation        fade_out;
	private AlphaAnimation        fade_in;
	
	private int                   screenWidth        = 0;
	private int                   screenHeight       = 0;
	/**
	 * Border width in collage pixels; set from the screen size by setBitmapSize and again by the
	 * line style.
	 */
	private int                   borderW            = 10;

	/**
	 * Touch point at the last ACTION_DOWN or ACTION_POINTER_UP; pans are measured from here, not
	 * from the previous move event.
	 */
	private float                 startX             = 0;
	private float                 startY             = 0;
	
	/**
	 * Cell under the touch, or -1 when the touch missed every cell.
	 */
	private int                   selectedIndex      = -1;
	
	/**
	 * Crop produced by the current pan or pinch, held until a finger lifts and it is copied into
	 * listOfCrops; null when nothing has moved yet.
	 */
	private Rect                  tempRect           = null;

	/**
	 * Defaults only; setBitmapSize replaces both before anything is drawn.
	 */
	private int                   bitmapWidth        = 640;
	private int                   bitmapHeight       = 640;
	
	/**
	 * One of MODE_NONE, MODE_SCROLL or MODE_PINCH; the starting -1 matches no move branch, so
	 * moves before the first touch-down do nothing.
	 */
	private int                   touchMode          = -1;
	private int	                  MODE_NONE          = 0;
	private int	                  MODE_SCROLL        = 1;
	private int	                  MODE_PINCH         = 2;
	/**
	 * Finger spread when the second finger went down, the baseline for pinch scaling.
	 */
	private double                oldDist            = 0.0;
	
	/**
	 * Zoom limit handed to ImageUtil.getPinchRect.
	 */
	private double                maxZoom            = 3.0;
	
	private int                   selectedFrameIndex = 0;
	private int                   selectedColorIndex = 0;
	private int                   selectedLineIndex  = 0;
	/**
	 * Number of layouts offered for the current photo count, set in initLayoutButton; bounds the
	 * frame arrows and the selection loop.
	 */
	private int                   layoutFrameCount   = 0;
	/**
	 * Matches the sixteen colour buttons bound in initLayout.
	 */
	private int                   colorCount         = 16;
	private boolean               isCornerRound      = false;

	private boolean               isHelpShow         = false;
	private boolean               isDisableAction    = false;
	/**
	 * True after a successful save until the next edit; a second save in between only shows a
	 * message.
	 */
	private boolean               isSaved            = false;
	
	/**
	 * Routes touches from the help layer, help image, canvas and main layout by view id, and
	 * always returns true so each view keeps receiving the rest of its gesture.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if ( v.getId() == R.id.layoutHelp ) 
			{
				// A touch above or below the help image closes the help.
				if ( isHelpShow && (event.getY() < imgHelpDesc.getTop() || event.getY() > imgHelpDesc.getBottom())) {
					showHelp(false);
				}
			}
			else if ( v.getId() == R.id.imghelpDesc ) 
			{
				// Closes on a touch in the top half of the image's right two sevenths; with
				// integer division a 700-pixel-wide image gives 700/7*5 = 500, so x must be above
				// 500.
				if ( event.getX() > imgHelpDesc.getWidth()/7*5 && event.getY() < imgHelpDesc.getHeight()/2 ) {
					showHelp(false);
				}
			}
			else if ( v.getId() == R.id.imgPhotoLayout )
			{
				// Masking the action yields the event kind without the pointer index bits, so the
				// pointer down and up cases match for any finger.
				switch ( event.getAction() & MotionEvent.ACTION_MASK ) 
				{
				case MotionEvent.ACTION_DOWN:
					touchMode  = MODE_SCROLL;
					tempRect   = null;
					startX     = event.getX();
					startY     = event.getY();
					selectedIndex = -1;

					// The code treats the collage as drawn centred at its own size, so subtracting
					// the centring offset gives collage coordinates; a 1080-wide view showing a
					// 640 collage has offset 220, so touch x 520 is collage x 300. Where cells
					// share an edge, the last matching index wins.
					for ( int i=0; i<listOfRects.size(); i++ )
					{
						Rect rect = listOfRects.get(i);
						if ( startX-(imgCanvas.getWidth()-bitmapWidth)/2 >= rect.left && startX-(imgCanvas.getWidth()-bitmapWidth)/2 <= rect.right 
							 && startY-(imgCanvas.getHeight()-bitmapHeight)/2 >= rect.top  && startY-(imgCanvas.getHeight()-bitmapHeight)/2 <= rect.bottom )
						{
							selectedIndex = i;
						}
					}
					break;
					
				// Lifting the finger commits the pan or pinch result to the selected cell's crop.
				case MotionEvent.ACTION_UP:
					touchMode = MODE_NONE;
					if ( tempRect != null ) {
						listOfCrops.set(selectedIndex, tempRect);
					}
					break;
				
				// When one of two fingers lifts, the pinch result is committed and the cell is
				// hit-tested again at the first pointer's position. touchMode becomes MODE_NONE,
				// so further moves do nothing until a new touch-down.
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = MODE_NONE;

					if ( tempRect != null ) {
						listOfCrops.set(selectedIndex, tempRect);
					}

					tempRect      = null;
					startX        = event.getX();
					startY        = event.getY();
					selectedIndex = -1;

					for ( int i=0; i<listOfRects.size(); i++ )
					{
						Rect rect = listOfRects.get(i);
						// The same centring offset as at touch-down maps the touch onto the bitmap.
						if ( startX-(imgCanvas.getWidth()-bitmapWidth)/2 >= rect.left && startX-(imgCanvas.getWidth()-bitmapWidth)/2 <= rect.right 
							 && startY-(imgCanvas.getHeight()-bitmapHeight)/2 >= rect.top  && startY-(imgCanvas.getHeight()-bitmapHeight)/2 <= rect.bottom )
						{
							selectedIndex = i;
						}
					}
					break;
				
				case MotionEvent.ACTION_MOVE:
					// Panning needs a cell under the touch-down point and a crop for that cell.
					if ( touchMode == MODE_SCROLL ) {
						if ( selectedIndex >= 0 && listOfCrops.size() > selectedIndex ) {
							scrollImage(new PointF(event.getX(), event.getY()));
						}
					}
					else if ( touchMode == MODE_PINCH ) {
						// Any exception from the pinch, such as when no cell was hit and
						// selectedIndex is -1, is printed and that move event is skipped.
						try { 
							pinchImage(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
					break;
				
				case MotionEvent.ACTION_POINTER_DOWN:
					touchMode = MODE_PINCH;
					// Baseline spread between the first two pointers by Pythagoras; pointers 300
					// apart in x and 400 apart in y give 500.
					oldDist = Math.sqrt((double)(event.getX(1)-event.getX(0))*(event.getX(1)-event.getX(0))+
							   		    (double)(event.getY(1)-event.getY(0))*(event.getY(1)-event.getY(0)));
					break;
				}
				
			}
			else {
				// A touch anywhere on the main layout hides the saved badge before its timer does.
				if ( imgSaved.getVisibility() == View.VISIBLE ) {
					imgSaved.setVisibility(View.INVISIBLE);
				}
			}
			return true;
		}
	};
	
	/**
	 * Created with the activity on the main thread, so the delayed message can change views
	 * directly.
	 */
	Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	switch ( msg.what )
        	{
        	case MSG_SAVED:
        		imgSaved.setVisibility(View.INVISIBLE);
        		break;
        	}
        	
        	super.handleMessage(msg);
        }
    };

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Order matters here: the collage size and borderW are fixed before any cell is built,
		// views are bound before tabs or buttons are used, and photos are loaded before
		// initLayoutButton counts them. frameButtonSelected then builds the cells and crops that
		// the line and colour calls need for their redraws. Views are not yet laid out at this
		// point, so the scroll-into-view checks in those calls see zero sizes and do not scroll.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_edit);
		setBitmapSize();
		initLayout();
		
        listOfRects  = new ArrayList<Rect>();
        listOfCrops  = new ArrayList<Rect>();
		
        tabSelected(TAB_FRAME);

        listOfPhotos = ImageUtil.getInstance().getPhotosFromIntent(getIntent());
        
        initLayoutButton();

        frameButtonSelected(0);
        lineButtonSelected(0);
        colorButtonSelected(0);

        RelativeLayout adMezzoLayout = (RelativeLayout) findViewById(R.id.adMezzoLayout);
        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.adMobLayout);
        // Only one ad container is shown; the AdMob view is loaded only outside the checkIsKorea
        // case, and onPause, onResume and onDestroy follow the same split.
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

	private void initLayout()
	{
		// fade_out goes from opaque to transparent and hides the help layer. fade_in goes the
		// other way and shows it.
		fade_out = new AlphaAnimation(1.0f,0.0f);
		fade_out.setDuration(300);
		fade_out.setAnimationListener(mAnimationListener);
		fade_in = new AlphaAnimation(0.0f,1.0f);
		fade_in.setDuration(300);
		fade_in.setAnimationListener(mAnimationListener);
        
		imgSaved = (ImageView) findViewById(R.id.imgSaved);
		imgSaved.setVisibility(View.INVISIBLE);
		
		imgHelpDesc        = (ImageView) findViewById(R.id.imghelpDesc);
		imgCanvas          = (ImageView) findViewById(R.id.imgPhotoLayout);
		
		layoutMain         = (LinearLayout) findViewById(R.id.layoutMain);
		layoutHelp         = (LinearLayout) findViewById(R.id.layoutHelp);
		
		layoutSubFrame     = (LinearLayout) findViewById(R.id.layoutSubFrame);
		layoutSubColor     = (LinearLayout) findViewById(R.id.layoutSubColor);
		layoutSubLine      = (LinearLayout) findViewById(R.id.layoutSubLine);

		frameScrollView = (HorizontalScrollView) findViewById(R.id.frameScrollView);
		colorScrollView = (HorizontalScrollView) findViewById(R.id.colorScrollView);
		
		btnLayout = new ImageView[9];
		btnLayout[0]       = (ImageView) findViewById(R.id.imgbtnLayout1);
		btnLayout[1]       = (ImageView) findViewById(R.id.imgbtnLayout2);
		btnLayout[2]       = (ImageView) findViewById(R.id.imgbtnLayout3);
		btnLayout[3]       = (ImageView) findViewById(R.id.imgbtnLayout4);
		btnLayout[4]       = (ImageView) findViewById(R.id.imgbtnLayout5);
		btnLayout[5]       = (ImageView) findViewById(R.id.imgbtnLayout6);
		btnLayout[6]       = (ImageView) findViewById(R.id.imgbtnLayout7);
		btnLayout[7]       = (ImageView) findViewById(R.id.imgbtnLayout8);
		btnLayout[8]       = (ImageView) findViewById(R.id.imgbtnLayout9);

		btnColor = new ImageView[16];
		btnColor[0]       = (ImageView) findViewById(R.id.imgbtnColor1);
		btnColor[1]       = (ImageView) findViewById(R.id.imgbtnColor2);
		btnColor[2]       = (ImageView) findViewById(R.id.imgbtnColor3);
		btnColor[3]       = (ImageView) findViewById(R.id.imgbtnColor4);
		btnColor[4]       = (ImageView) findViewById(R.id.imgbtnColor5);
		btnColor[5]       = (ImageView) findViewById(R.id.imgbtnColor6);
		btnColor[6]       = (ImageView) findViewById(R.id.imgbtnColor7);
		btnColor[7]       = (ImageView) findViewById(R.id.imgbtnColor8);
		btnColor[8]       = (ImageView) findViewById(R.id.imgbtnColor9);
		btnColor[9]       = (ImageView) findViewById(R.id.imgbtnColor10);
		btnColor[10]      = (ImageView) findViewById(R.id.imgbtnColor11);
		btnColor[11]      = (ImageView) findViewById(R.id.imgbtnColor12);
		btnColor[12]      = (ImageView) findViewById(R.id.imgbtnColor13);
		btnColor[13]      = (ImageView) findViewById(R.id.imgbtnColor14);
		btnColor[14]      = (ImageView) findViewById(R.id.imgbtnColor15);
		btnColor[15]      = (ImageView) findViewById(R.id.imgbtnColor16);
		
		btnLine = new ImageView[3];
		btnLine[0]        = (ImageView) findViewById(R.id.imgbtnLineNormal);
		btnLine[1]        = (ImageView) findViewById(R.id.imgbtnLineRound);
		btnLine[2]        = (ImageView) findViewById(R.id.imgbtnLineNone);
		
		ImageView btnFrameArrowLeft  = (ImageView) findViewById(R.id.imgBtnFrameArrowLeft);
		ImageView btnFrameArrowRight = (ImageView) findViewById(R.id.imgBtnFrameArrowRight);
		
		ImageView btnColorArrowLeft  = (ImageView) findViewById(R.id.imgBtnColorArrowLeft);
		ImageView btnColorArrowRight = (ImageView) findViewById(R.id.imgBtnColorArrowRight);
		
		ImageView btnHelp  = (ImageView) findViewById(R.id.btnHelp);

		btnTabFrame = (ImageView) findViewById(R.id.imgBtnTabFrame);
		btnTabColor = (ImageView) findViewById(R.id.imgBtnTabColor);
		btnTabLine  = (ImageView) findViewById(R.id.imgBtnTabLine);
		btnTabShare = (ImageView) findViewById(R.id.imgBtnTabShare);
		btnTabSave  = (ImageView) findViewById(R.id.imgBtnTabSave);
		
		imgHelpDesc.setOnTouchListener(mOnTouchListener);
		layoutMain.setOnTouchListener(mOnTouchListener);
		imgCanvas.setOnTouchListener(mOnTouchListener);
		layoutHelp.setOnTouchListener(mOnTouchListener);
		btnHelp.setOnClickListener(mOnClickListener);

		// setId replaces each button's layout id with its index, which the frame, colour and line
		// listeners pass straight to the selection methods; these views can no longer be found by
		// their layout ids afterwards.
		for ( int i=0; i<btnLayout.length; i++ ) {
			btnLayout[i].setId(i);
			btnLayout[i].setOnClickListener(mFrameClickListener);
		}
		for ( int i=0; i<btnColor.length; i++ ) {
			btnColor[i].setId(i);
			btnColor[i].setOnClickListener(mColorClickListener);
		}
		for ( int i=0; i<btnLine.length; i++ ) {
			btnLine[i].setId(i);
			btnLine[i].setOnClickListener(mLineClickListener);
		}
		
		btnFrameArrowLeft.setOnClickListener(mOnClickListener);
		btnFrameArrowRight.setOnClickListener(mOnClickListener);
		btnColorArrowLeft.setOnClickListener(mOnClickListener);
		btnColorArrowRight.setOnClickListener(mOnClickListener);

		btnTabFrame.setOnClickListener(mOnClickListener);
		btnTabColor.setOnClickListener(mOnClickListener);
		btnTabLine.setOnClickListener(mOnClickListener);
		btnTabShare.setOnClickListener(mOnClickListener);
		btnTabSave.setOnClickListener(mOnClickListener);
		
		progressDialog = new ProgressDialog(this);
    	progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	progressDialog.setMessage("Loading...");
    	progressDialog.setCancelable(false);
	}
	
	/**
	 * Picks a square collage size and border width from the display: widths under 350 get 220 with
	 * border 5, widths under 700 get 350 with border 5, and wider screens step by height. A 720 by
	 * 1280 display is not under 700 wide and not under 1280 tall, so it gets 640 with border 10.
	 */
	private void setBitmapSize()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth  = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		if ( screenWidth < 350 ) {
			bitmapWidth   = 220;
			bitmapHeight  = 220;
			borderW       = 5;
		}
		else if ( screenWidth < 700 ) {
			bitmapWidth   = 350;
			bitmapHeight  = 350;
			borderW       = 5;
		}
		else {
			if ( screenHeight < 1280 ) {
				bitmapWidth   = 500;
				bitmapHeight  = 500;
				borderW       = 10;
			}
			else if ( screenHeight < 1920 ) {
				bitmapWidth   = 640;
				bitmapHeight  = 640;
				borderW       = 10;
			}
			else {
				bitmapWidth   = 920;
				bitmapHeight  = 920;
				borderW       = 10;
			}
		}

	}

	/**
	 * The split runs from x = w/2+w/8 at the top to x = w/2-w/8 at the bottom. For 640 that is 400
	 * to 240. At least two bitmaps are needed, and the second is drawn from x = w/2. The result
	 * becomes bitmapMerge and is shown.
	 */
	public void combineDiagonalImages(ArrayList<Bitmap> listOfBitmaps, int type)
	{
        Path leftPath = new Path();
        leftPath.moveTo(0, 0);
        leftPath.lineTo(bitmapWidth/2+bitmapWidth/8, 0);
        leftPath.lineTo(bitmapWidth/2-bitmapWidth/8, bitmapHeight);
        leftPath.lineTo(0, bitmapHeight);
        leftPath.close();

        Bitmap combined = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(combined);
        
        // The colour fill shows wherever the two bitmaps do not reach.
        comboImage.drawColor(ImageUtil.getInstance().getColorFromIndex(selectedColorIndex));
        
        Paint leftPaint = new Paint();
        leftPaint.setFilterBitmap(true);
        
        // The left clip is undone before the right one is set, or the two would only meet on the
        // dividing line.
        comboImage.save();
        comboImage.clipPath(leftPath, Region.Op.INTERSECT);
        // The first bitmap is drawn from its top-left corner, and only the part inside the left
        // quadrilateral shows.
        comboImage.drawBitmap(listOfBitmaps.get(0), 0, 0, leftPaint);
        comboImage.restore();
        
        Path rightPath = new Path();
        rightPath.moveTo(bitmapWidth/2+bitmapWidth/8, 0);
        rightPath.lineTo(bitmapWidth, 0);
        rightPath.lineTo(bitmapWidth, bitmapHeight);
        rightPath.lineTo(bitmapWidth/2-bitmapWidth/8, bitmapHeight);
        rightPath.close();

        Paint rightPaint = new Paint();
        rightPaint.setFilterBitmap(true);
        
        // No restore follows because nothing else is drawn on this canvas.
        comboImage.clipPath(rightPath, Region.Op.INTERSECT);
        // With a 640 collage the right region reaches x 240 at the bottom, but this bitmap starts
        // at x 320, so the strip between them keeps the background colour.
        comboImage.drawBitmap(listOfBitmaps.get(1), bitmapWidth/2, 0, rightPaint);

        this.bitmapMerge = combined;
        imgCanvas.setImageBitmap(bitmapMerge);
	}
	
	/**
	 * Writes the collage as a full-quality JPEG under a time-stamped name, asks the media scanner
	 * to index it, and records it as the last picture path. It then opens a chooser, titled with
	 * the time string, to send the file. Unlike savePhoto it neither reads nor sets isSaved, so
	 * every share writes a new file; a file or write error only shows a toast.
	 */
	private void sharePhoto()
	{
		try 
		{
			String savePath = Utils.getInstance().getSavePath("img_"+Utils.getInstance().getCurrentTimeString() + ".jpg");
			FileOutputStream out = new FileOutputStream(savePath);
	        bitmapMerge.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.close();
	        
	        // The broadcast lets the new file appear in gallery apps without waiting for a full
	        // media scan.
	        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
	        Utils.getInstance().putStringSettingPref(getApplicationContext(), MZConstants.PREF_LAST_PIC_PATH, savePath);
	        
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savePath)));
			sendIntent.setType("image/jpeg");
			startActivity(Intent.createChooser(sendIntent, Utils.getInstance().getCurrentTimeString()));
	        
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show();
		}
		catch(IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A second save with no edit in between shows a message instead, and its OK button clears the
	 * Save tab's selected look. Otherwise the file is written as in sharePhoto, isSaved is set,
	 * and the saved badge is shown until mHandler hides it one second later.
	 */
	private void savePhoto()
	{
		if ( isSaved ) {
			new AlertDialog.Builder(this)
		    .setMessage(getResources().getString(R.string.grid_already_saved))
		    .setPositiveButton(getResources().getString(R.string.title_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					btnTabSave.setSelected(false);
				}
			})
		    .show();
		}
		else {
			try 
			{
				String savePath = Utils.getInstance().getSavePath("img_"+Utils.getInstance().getCurrentTimeString() + ".jpg");
		    	FileOutputStream out = new FileOutputStream(savePath);
		        bitmapMerge.compress(Bitmap.CompressFormat.JPEG, 100, out);
		        out.close();
		        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
		        Utils.getInstance().putStringSettingPref(getApplicationContext(), MZConstants.PREF_LAST_PIC_PATH, savePath);
		        
		        isSaved = true;
		        imgSaved.setVisibility(View.VISIBLE);
		        mHandler.sendEmptyMessageDelayed(MSG_SAVED, 1000);
			} catch(FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show();
			}
			catch(IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Strokes borders directly onto bitmapMerge, so it must run after the collage is drawn. The
	 * rounded style draws a quarter arc at each cell corner. The plain style only outlines cell 4
	 * in the first five-photo layout; other layouts get no stroke here, and what separates their
	 * cells depends on the rectangles getRectsFromIndex returns for borderW.
	 */
	private void drawLine()
	{
		Canvas comboImage = new Canvas(bitmapMerge);
		
		if ( isCornerRound ) 
		{
			for ( int i=0; i<listOfRects.size(); i++ )
			{
				Paint paint = new Paint();
				paint.setColor(ImageUtil.getInstance().getColorFromIndex(selectedColorIndex));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(borderW);
				
				// Arc box size follows the screen width: 20 under 350, 45 under 750, otherwise 60.
				int size = 60;
				if ( screenWidth < 350 ) {
					size = 20;
				}
				else if ( screenWidth < 750 ) {
					size = 45;
				}
				
				// In the first five-photo layout each of cells 0 to 3 skips one corner (top-left
				// for 3, top-right for 2, bottom-right for 0, bottom-left for 1), and cell 4 also
				// gets a full outline drawn over the others.
				if ( listOfPhotos.size() == 5 && selectedFrameIndex == 0 ) 
				{
					if ( i != 3 ) {
						// Each arc box is pushed out by half the stroke so the centred stroke's
						// inner edge lands on the cell edge; with borderW 10 and a cell left edge
						// at 100, the box starts at 95 and the stroke covers 90 to 100. Start
						// angles 180, 270, 0 and 90, each with a 90-degree sweep, give the
						// top-left, top-right, bottom-right and bottom-left corners.
						comboImage.drawArc(new RectF(listOfRects.get(i).left-borderW/2, listOfRects.get(i).top-borderW/2, listOfRects.get(i).left-borderW/2+size, listOfRects.get(i).top-borderW/2+size), 180, 90, false, paint);
					}
					if ( i != 2 ) {
						comboImage.drawArc(new RectF(listOfRects.get(i).right+borderW/2-size, listOfRects.get(i).top-borderW/2, listOfRects.get(i).right+borderW/2, listOfRects.get(i).top-borderW/2+size), 270, 90, false, paint);
					}
					if ( i != 0 ) {
						comboImage.drawArc(new RectF(listOfRects.get(i).right+borderW/2-size, listOfRects.get(i).bottom+borderW/2-size, listOfRects.get(i).right+borderW/2, listOfRects.get(i).bottom+borderW/2), 0, 90, false, paint);
					}
					if ( i != 1 ) {
						comboImage.drawArc(new RectF(listOfRects.get(i).left-borderW/2, listOfRects.get(i).bottom+borderW/2-size, listOfRects.get(i).left-borderW/2+size, listOfRects.get(i).bottom+borderW/2), 90, 90, false, paint);
					}
					
					if ( i == 4 ) {
						comboImage.drawRect(new Rect(listOfRects.get(i).left-borderW/2, listOfRects.get(i).top-borderW/2, listOfRects.get(i).right+borderW/2, listOfRects.get(i).bottom+borderW/2), paint);
					}
				}
				else {
					comboImage.drawArc(new RectF(listOfRects.get(i).left-borderW/2, listOfRects.get(i).top-borderW/2, listOfRects.get(i).left-borderW/2+size, listOfRects.get(i).top-borderW/2+size), 180, 90, false, paint);
					comboImage.drawArc(new RectF(listOfRects.get(i).right+borderW/2-size, listOfRects.get(i).top-borderW/2, listOfRects.get(i).right+borderW/2, listOfRects.get(i).top-borderW/2+size), 270, 90, false, paint);
					comboImage.drawArc(new RectF(listOfRects.get(i).right+borderW/2-size, listOfRects.get(i).bottom+borderW/2-size, listOfRects.get(i).right+borderW/2, listOfRects.get(i).bottom+borderW/2), 0, 90, false, paint);
					comboImage.drawArc(new RectF(listOfRects.get(i).left-borderW/2, listOfRects.get(i).bottom+borderW/2-size, listOfRects.get(i).left-borderW/2+size, listOfRects.get(i).bottom+borderW/2), 90, 90, false, paint);
				}
			}
			imgCanvas.setImageBitmap(this.bitmapMerge);
		}
		else {
			// borderW is 0 for the no-line style, which skips this outline.
			if ( listOfPhotos.size() == 5 && selectedFrameIndex == 0 && borderW > 0 ) 
			{
				Paint paint = new Paint();
				paint.setColor(ImageUtil.getInstance().getColorFromIndex(selectedColorIndex));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(borderW);

				comboImage.drawRect(new Rect(listOfRects.get(4).left-borderW/2, listOfRects.get(4).top-borderW/2, listOfRects.get(4).right+borderW/2, listOfRects.get(4).bottom+borderW/2), paint);
			}
		}
	}
	
	/**
	 * Redraws the whole collage from the committed crops: background colour first, then each
	 * photo's crop scaled into its cell, then the borders. It indexes listOfPhotos and listOfCrops
	 * by each cell's index, so both need at least as many entries as listOfRects.
	 */
	private void combineImages()
	{
		Bitmap combined = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(combined);
        
        comboImage.drawColor(ImageUtil.getInstance().getColorFromIndex(selectedColorIndex));
		
		for ( int i=0; i<listOfRects.size(); i++ ) {
			Paint paint = new Paint();
			comboImage.drawBitmap(listOfPhotos.get(i), listOfCrops.get(i), listOfRects.get(i), paint);
		}
		
		this.bitmapMerge = combined;
		imgCanvas.setImageBitmap(bitmapMerge);
		
		drawLine();
	}
	
	/**
	 * Moves the selected cell's crop opposite to the finger, measured from the touch-down point
	 * against the committed crop, so each move event starts from the same base instead of adding
	 * up steps. The crop keeps its size and is clamped inside the photo; a crop from x 100 to 400
	 * in a 500-wide photo dragged 150 left gives 250 to 550, so right becomes 500 and left 200.
	 * The result is drawn and kept in tempRect for the touch-up to commit.
	 */
	private void scrollImage(PointF point)
	{
		isSaved = false;
		
		Rect     rect    = listOfCrops.get(selectedIndex);

		int width  = listOfPhotos.get(selectedIndex).getWidth();
		int height = listOfPhotos.get(selectedIndex).getHeight();
		
		int left   = rect.left-(int)(point.x - startX);
		int top    = rect.top-(int)(point.y - startY);
		int right  = rect.right-(int)(point.x - startX);
		int bottom = rect.bottom-(int)(point.y - startY);

		if ( left < 0 ) {
			left  = 0;
			right = rect.right - rect.left;
		}
		if ( right > width ) {
			right = width;
			left  = width - (rect.right - rect.left);
		}
		if ( top < 0 ) {
			top    = 0;
			bottom = rect.bottom - rect.top;
		}
		if ( bottom > height ) {
			bottom = height;
			top    = height - (rect.bottom - rect.top);
		}
		
		// A fresh bitmap is built and every cell redrawn for each move event.
		Bitmap combined = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(combined);

        comboImage.drawColor(ImageUtil.getInstance().getColorFromIndex(selectedColorIndex));

        listOfCrops.set(selectedIndex, rect);

        for ( int i=0; i<listOfRects.size(); i++ )
        {
        	if ( i == selectedIndex ) {
				comboImage.drawBitmap(listOfPhotos.get(i), new Rect(left, top, right, bottom), listOfRects.get(i), null);
        	}
        	else {
				comboImage.drawBitmap(listOfPhotos.get(i), listOfCrops.get(i), listOfRects.get(i), null);
        	}
        }
        
        this.bitmapMerge = combined;
        imgCanvas.setImageBitmap(bitmapMerge);
		
        drawLine();
		
        tempRect = new Rect(left, top, right, bottom);
	}

	/**
	 * Asks ImageUtil.getPinchRect for a new crop from the two pointers, the baseline spread, the
	 * photo and cell sizes, the zoom limit and the committed crop. A null result leaves the
	 * collage as it was, though the borders are stroked again. Otherwise the collage is redrawn
	 * with the new crop, which waits in tempRect as a pan's result does.
	 */
	private void pinchImage(PointF point1, PointF point2)
	{
		isSaved = false;

		int imageWidth   = listOfPhotos.get(selectedIndex).getWidth();
		int imageHeight  = listOfPhotos.get(selectedIndex).getHeight();
		int targetWidth  = listOfRects.get(selectedIndex).right - listOfRects.get(selectedIndex).left;
		int targetHeight = listOfRects.get(selectedIndex).bottom - listOfRects.get(selectedIndex).top;

		Rect oldCrop = listOfCrops.get(selectedIndex);
		Rect newRect = ImageUtil.getInstance().getPinchRect(point1, point2, imageWidth, imageHeight, targetWidth, targetHeight, oldDist, maxZoom, oldCrop);
		
		if ( newRect != null ) 
		{
			Bitmap combined = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	        Canvas comboImage = new Canvas(combined);

			comboImage.drawColor(ImageUtil.getInstance().getColorFromIndex(selectedColorIndex));

			for ( int i=0; i<listOfRects.size(); i++ )
	        {
	        	if ( i == selectedIndex ) {
					comboImage.drawBitmap(listOfPhotos.get(i), new Rect(newRect.left, newRect.top, newRect.right, newRect.bottom), listOfRects.get(i), null);
	        	}
	        	else {
					comboImage.drawBitmap(listOfPhotos.get(i), listOfCrops.get(i), listOfRects.get(i), null);
	        	}
	        }
			
	        this.bitmapMerge = combined;
	        imgCanvas.setImageBitmap(bitmapMerge);
	        
	        tempRect = new Rect(newRect.left, newRect.top, newRect.right, newRect.bottom);
		}
		drawLine();
	}
	
	/**
	 * Fades only when the state actually changes, but always updates the tab buttons and flags.
	 * isHelpShow is set after the fade starts, so by the time the fade-out's end listener reads it
	 * the flag is false and the layer is hidden.
	 */
	private void showHelp(boolean show) 
	{
		if ( show && !isHelpShow ) {
			layoutHelp.setVisibility(View.VISIBLE);
			layoutHelp.setAnimation(fade_in);
			layoutHelp.startAnimation(fade_in);
		}
		else if ( !show && isHelpShow ) {
			layoutHelp.setAnimation(fade_out);
			layoutHelp.startAnimation(fade_out);
		}
		isDisableAction = show;
		buttonEnable(!show);
		isHelpShow = show;
	}

	/**
	 * Covers only the five tab buttons; the frame, colour, line, arrow and help buttons keep their
	 * state.
	 */
	private void buttonEnable(boolean state)
	{
		btnTabColor.setEnabled(state);
		btnTabFrame.setEnabled(state);
		btnTabLine.setEnabled(state);
		btnTabSave.setEnabled(state);
		btnTabShare.setEnabled(state);
	}
	
	/**
	 * Marks one of the three edit tabs and shows only its option strip. The default case, used by
	 * save and share, clears all three and makes the frame strip INVISIBLE rather than GONE, so it
	 * keeps its space.
	 */
	private void tabSelected(int selected) 
	{
		switch ( selected )
		{
		case TAB_FRAME:
			btnTabFrame.setSelected(true);
			btnTabColor.setSelected(false);
			btnTabLine.setSelected(false);
			
			layoutSubFrame.setVisibility(View.VISIBLE);
			layoutSubColor.setVisibility(View.GONE);
			layoutSubLine.setVisibility(View.GONE);
			break;
		case TAB_COLOR:
			btnTabFrame.setSelected(false);
			btnTabColor.setSelected(true);
			btnTabLine.setSelected(false);
			
			layoutSubFrame.setVisibility(View.GONE);
			layoutSubColor.setVisibility(View.VISIBLE);
			layoutSubLine.setVisibility(View.GONE);
			break;
		case TAB_LINE:
			btnTabFrame.setSelected(false);
			btnTabColor.setSelected(false);
			btnTabLine.setSelected(true);
			
			layoutSubFrame.setVisibility(View.GONE);
			layoutSubColor.setVisibility(View.GONE);
			layoutSubLine.setVisibility(View.VISIBLE);
			break;
		default:
			btnTabFrame.setSelected(false);
			btnTabColor.setSelected(false);
			btnTabLine.setSelected(false);
			
			layoutSubFrame.setVisibility(View.INVISIBLE);
			layoutSubColor.setVisibility(View.GONE);
			layoutSubLine.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Switches layout: scrolls the strip so the chosen button is fully visible, marks it, then
	 * rebuilds every cell. Every crop is reset to what getCropRect gives for the whole photo and
	 * its cell, which drops any earlier pans and zooms.
	 */
	private void frameButtonSelected(int id)
	{
		isSaved = false;
		selectedFrameIndex = id;
		
		// A strip scrolled to 0 and 300 wide, with a 60-wide button at 280, has the button ending
		// at 340, past 300, so the strip scrolls to 40. A button starting left of the scroll
		// position is aligned to the strip's left edge instead.
		int rightPosition = btnLayout[selectedFrameIndex].getLeft()+btnLayout[selectedFrameIndex].getWidth();
		int scrollRight   = frameScrollView.getScrollX()+frameScrollView.getWidth();
		
		if ( rightPosition > scrollRight ) {
			frameScrollView.scrollTo(rightPosition - frameScrollView.getWidth(), 0);
		}
		else {
			if ( btnLayout[selectedFrameIndex].getLeft() < frameScrollView.getScrollX() ) {
				frameScrollView.scrollTo(btnLayout[selectedFrameIndex].getLeft(), 0);
			}
		}
		
		for ( int i=0; i<layoutFrameCount; i++ )
		{
			if ( i == selectedFrameIndex ) {
				btnLayout[i].setSelected(true);
			}
			else {
				btnLayout[i].setSelected(false);
			}
		}
		
		listOfRects.clear();
		listOfRects = ImageUtil.getInstance().getRectsFromIndex(listOfPhotos.size(), selectedFrameIndex, bitmapWidth, bitmapHeight, borderW);
		
		listOfCrops.clear();
		for ( int i=0; i<listOfRects.size(); i++ ) {
			// Each cell takes the photo at the same index, so there must be at least as many
			// photos as cells.
			Rect rect = ImageUtil.getInstance().getCropRect(new Rect(0, 0, listOfPhotos.get(i).getWidth(), listOfPhotos.get(i).getHeight()), listOfRects.get(i));
			listOfCrops.add(rect);
		}

		combineImages();
	}

	/**
	 * Scrolls to and marks the colour the same way, then rebuilds the cells with unchanged inputs
	 * and redraws; crops are kept, so pans and zooms survive a colour change.
	 */
	private void colorButtonSelected(int id)
	{
		isSaved = false;
		selectedColorIndex = id;
		
		int rightPosition = btnColor[selectedColorIndex].getLeft()+btnColor[selectedColorIndex].getWidth();
		int scrollRight   = colorScrollView.getScrollX()+colorScrollView.getWidth();
		
		if ( rightPosition > scrollRight ) {
			colorScrollView.scrollTo(rightPosition - colorScrollView.getWidth(), 0);
		}
		else {
			if ( btnColor[selectedColorIndex].getLeft()  < colorScrollView.getScrollX() ) {
				colorScrollView.scrollTo(btnColor[selectedColorIndex].getLeft(), 0);
			}
		}

		for ( int i=0; i<colorCount; i++ )
		{
			if ( i == selectedColorIndex ) {
				btnColor[i].setSelected(true);
			}
			else {
				btnColor[i].setSelected(false);
			}
		}

		listOfRects.clear();
		listOfRects = ImageUtil.getInstance().getRectsFromIndex(listOfPhotos.size(), selectedFrameIndex, bitmapWidth, bitmapHeight, borderW);
		
		combineImages();
	}
	
	/**
	 * Option 0 is the normal line, 1 rounded corners, and 2 no line with borderW 0; widths use the
	 * same 700-pixel cut as setBitmapSize. Cells are rebuilt for the new borderW but crops are
	 * kept, so each old crop is scaled into its resized cell. An id outside 0 to 2 keeps the
	 * previous width and style.
	 */
	private void lineButtonSelected(int id) 
	{
		isSaved = false;
		selectedLineIndex  = id;
		
		for ( int i=0; i<btnLine.length; i++ )
		{
			if ( i == selectedLineIndex ) {
				btnLine[i].setSelected(true);
			}
			else {
				btnLine[i].setSelected(false);
			}
		}
		
		switch ( selectedLineIndex )
		{
		case 0:
		{
			if ( screenWidth < 700 ) {
				borderW            = 5;
			}
			else {
				borderW            = 10;
			}
			isCornerRound      = false;
			break;
		}
		case 1:
		{
			if ( screenWidth < 700 ) {
				borderW            = 5;
			}
			else {
				borderW            = 10;
			}
			isCornerRound      = true;
			break;
		}
		case 2:
		{
			borderW            = 0;
			isCornerRound      = false;
			break;
		}
		}
		
		listOfRects.clear();
		listOfRects = ImageUtil.getInstance().getRectsFromIndex(listOfPhotos.size(), selectedFrameIndex, bitmapWidth, bitmapHeight, borderW);
		
		combineImages();
	}
	
	/**
	 * Frame, colour and line buttons carry their index as their id, set in initLayout.
	 */
	View.OnClickListener mFrameClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			frameButtonSelected(v.getId());
		}
	};

	View.OnClickListener mColorClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			colorButtonSelected(v.getId());
		}
	};

	View.OnClickListener mLineClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			lineButtonSelected(v.getId());
		}
	};
	
	/**
	 * Handles the tab, arrow and help buttons by layout id, and save and share first clear the
	 * edit tabs. The arrows step one option and stop at the ends: 0 and layoutFrameCount-1 for
	 * frames, 0 and 15 for colours.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId()) {
			case R.id.imgBtnTabSave:
				tabSelected(-1);
				savePhoto();
				break;
			case R.id.imgBtnTabShare:
				tabSelected(-1);
				sharePhoto();
				break;
			case R.id.btnHelp:
				showHelp(true);
				break;
			case R.id.imgBtnFrameArrowLeft:
				if ( selectedFrameIndex > 0 ) {
					frameButtonSelected(selectedFrameIndex-1);
				}
				break;
			case R.id.imgBtnFrameArrowRight:
				if ( selectedFrameIndex < layoutFrameCount-1 ) {
					frameButtonSelected(selectedFrameIndex+1);
				}
				break;
			case R.id.imgBtnColorArrowLeft:
				if ( selectedColorIndex > 0 ) {
					colorButtonSelected(selectedColorIndex-1);
				}
				break;
			case R.id.imgBtnColorArrowRight:
				if ( selectedColorIndex < colorCount-1 ) {
					colorButtonSelected(selectedColorIndex+1);
				}
				break;
			case R.id.imgBtnTabFrame:
				tabSelected(TAB_FRAME);
				break;
			case R.id.imgBtnTabColor:
				tabSelected(TAB_COLOR);
				break;
			case R.id.imgBtnTabLine:
				tabSelected(TAB_LINE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sets how many layouts each photo count offers and their icons: one for a single photo, two
	 * for two or seven photos, and five for three to six. Any other count leaves layoutFrameCount
	 * at 0, so every layout button is hidden.
	 */
	private void initLayoutButton()
	{
		switch( listOfPhotos.size() )
		{
		case 1:
		{
			layoutFrameCount = 1;
			btnLayout[0].setImageResource(R.drawable.button_grid_1);
			break;
		}
		case 2:
		{
			layoutFrameCount = 2;
			btnLayout[0].setImageResource(R.drawable.button_grid_2_1);
			btnLayout[1].setImageResource(R.drawable.button_grid_2_2);
			break;
		}
		case 3:
		{
			layoutFrameCount = 5;
			btnLayout[0].setImageResource(R.drawable.button_grid_3_1);
			btnLayout[1].setImageResource(R.drawable.button_grid_3_2);
			btnLayout[2].setImageResource(R.drawable.button_grid_3_3);
			btnLayout[3].setImageResource(R.drawable.button_grid_3_4);
			btnLayout[4].setImageResource(R.drawable.button_grid_3_5);
			break;
		}
		case 4:
		{
			layoutFrameCount = 5;
			btnLayout[0].setImageResource(R.drawable.button_grid_4_1);
			btnLayout[1].setImageResource(R.drawable.button_grid_4_2);
			btnLayout[2].setImageResource(R.drawable.button_grid_4_3);
			btnLayout[3].setImageResource(R.drawable.button_grid_4_7);
			btnLayout[4].setImageResource(R.drawable.button_grid_4_8);
			break;
		}
		case 5:
		{
			layoutFrameCount = 5;
			btnLayout[0].setImageResource(R.drawable.button_grid_5_1);
			btnLayout[1].setImageResource(R.drawable.button_grid_5_2);
			btnLayout[2].setImageResource(R.drawable.button_grid_5_3);
			btnLayout[3].setImageResource(R.drawable.button_grid_5_4);
			btnLayout[4].setImageResource(R.drawable.button_grid_5_5);
			break;
		}
		case 6:
		{
			layoutFrameCount = 5;
			btnLayout[0].setImageResource(R.drawable.button_grid_6_1);
			btnLayout[1].setImageResource(R.drawable.button_grid_6_2);
			btnLayout[2].setImageResource(R.drawable.button_grid_6_3);
			btnLayout[3].setImageResource(R.drawable.button_grid_6_4);
			btnLayout[4].setImageResource(R.drawable.button_grid_6_6);
			break;
		}
		case 7:
		{
			layoutFrameCount = 2;
			btnLayout[0].setImageResource(R.drawable.button_grid_7_1);
			btnLayout[1].setImageResource(R.drawable.button_grid_7_2);
			break;
		}
		}
		
		for ( int i=0; i<btnLayout.length; i++ )
		{
			if ( i < layoutFrameCount ) {
				btnLayout[i].setVisibility(View.VISIBLE);
			}
			else {
				btnLayout[i].setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}



	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The other ad view's service is stopped here and started in onResume, only in the
	 * checkIsKorea case that shows it.
	 */
	@Override
	protected void onPause()
	{
		if(Utils.getInstance().checkIsKorea()) {
			com.mapps.android.view.AdView ad = (com.mapps.android.view.AdView)findViewById(R.id.ad);
        	ad.StopService();
        }
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if(Utils.getInstance().checkIsKorea()) {
			com.mapps.android.view.AdView ad = (com.mapps.android.view.AdView)findViewById(R.id.ad);
			// The publisher, media and section codes from MZConstants are set before the service
			// starts.
			ad.setAD_Infomation(MZConstants.PUBLISHER_CODE, MZConstants.MEDIA_CODE, MZConstants.SECTION_CODE);
			ad.StartService();
		}
		super.onResume();
	}

	/**
	 * Releases the AdMob view if one was loaded, then recycles the collage and every photo; none
	 * of these bitmaps can be drawn after this.
	 */
	@Override
	protected void onDestroy() {
		if ( !Utils.getInstance().checkIsKorea() && admobView != null ) {
			admobView.destroy();
		}
		
		this.bitmapMerge.recycle();
		for ( int i=0; i<listOfPhotos.size(); i++ ) {
			listOfPhotos.get(i).recycle();
		}
		super.onDestroy();
	}


	/**
	 * Back first closes the help overlay, and leaves the screen only when no help is showing.
	 */
	@Override
	public void onBackPressed() 
	{
		if ( isHelpShow ) {
			showHelp(false);
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Adds a single help entry with item id 0.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.addSubMenu(0,0, 0, getResources().getString(R.string.menu_help));
		return true;
	}

	/**
	 * Item 0 opens the help screen, and a failure there is only printed; the method returns true
	 * for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( item.getItemId() == 0 ) {
			try {
				ActivityUtils.getInstance().startHelpActivity(this, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
