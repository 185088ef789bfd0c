/*
 * Runs a portrait camera screen that keeps a rolling buffer of recent preview frames and, when the
 * shutter is pressed, adds further shots taken at a chosen interval. It then writes every frame as
 * a JPEG to a temp folder and opens GalleryActivity. The preview callback fills arrayPastQueue, at
 * most one frame per interval. A shutter press waits, polling every 100 ms through mHandler, until
 * that buffer holds pastPhotoCount frames. It then shoots through autofocus and takePicture; each
 * JPEG callback adds to arrayFutureQueue and shoots again until futurePhotoCount is reached, and
 * then PhotoThread encodes and hands off. On devices flagged old, with shutter sound off, the
 * later shots are taken from preview frames instead.
 */
package com.brilavik.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.brilavik.common.ActivityUtils;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraActivity extends Activity {
  /**
   * Exclusive upper bound on width times height for a size picked in setCameraPreviewSize:
   * 1920x1080 (2,073,600) is rejected, 1280x960 (1,228,800) passes.
   */
  private double LimitSize = 2000000;
  private Camera mCamera = null;
  private CameraView m_cameraView = null;
  private LinearLayout cameraLayout = null;
  private LinearLayout focusLayout = null;
  private LinearLayout timerLayout = null;
  private LinearLayout tabLayout = null;

  private ImageView btnSetting = null;
  private ImageView btnFlash = null;
  private ImageView btnTimer = null;
  /**
   * The eight interval buttons; onCreate gives them ids 100 to 800, so a button's id is its
   * interval in milliseconds.
   */
  private ImageView[] btnTime = null;
  private ImageView btnTakePicture = null;
  private ImageView btnCameraRotate = null;
  private ImageView imgFocus = null;
  
  private ProgressDialog mProgressDlg = null;
  /**
   * Raw preview frames from before the shutter press, kept as a ring of at most pastPhotoCount
   * entries by addPastImage.
   */
  ArrayList<byte[]> arrayPastQueue = null;
  /**
   * Shots taken after the press, either JPEG picture data or preview frames; addFutureImage keeps
   * it at most futurePhotoCount long.
   */
  ArrayList<byte[]> arrayFutureQueue = null;
  private int screenWidth = 0;

  /**
   * Set by changeCamera from the facing constants and passed straight to Camera.open as the id of
   * the camera to open.
   */
  private int mCameraFacing = 0;
  /**
   * currentTime and takenTime are slot numbers, milliseconds divided by interval; a frame is
   * stored only when its slot differs from takenTime. With interval 500, every frame from
   * 1,000,000 to 1,000,499 ms falls in slot 2000, so one is kept.
   */
  private int currentTime = 0;
  private int takenTime = 0;
  /**
   * Clock reading, cut to int, of the last frame stored in preview-capture mode; it is used to
   * clear the shutter highlight once interval has passed.
   */
  private int lastTime = 0;
  private int interval = 500;
  private int pastPhotoCount = 0;
  /**
   * Read by initSetting as the stored after-count plus one, so the default of 1 gives 2.
   */
  private int futurePhotoCount = 0;
  /**
   * The size chosen in setCameraPreviewSize; it is set as both preview and picture size and is
   * used again to decode buffered frames.
   */
  private int photoWidth = 0;
  private int photoHeight = 0;

  /**
   * Set just before autoFocus so that mAutofocusCallback shoots; while set, the preview callback
   * stops adding past frames.
   */
  private boolean isClickButton = false;
  private boolean isFlashOn = false;
  private boolean isFrontCamera = false;
  private boolean isSupportFlash = false;
  private boolean isSupportMainCamera = false;
  private boolean isSupportFrontCamera = false;
  private boolean isShutterSound = true;
  /**
   * True at or below Gingerbread MR1, or when Build.DEVICE is listed in olddevicelist.
   */
  private boolean isOldDevice = false;
  /**
   * Switches mPreviewCallback from buffering past frames to storing future frames, but only while
   * shutter sound is off.
   */
  private boolean isTakePicture = false;
  /**
   * Blocks a new focus animation until focusHandler hides the overlay.
   */
  private boolean isAni = false;
  /**
   * True while the timer submenu fades; submenuTimerShow ignores calls until mAnimationListener
   * clears it.
   */
  private boolean isSubmenuAni = false;
  private boolean isSubmenuShow = false;
  private boolean isTapMode = false;
  /**
   * Set on a shutter press, so that touches no longer focus or shoot; onActivityResult clears it.
   */
  private boolean nowTakePicture = false;

  private AlphaAnimation menu_fadeout = null;
  private AlphaAnimation menu_fadein = null;
  private ScaleAnimation scaleAni = null;
  // One beep generator for the screen's life, released in onDestroy.
  private ToneGenerator tg = null;

  /**
   * Receives the message posted 200 ms after the focus scale animation ends; it hides the focus
   * overlay and allows the next animation.
   */
  Handler focusHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      focusLayout.setVisibility(View.INVISIBLE);
      isAni = false;
      super.handleMessage(msg);
    }
  };

  /**
   * Retry loop for a pending shot: each message runs takePastPicture, which posts another one
   * after 100 ms while the past buffer is still short.
   */
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      takePastPicture();
      super.handleMessage(msg);
    }
  };

  /**
   * Shared by the fade-in and fade-out animations. The layout is hidden only when isSubmenuShow is
   * false, so the end of a fade-in leaves the menu on screen.
   */
  AnimationListener mAnimationListener = new AnimationListener() {

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
      isSubmenuAni = false;
      if (!isSubmenuShow && timerLayout.getVisibility() == View.VISIBLE) {
        timerLayout.setVisibility(View.GONE);
        btnTimer.setSelected(false);
      }
    }
  };

  OnClickListener mIntervalClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      timeSelected(v.getId());
    }
  };

  /**
   * Routes the top-bar and shutter buttons by view id.
   */
  OnClickListener mOnClickListener = new OnClickListener() {

    @Override
    public void onClick(View view) {
      switch (view.getId()) {

        case R.id.imgbtnTakepicture:
          takePictureClicked();
          break;

        case R.id.imgbtnSetting:
          try {
            // Opened for REQUEST_SETTING, so that onActivityResult reloads the preferences when
            // the settings screen returns.
            ActivityUtils.getInstance().startSettingActivityForResult(CameraActivity.this, CameraActivity.this, true, REQUEST_SETTING);
          } catch (Exception exception) {
            exception.printStackTrace();
          }
          break;

        case R.id.imgbtnFlash:
          isFlashOn = !isFlashOn;
          setFlash(isFlashOn);
          break;

        case R.id.imgbtnCameraRotate:
          changeCamera();
          break;

        case R.id.imgBtnTimerSetting:
          submenuTimerShow(timerLayout.getVisibility() != View.VISIBLE);
          break;

        default:
          break;
      }
    }
  };

  /**
   * Both outcomes beep when sound is on and take the picture when a shot is pending, so a failed
   * focus still shoots. Only a successful focus runs the focus-frame animation.
   */
  AutoFocusCallback mAutofocusCallback = new AutoFocusCallback() {

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      if (success) {
        if (!isAni) {
          isAni = true;
          imgFocus.setImageResource(R.drawable.focus2);
          imgFocus.setVisibility(View.VISIBLE);
          focusLayout.setVisibility(View.VISIBLE);
          imgFocus.setAnimation(scaleAni);
          imgFocus.startAnimation(scaleAni);
          scaleAni.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              imgFocus.setImageResource(R.drawable.focus);
              focusHandler.sendEmptyMessageDelayed(0, 200);
            }
          });
        }

        if (isShutterSound) {
          // The tone generator is created on the first beep and reused after that.
          if (tg == null) {
            tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
          }
          if (tg != null) {
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
          }
        }
        // Cleared before shooting, so a later focus result does not fire a second shot.
        if (isClickButton) {
          isClickButton = false;
          takePicture();
        }

      } else {
        if (isShutterSound) {
          if (tg == null) {
            tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
          }
          if (tg != null) {
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
          }
        }
        if (isClickButton) {
          isClickButton = false;
          takePicture();
        }
      }
    }
  };

  /**
   * Passed to takePicture only when isShutterSound is true; otherwise null is passed.
   */
  ShutterCallback mShutterCallback = new ShutterCallback() {
    @Override
    public void onShutter() {
    }
  };

  /**
   * Each JPEG goes into the future queue. takePicture stops the preview, so while more shots are
   * needed the preview is restarted and the thread spins for interval ms before the next shot. The
   * front camera shoots at once, and the back camera goes through autofocus first. Once the queue
   * is full, the frames are encoded.
   */
  PictureCallback mPictureCallbackJpeg = new PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      addFutureImage(data);
      if (arrayFutureQueue.size() < futurePhotoCount) {
        mCamera.startPreview();
        delay(interval);

        btnTakePicture.setSelected(true);
        if (isFrontCamera) {
          takePicture();
        } else {
          isClickButton = true;
          mCamera.autoFocus(mAutofocusCallback);
        }
      } else {
        goPhotoResultActivity();
      }
    }
  };

  /**
   * Works in two modes. In capture mode (isTakePicture with sound off) it stores one frame per
   * interval slot into the future queue and, when that is full, starts the result step. Otherwise
   * it feeds the past ring buffer when pastPhotoCount is above zero, skipping frames while a
   * focus-then-shoot is pending.
   */
  PreviewCallback mPreviewCallback = new PreviewCallback() {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
      if (isTakePicture && data != null && data.length > 0 && isShutterSound == false) {
        if (arrayFutureQueue.size() < futurePhotoCount) {
          // Clears the highlight once more than interval ms have passed since the last stored
          // frame, so the shutter blinks once per capture.
          if ((int) System.currentTimeMillis() > (lastTime + interval)) {
            btnTakePicture.setSelected(false);
          }

          currentTime = (int) (System.currentTimeMillis() / interval);
          if (currentTime != takenTime) {
            lastTime = (int) System.currentTimeMillis();
            btnTakePicture.setSelected(true);
            addFutureImage(data);
          }
        } else {
          btnTakePicture.setSelected(false);
          goPhotoResultActivity();
        }
      } else {
        if (data != null && data.length > 0 && pastPhotoCount > 0) {
          currentTime = (int) (System.currentTimeMillis() / interval);
          if (currentTime != takenTime && !isClickButton) {
            addPastImage(data);
          }
        }
      }
    }
  };
  
  /**
   * With pastPhotoCount 2 and frames A, B, C arriving in new slots, the list ends as B, C: the
   * oldest entry (index 0) is dropped before each add once the list is full.
   */
  private void addPastImage(byte[] data) {
    if (arrayPastQueue != null) {
      if (arrayPastQueue.size() >= pastPhotoCount) {
        if (arrayPastQueue.size() > 0)
          arrayPastQueue.remove(0);
      }
      arrayPastQueue.add(data);
      takenTime = currentTime;
    }
  }
  
  /**
   * Frames past the limit are dropped, but the slot is still recorded so the same slot is not
   * tried again.
   */
  private void addFutureImage(byte[] data) {
    if (arrayFutureQueue != null) {
      if (futurePhotoCount > arrayFutureQueue.size()) {
        arrayFutureQueue.add(data);
      }
      takenTime = currentTime;
    }
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();
  }

  /**
   * Builds the buffers, views, listeners and animations; the camera itself is opened in onResume.
   * initSetting must come after btnTime and timerLayout are found, because timeSelected touches
   * both.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    arrayPastQueue = new ArrayList<byte[]>();
    arrayFutureQueue = new ArrayList<byte[]>();
    setContentView(R.layout.activity_camera);

    cameraLayout = (LinearLayout) findViewById(R.id.cameraLayout);
    focusLayout = (LinearLayout) findViewById(R.id.focusLayout);
    timerLayout = (LinearLayout) findViewById(R.id.layoutTimerSubmenu);
    tabLayout = (LinearLayout) findViewById(R.id.layoutTabbar);

    btnFlash = (ImageView) findViewById(R.id.imgbtnFlash);
    btnCameraRotate = (ImageView) findViewById(R.id.imgbtnCameraRotate);
    btnTakePicture = (ImageView) findViewById(R.id.imgbtnTakepicture);
    btnSetting = (ImageView) findViewById(R.id.imgbtnSetting);
    btnTimer = (ImageView) findViewById(R.id.imgBtnTimerSetting);
    btnTime = new ImageView[8];
    btnTime[0] = (ImageView) findViewById(R.id.imgbtnTimer1);
    btnTime[1] = (ImageView) findViewById(R.id.imgbtnTimer2);
    btnTime[2] = (ImageView) findViewById(R.id.imgbtnTimer3);
    btnTime[3] = (ImageView) findViewById(R.id.imgbtnTimer4);
    btnTime[4] = (ImageView) findViewById(R.id.imgbtnTimer5);
    btnTime[5] = (ImageView) findViewById(R.id.imgbtnTimer6);
    btnTime[6] = (ImageView) findViewById(R.id.imgbtnTimer7);
    btnTime[7] = (ImageView) findViewById(R.id.imgbtnTimer8);
    imgFocus = (ImageView) findViewById(R.id.imgFocus);

    // Button i gets id (i + 1) * 100; for example, btnTime[2] gets 300, which timeSelected reads
    // as a 300 ms interval.
    for (int i = 0; i < btnTime.length; i++) {
      btnTime[i].setId((i + 1) * 100);
      btnTime[i].setOnClickListener(mIntervalClickListener);
    }

    btnTakePicture.setOnClickListener(mOnClickListener);
    btnSetting.setOnClickListener(mOnClickListener);
    btnFlash.setOnClickListener(mOnClickListener);
    btnCameraRotate.setOnClickListener(mOnClickListener);
    btnTimer.setOnClickListener(mOnClickListener);

    // Initial ani
    menu_fadeout = new AlphaAnimation(1.0f, 0.0f);
    menu_fadeout.setDuration(200);
    menu_fadeout.setAnimationListener(mAnimationListener);

    menu_fadein = new AlphaAnimation(0.0f, 1.0f);
    menu_fadein.setDuration(200);
    menu_fadein.setAnimationListener(mAnimationListener);

    // Shrinks the focus frame from 1.5x to 0.7x around its centre over 250 ms; fillAfter keeps the
    // final size.
    scaleAni = new ScaleAnimation(1.5f, 0.7f, 1.5f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAni.setDuration(250);
    scaleAni.setFillAfter(true);

    mProgressDlg = new ProgressDialog(this);
    mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mProgressDlg.setMessage("Loading...");
    mProgressDlg.setCancelable(false);

    // get setting from sharepreference
    initSetting();
    
    // Sends an Analytics app view for this screen under the name "Camera".
    Tracker tracker_default = GoogleAnalytics.getInstance(getApplicationContext()).getTracker("UA-00000000-0");
    tracker_default.set("&cd", "Camera");
    GoogleAnalytics.getInstance(getApplicationContext()).getTracker("UA-00000000-0").send(MapBuilder.createAppView().build()); 
    
  }

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.appear_from_top, R.anim.disappear_to_bottom);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // A press first closes the timer submenu and is ignored while a capture runs. Only presses
    // between the bottom of the rotate button and the top of the tab bar count; they shoot in tap
    // mode and focus otherwise.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        if (isSubmenuShow) {
          submenuTimerShow(false);
        }
        if (nowTakePicture) {// prevent
                             // focus/shutter
                             // after press
                             // shutter
          return true;
        }
        if ((event.getY() < tabLayout.getTop()) && (event.getY() > btnCameraRotate.getBottom())) {
          if (isTapMode) {
            takePictureClicked();
          } else {
            focusAni();
          }
        }
        break;
      default:
        break;
    }
    return super.onTouchEvent(event);
  }

  /**
   * Focuses with a null callback, so a tap never beeps or shoots; it only plays the same
   * focus-frame animation as mAutofocusCallback.
   */
  private void focusAni() {
    if (!isAni) {
      isAni = true;
      mCamera.autoFocus(null);
      
      imgFocus.setImageResource(R.drawable.focus2);
      imgFocus.setVisibility(View.VISIBLE);
      focusLayout.setVisibility(View.VISIBLE);
      imgFocus.setAnimation(scaleAni);
      imgFocus.startAnimation(scaleAni);
      scaleAni.setAnimationListener(new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          imgFocus.setImageResource(R.drawable.focus);
          focusHandler.sendEmptyMessageDelayed(0, 200);
        }
      });
    }
  }

  /**
   * Reloads the counts, sound, interval and tap mode from preferences; timeSelected then marks the
   * matching button and saves the interval back. For a stored value with no matching button, such
   * as 50 (50 / 100 is 0), nothing is marked and interval keeps the value read here.
   */
  private void initSetting() {
    pastPhotoCount = Utils.getInstance().getIntSettingPref(getApplicationContext(), MZConstants.PREF_TAKE_BEFORE_COUNT, 2);
    futurePhotoCount = Utils.getInstance().getIntSettingPref(getApplicationContext(), MZConstants.PREF_TAKE_AFTER_COUNT, 1) + 1;
    isShutterSound = Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_SHUTTER_SOUND, true);

    interval = Utils.getInstance().getIntSettingPref(getApplicationContext(), MZConstants.PREF_CAMERA_INTERVAL, 500);
    isTapMode = Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_TAP_MODE, false);
    timeSelected(interval);

    String deviceName = Build.DEVICE;
    int nSDKVersion = Integer.parseInt(Build.VERSION.SDK);
    if (nSDKVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
      isOldDevice = true;
    } else {
      if (deviceName != null && deviceName.length() > 0) {
        String[] listOfDevice = this.getResources().getStringArray(R.array.olddevicelist);
        for (int i = 0; i < listOfDevice.length; i++)
          if (deviceName.equals(listOfDevice[i])) {
            isOldDevice = true;
          }
      }
    }
  }

  /**
   * Runs from onResume and changeCamera. It opens the camera only if a back or front camera
   * feature exists and Camera.open succeeds. It then sets the button visibility, auto focus when
   * supported, the preview and picture size, and a 90 degree portrait display, and adds a new
   * CameraView sized to the screen width.
   */
  private void initCamera() {
    isSupportMainCamera = checkCameraHardware(this);
    // Create an instance of Camera. A camera that can't be opened (busy) gets the no-camera alert.
    if ((isSupportMainCamera || checkFrontCameraHardware(this)) && (mCamera = getCameraInstance()) != null) {
      mCamera.setPreviewCallback(mPreviewCallback);

      isSupportFrontCamera = checkFrontCamera();
      // Switching to the front camera is offered only when a back camera feature is also reported.
      if (!isSupportMainCamera) {
        isSupportFrontCamera = false;
      }

      if (!isSupportFrontCamera) {
        btnCameraRotate.setVisibility(View.INVISIBLE);
      }

      isSupportFlash = checkCameraFlash();
      if (!isSupportFlash) {
        btnFlash.setVisibility(View.INVISIBLE);
      } else {
        btnFlash.setVisibility(View.VISIBLE);
      }

      Parameters params = mCamera.getParameters();

      List<String> focusModes = params.getSupportedFocusModes();
      if (focusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
        params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(params);
      }
      setCameraPreviewSize();

      params = mCamera.getParameters();
      params.set("orientation", "portrait");

      mCamera.setParameters(params);

      mCamera.setDisplayOrientation(90);

      // Create our Preview view and set it as the content of our activity.
      m_cameraView = new CameraView(this, mCamera, mPreviewCallback);
      // Width and height are swapped because the display is rotated 90 degrees, and the view is
      // then scaled to the screen width. For example, 640x480 gives a view 480 wide and 640 high;
      // on a 720-pixel screen that becomes 720 by 720*640/480 = 960.
      int width = photoHeight;
      int height = photoWidth;
      if (screenWidth > 0 && screenWidth != width) {
        height = (screenWidth * height) / width;
        width = screenWidth;
      }
      
      Log.d("Camera Layout", "layout size : " + width + "," + height);

      LayoutParams param = new RelativeLayout.LayoutParams(width, height);
      param.addRule(RelativeLayout.CENTER_IN_PARENT);
      cameraLayout.setLayoutParams(param);
      cameraLayout.addView(m_cameraView);

      float[] distances = new float[3];
      mCamera.getParameters().getFocusDistances(distances);
    } else {
      new AlertDialog.Builder(this).setTitle(R.string.no_camera_title).setMessage(R.string.no_camera)
          .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          }).show();
    }
  }

  /**
   * Reached through mHandler while the past buffer is short. Once it holds pastPhotoCount frames,
   * it either turns on preview-capture mode (old device, sound off) or shoots, directly for the
   * front camera and through autofocus for the back.
   */
  private void takePastPicture() {
    if (pastPhotoCount <= arrayPastQueue.size()) {
      if (isOldDevice && !isShutterSound) {
        isTakePicture = true;
      } else {
        if (isFrontCamera) {
          takePicture();
        } else {
          isClickButton = true;
          mCamera.autoFocus(mAutofocusCallback);
        }
      }
    } else {
      mHandler.sendEmptyMessageDelayed(0, 100);
    }
  }

  /**
   * Locks every control until onResume re-enables it, then makes the same full-buffer decision as
   * takePastPicture. If the buffer is short, it leaves the wait to mHandler's 100 ms polling. It
   * also logs a "C_Shoot" click event.
   */
  private void takePictureClicked() {
    submenuTimerShow(false);

    btnFlash.setEnabled(false);
    btnSetting.setEnabled(false);
    btnTimer.setEnabled(false);
    btnTakePicture.setEnabled(false);
    btnCameraRotate.setEnabled(false);

    btnTakePicture.setSelected(true);
    nowTakePicture = true;
    if (isOldDevice && !isShutterSound) {
      if (pastPhotoCount <= arrayPastQueue.size()) {
        isTakePicture = true;
      } else {
        mHandler.sendEmptyMessageDelayed(0, 100);
      }
    } else {
      if (pastPhotoCount <= arrayPastQueue.size()) {
        if (isFrontCamera) {
          takePicture();
        } else {
          isClickButton = true;
          mCamera.autoFocus(mAutofocusCallback);
        }
      } else {
        mHandler.sendEmptyMessageDelayed(0, 100);
      }
    }
    
    EasyTracker easyTracker = EasyTracker.getInstance(CameraActivity.this);
    easyTracker.send(MapBuilder.createEvent("Click", // Event category (required)
        "Edit", // Event action (required)
        "C_Shoot", // Event label (Shoot)
        null) // Event value
        .build() 
    );
  }

  /**
   * Removes the preview callback before shooting, so no frames are buffered or captured from the
   * preview during and after the shot.
   */
  private void takePicture() {
    btnTakePicture.setSelected(false);
    if (mCamera != null) {
      mCamera.setPreviewCallback(null);
      mCamera.takePicture(isShutterSound ? mShutterCallback : null, null, mPictureCallbackJpeg);
    }
  }

  /**
   * Both buffers are cleared because they hold frames from the other camera. The view is then
   * removed and initCamera reopens the camera with the new id; the torch is turned off when moving
   * to the front camera.
   */
  private void changeCamera() {
    if (isSupportFrontCamera) {
      arrayPastQueue.clear();
      arrayFutureQueue.clear();
      isFrontCamera = !isFrontCamera;
      mCameraFacing = isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
      if (isFrontCamera) {
        setFlash(false);
      }
      if (cameraLayout != null) {
        cameraLayout.removeView(m_cameraView);
      }
      initCamera();

    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  private static final int REQUEST_SETTING = 101;
  private static final int REQUEST_SAVEMODE = 102;

  private void setFlash(boolean isOn) {
    // The state follows every call, so a torch turned off here (pause, switch, shot) is off for the next press.
    isFlashOn = isOn;
    // Uses torch mode rather than flash-on-shot, which matches the check made in checkCameraFlash.
    if (isSupportFlash && mCamera != null) {
      Parameters cParameters = mCamera.getParameters();
      if (isOn) {
        cParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
      } else {
        cParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
      }
      mCamera.setParameters(cParameters);
      btnFlash.setSelected(isOn);
    }
  }

  /**
   * Turns the torch off whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    setFlash(false);
    if (mProgressDlg != null)
      mProgressDlg.dismiss();

    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (mProgressDlg != null)
      mProgressDlg.dismiss();
    if (tg != null)
      tg.release();

    super.onDestroy();
  }

  /**
   * Leaves preview-capture mode and unlocks the controls that takePictureClicked disabled, then
   * removes the old preview view before initCamera adds a fresh one.
   */
  @Override
  protected void onResume() {

    isTakePicture = false;

    btnFlash.setEnabled(true);
    btnSetting.setEnabled(true);
    btnTimer.setEnabled(true);
    btnTakePicture.setEnabled(true);
    btnCameraRotate.setEnabled(true);

    if (mProgressDlg != null)
      mProgressDlg.dismiss();
    if (cameraLayout != null) {
      cameraLayout.removeView(m_cameraView);
    }

    initCamera();
    super.onResume();
  }

  @Override
  protected void onStop() {
    if (mProgressDlg != null)
      mProgressDlg.dismiss();

    super.onStop();
  }

  /**
   * Spins on the calling thread until delayTime ms have passed; currTime starts at 0, so the loop
   * always reads the clock at least once.
   */
  private void delay(int delayTime) {

    long saveTime = System.currentTimeMillis();// 現在時刻

    long currTime = 0;

    while (currTime - saveTime < delayTime) {// 経過時間が指定値に達するまでwhile文で待つ

      currTime = System.currentTimeMillis();

    }
  }

  /**
   * Stops the preview so that no more frames arrive, shows the loading dialog, and moves encoding
   * onto a daemon PhotoThread; that thread's handler dismisses the dialog.
   */
  private void goPhotoResultActivity() {
    setFlash(false);
    mCamera.stopPreview();

    if (mProgressDlg != null)
      mProgressDlg.show();

    PhotoThread thread = new PhotoThread();
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Queries MediaStore for images in the "CaptureEveryMoment" bucket and returns the _ID (column 0
   * of the projection) of the last row in the provider's default order. It returns -1 when the
   * cursor is null or empty.
   */
  public int getLastImageID() {
    int lastID = -1;

    // which image properties are we querying
    String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DISPLAY_NAME,
        MediaStore.Images.ImageColumns.DATA };

    String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
    String[] whereVal = { "CaptureEveryMoment" };
    Cursor mImageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,    // Content
                                                                                        // provider
    projection, // Projection
    where, // Rows retrieved
    whereVal, // Retrieview queries selection
    null // Order selection
    );

    if (mImageCursor != null) {
      if (mImageCursor.getCount() > 0) {
        mImageCursor.moveToLast();
        lastID = mImageCursor.getInt(0);
      }
      stopManagingCursor(mImageCursor);
      mImageCursor.close();
    }

    return lastID;
  }

  /**
   * Marks the button whose index plus one equals time / 100 and saves that time as the interval;
   * for example, 300 marks btnTime[2]. The submenu is always closed afterwards.
   */
  private void timeSelected(int time) {
    for (int i = 0; i < btnTime.length; ++i) {
      if (i + 1 == (time / 100)) {
        btnTime[i].setSelected(true);
        interval = time;
        Utils.getInstance().putIntSettingPref(getApplicationContext(), MZConstants.PREF_CAMERA_INTERVAL, interval);
      } else {
        btnTime[i].setSelected(false);
      }
    }
    submenuTimerShow(false);
  }

  /**
   * Ignored while a fade runs. Showing makes the layout visible and fades it in; hiding only
   * starts the fade-out, and mAnimationListener hides the layout at its end. isSubmenuShow records
   * the request even when the menu was already in that state.
   */
  private void submenuTimerShow(boolean show) {

    if (!isSubmenuAni) {
      if (show && timerLayout.getVisibility() != View.VISIBLE) {
        isSubmenuAni = true;
        timerLayout.setVisibility(View.VISIBLE);
        timerLayout.bringToFront();
        timerLayout.setAnimation(menu_fadein);
        timerLayout.startAnimation(menu_fadein);
        btnTimer.setSelected(true);
      } else if (!show && timerLayout.getVisibility() == View.VISIBLE) {
        isSubmenuAni = true;
        timerLayout.setAnimation(menu_fadeout);
        timerLayout.startAnimation(menu_fadeout);
      }
      isSubmenuShow = show;
    }
  }

  /**
   * Any return, from the gallery or from settings, empties the buffers and re-enables touch; a
   * return from settings also reloads the preferences.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    arrayPastQueue.clear();
    arrayFutureQueue.clear();
    nowTakePicture = false;
    switch (requestCode) {
      case REQUEST_SETTING:
        initSetting();
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Returns null when the camera cannot be opened, and initCamera then shows the no-camera alert.
   */
  public Camera getCameraInstance() {
    Camera c = null;

    try {
      c = Camera.open(mCameraFacing);
    } catch (Exception e) {
      // Camera is not available (in use or does not exist)
      e.printStackTrace();
    }
    return c;
  }

  private boolean checkCameraHardware(Context context) {
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      return true;
    } else {
      return false;
    }
  }

  private boolean checkFrontCameraHardware(Context context) {
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
      return true;
    else
      return false;
  }

  /**
   * Scans all camera ids for one facing front; it answers false until a camera has been opened.
   */
  public boolean checkFrontCamera() {
    if (mCamera != null) {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      int cameraCount = Camera.getNumberOfCameras();
      for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
        Camera.getCameraInfo(camIdx, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean checkCameraFlash() {
    if (mCamera != null) {
      Camera.Parameters cParameters = mCamera.getParameters();
      List<String> supportedFlashModes = cParameters.getSupportedFlashModes();

      if (supportedFlashModes != null) {
        // the flash counts as supported only with torch mode, which setFlash uses
        Iterator<String> iterator = supportedFlashModes.iterator();
        while (iterator.hasNext()) {
          String mode = iterator.next();

          if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Picks the widest preview size that is also a picture size with fewer pixels than LimitSize.
   * For example, given 1920x1080, 1280x720 and 640x480 in both lists, 1920x1080 is over the limit,
   * 1280x720 is taken, and 640 is never wider than 1280. The chosen size is applied to both
   * preview and picture.
   */
  private void setCameraPreviewSize() {

    Parameters params = mCamera.getParameters();
    photoWidth = 0;
    photoHeight = 0;
    if (params != null) {
      List<Size> pictureSizeList = params.getSupportedPictureSizes();
      for (Size size : pictureSizeList) {
        Log.i("Photo Size", "size : (" + size.width + "," + size.height + ")");
      }

      List<Size> previewSizeList = params.getSupportedPreviewSizes();
      for (Size size : previewSizeList) {
        Log.i("Preview Size", "size : (" + size.width + "," + size.height + ")");
        if (photoWidth < size.width) {
          for (Size pSize : pictureSizeList) {
            if ((pSize.width) == size.width && pSize.height == size.height && pSize.width * pSize.height < LimitSize) {
              photoWidth = size.width;
              photoHeight = size.height;
            }
          }
        }
      }
    }

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;
    // On a 320-pixel-wide display, 640x480 replaces the earlier choice when both lists offer it.
    if (screenWidth == 320) {
      // get 640x480
      List<Size> pictureSizeList = params.getSupportedPictureSizes();
      List<Size> previewSizeList = params.getSupportedPreviewSizes();
      for (Size size : previewSizeList) {
        if (size.width == 640 && size.height == 480) {
          for (Size pSize : pictureSizeList) {
            if ((pSize.width) == size.width && pSize.height == size.height) {
              photoWidth = size.width;
              photoHeight = size.height;
            }
          }
        }
      }
    }
    

    Log.i("SetPreview/Photo Size", "size : " + photoHeight + ", " + photoWidth);
    params.setPreviewSize(photoWidth, photoHeight);
    params.setPictureSize(photoWidth, photoHeight);
    mCamera.setParameters(params);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Adds a single entry with id 0, which onOptionsItemSelected opens as help.
    menu.addSubMenu(0, 0, 0, getResources().getString(R.string.menu_help));
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 0:
        try {
            ActivityUtils.getInstance().startHelpActivity(this, this);
        } catch (Exception exception) {
          exception.printStackTrace();
        }
        break;
      default:
        break;
    }
    return true;
  }
  
  /**
   * Writes every buffered frame to the temp folder as a quality-100 JPEG, then opens the gallery.
   * The handler is created with the thread object, so it posts to the looper of the thread that
   * builds it; that thread dismisses the progress dialog.
   */
  public class PhotoThread extends Thread {
    private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (mProgressDlg != null)
          mProgressDlg.dismiss();
      }
    };

    @Override
    public void run() {
      Intent picIntent = new Intent(CameraActivity.this, GalleryActivity.class);
      // The total count is sent to the gallery; files are numbered past frames first, then future
      // frames, so 2 past and 2 future frames give indexes 0 to 3.
      int count = arrayPastQueue.size() + arrayFutureQueue.size();
      picIntent.putExtra(MZConstants.I_COUNT, count);

      if (count > 0) {
        for (int i = 0; i < arrayPastQueue.size(); i++) {
          try {
            String filename = Utils.getInstance().getTempFilename(i);
            String path = Utils.getInstance().getTempPath();
            File dir = new File(path);
            if (!dir.exists())
              dir.mkdirs();
            File file = new File(dir, filename);
            try (FileOutputStream fos = new FileOutputStream(file)) {
              // Past frames always come from the preview, so they are decoded with the preview
              // format.
              Bitmap bm = Utils.getInstance().decodeNV21(arrayPastQueue.get(i), mCamera.getParameters().getPreviewFormat(), photoWidth, photoHeight, mCamera);
              Matrix matrix = new Matrix();
              // Without a back camera, the frame is turned -90 degrees and mirrored; the back
              // camera turns 90 degrees, and the front camera turns -90 degrees and mirrors.
              if (!isSupportMainCamera) {
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
              } else {
                matrix.postRotate(isFrontCamera ? -90 : 90);
                if (isFrontCamera) {
                  matrix.postScale(-1, 1);
                }
              }
              bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
              bm.compress(CompressFormat.JPEG, 100, fos);
              fos.flush();
              fos.close();
              if (bm != null && !bm.isRecycled()) {
                bm.recycle();
              }
            }
          } catch (Exception e) {
            // Each file has its own try, so one failed frame does not stop the rest from being
            // written.
            e.printStackTrace();
          }
        }

        for (int i = 0; i < arrayFutureQueue.size(); i++) {
          try {
            int index = arrayPastQueue.size() + i;
            String filename = Utils.getInstance().getTempFilename(index);
            String path = Utils.getInstance().getTempPath();
            File dir = new File(path);
            if (!dir.exists())
              dir.mkdirs();
            File file = new File(dir, filename);
            try (FileOutputStream fos = new FileOutputStream(file)) {
              // Future frames came from the preview in old-device silent mode and from takePicture
              // otherwise, so the matching format is chosen for decoding.
              Bitmap bm = Utils.getInstance().decodeNV21(arrayFutureQueue.get(i), isOldDevice && !isShutterSound ? mCamera.getParameters().getPreviewFormat() : mCamera.getParameters().getPictureFormat(),
                  photoWidth, photoHeight, mCamera);

              Matrix matrix = new Matrix();
              if (!isSupportMainCamera) {
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
              } else {
                matrix.postRotate(isFrontCamera ? -90 : 90);
                if (isFrontCamera) {
                  matrix.postScale(-1, 1);
                }
              }
              bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
              bm.compress(CompressFormat.JPEG, 100, fos);
              fos.flush();
              fos.close();
              if (bm != null && !bm.isRecycled()) {
                bm.recycle();
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // The buffers are emptied before the gallery starts; a count of zero closes this screen
        // instead.
        arrayPastQueue.clear();
        arrayFutureQueue.clear();
        startActivityForResult(picIntent, REQUEST_SAVEMODE);
      } else {
        finish();
      }
      handler.sendEmptyMessage(0);
    }
  }
}
