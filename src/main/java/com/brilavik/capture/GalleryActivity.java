/*
 * Shows a set of captured photos stored as numbered files in a temporary folder, as a swipeable
 * full-size pager with a strip of tappable thumbnails, and lets the user share, save, delete or
 * pass the photos on to a grid-layout or GIF screen. The photo count comes from the launching
 * intent, and both pager pages and thumbnails decode files by index through Utils temp paths.
 * curIndex is shared by the pager listener, the thumbnail strip and every action, so share,
 * save-single and delete all act on the photo currently centred. Show flags and animation-running
 * flags are set by the show methods and read back by one shared animation listener, which hides
 * views only once their fade-out ends. Leaving through back, retake or a result code of 1 from a
 * child screen deletes every file in the temporary folder.
 */
package com.brilavik.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brilavik.common.ActivityUtils;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.io.File;

public class GalleryActivity extends Activity {

    /**
     * Number of photos; read once from the I_COUNT extra and decremented on each delete. It drives
     * the pager count, the thumbnail loop, save-all and the extras forwarded to the edit screens.
     */
    int imageCnt;
    private ViewPager mPager;
    private ImageView btnTabEdit;
    private ImageView btnTabShare;
    private ImageView btnTabRetake;
    private ImageView btnTabSave;
    private ImageView btnEditLayout;
    private ImageView btnMakeGif;
    private ImageView btnSaveAll;
    private ImageView btnSaveSingle;
    private ImageView btnDelete;
    private ImageView imgSaved;
    private LinearLayout layoutThumb;
    private LinearLayout layoutSaveSubmenu;
    private LinearLayout layoutEditSubmenu;
    private AlphaAnimation fade_out;
    private AlphaAnimation fade_in;
    private AlphaAnimation menu_fadeout;
    private AlphaAnimation menu_fadein;
    /**
     * One inflated thumbnail per photo index; the thumbnail click handler finds the index by
     * comparing view identity against this array. A slot can hold a view that was never added to
     * the strip when its bitmap failed to decode.
     */
    private View[] imgThumbView;
    /**
     * curIndex is the centred page that share, save-single and delete use; preIndex is the index
     * whose thumbnail currently carries the selection background.
     */
    private int curIndex = 0;
    private int preIndex = 0;
    /**
     * These three flags hold the requested visibility, set before any animation starts;
     * onAnimationEnd reads them to decide which layouts to hide.
     */
    private boolean isThumbLayoutShow = true;
    private boolean isSaveSubmenuShow = false;
    private boolean isEditSubmenuShow = false;
    /**
     * True while a fade is running; the show methods ignore calls until the shared listener clears
     * them.
     */
    private boolean isThumbAni = false;
    private boolean isSubmenuAni = false;
    private ProgressDialog mProgressDlg;
    /**
     * Position of the last ACTION_DOWN on the pager; isTouch stays true only while the finger has
     * not moved 50 pixels or more away from it.
     */
    private float preX, preY;
    private boolean isTouch;
    private AdView admobView;
    /**
     * Launching intent, kept so the photoN byte-array extras can be forwarded to the edit screens
     * later.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(getClass().getSimpleName(), "onCreate");

        setContentView(R.layout.activity_gallery);

        // 디스플레이 흭득
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        layoutThumb = (LinearLayout) findViewById(R.id.layoutThumbBackground);

        // fade_out runs alpha from 1 to 0 and is the hide animation; fade_in runs 0 to 1 and is
        // the show animation. The menu_ pair follows the same pattern.
        fade_out = new AlphaAnimation(1.0f, 0.0f);
        fade_out.setDuration(300);
        fade_out.setAnimationListener(mAnimationListener);

        fade_in = new AlphaAnimation(0.0f, 1.0f);
        fade_in.setDuration(300);
        fade_in.setAnimationListener(mAnimationListener);

        menu_fadeout = new AlphaAnimation(1.0f, 0.0f);
        menu_fadeout.setDuration(200);
        menu_fadeout.setAnimationListener(mAnimationListener);

        menu_fadein = new AlphaAnimation(0.0f, 1.0f);
        menu_fadein.setDuration(200);
        menu_fadein.setAnimationListener(mAnimationListener);

        imgSaved = (ImageView) findViewById(R.id.imgSaved);
        imgSaved.setVisibility(View.INVISIBLE);

        layoutSaveSubmenu = (LinearLayout) findViewById(R.id.layoutSaveSubmenu);
        layoutSaveSubmenu.setVisibility(View.INVISIBLE);

        layoutEditSubmenu = (LinearLayout) findViewById(R.id.layoutEditSubmenu);
        layoutEditSubmenu.setVisibility(View.INVISIBLE);

        btnTabEdit = (ImageView) findViewById(R.id.imgBtnTabEdit);
        btnTabSave = (ImageView) findViewById(R.id.imgBtnTabSave);
        btnTabShare = (ImageView) findViewById(R.id.imgBtnTabShare);
        btnTabRetake = (ImageView) findViewById(R.id.imgBtnTabRetake);

        btnEditLayout = (ImageView) findViewById(R.id.imgbtnEditLayout);
        btnMakeGif = (ImageView) findViewById(R.id.imgbtnMakeGif);
        btnSaveAll = (ImageView) findViewById(R.id.imgbtnSaveAll);
        btnSaveSingle = (ImageView) findViewById(R.id.imgbtnSaveSingle);
        btnDelete = (ImageView) findViewById(R.id.imgbtnDelete);

        btnTabEdit.setOnClickListener(mOnClickListener);
        btnTabSave.setOnClickListener(mOnClickListener);
        btnTabShare.setOnClickListener(mOnClickListener);
        btnTabRetake.setOnClickListener(mOnClickListener);
        btnEditLayout.setOnClickListener(mOnClickListener);
        btnMakeGif.setOnClickListener(mOnClickListener);
        btnSaveAll.setOnClickListener(mOnClickListener);
        btnSaveSingle.setOnClickListener(mOnClickListener);
        btnDelete.setOnClickListener(mOnClickListener);

        intent = getIntent();
        // With no I_COUNT extra the count is 0, giving an empty thumbnail array and a pager with
        // no pages.
        imageCnt = intent.getIntExtra(MZConstants.I_COUNT, 0);
        // Sized once here; deletes lower imageCnt but do not shrink the array, so loops check both
        // bounds.
        imgThumbView = new View[imageCnt];
        setThumbImage();

        mPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter reads imageCnt live through getCount, so the page count follows deletions
        // once the adapter is notified.
        mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
        mPager.setOnPageChangeListener(mOnPageChangeListener);
        mPager.setOnTouchListener(mOnTouchListener);
        // Keeps one page on each side of the current one, so at most three full-size bitmaps are
        // attached at a time.
        mPager.setOffscreenPageLimit(1);

        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDlg.setMessage("Loading...");
        mProgressDlg.setCancelable(false);

        // 광고 선택적 활성화
        RelativeLayout adMezzoLayout = (RelativeLayout) findViewById(R.id.adMezzoLayout);
        LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.adMobLayout);

        // Exactly one ad container is shown: the other ad view, started in onResume and stopped in
        // onPause, when checkIsKorea is true, otherwise the AdMob banner, loaded here and
        // destroyed in onDestroy.
        if (Utils.getInstance().checkIsKorea()) {
            adMezzoLayout.setVisibility(View.VISIBLE);
            adMobLayout.setVisibility(View.GONE);
        } else {
            adMezzoLayout.setVisibility(View.GONE);
            adMobLayout.setVisibility(View.VISIBLE);
            admobView = (AdView) this.findViewById(R.id.adMob);
            admobView.loadAd(new AdRequest.Builder().build());
        }

    }

    /**
     * Rebuilds the whole thumbnail strip from the temp files and re-applies the selection
     * highlight; called at creation and again after each delete.
     */
    private void setThumbImage() {
        Log.i(getClass().getSimpleName(), "setThumbImage()");

        // Clearing first keeps a rebuild after a delete from leaving the old thumbnails next to
        // the new ones.
        layoutThumb.removeAllViews();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        // Seven thumbnails share the width left after 60 pixels; for a 1080-pixel screen that is
        // (1080 - 60) / 7 = 145 pixels each, truncated by integer division.
        int thumbWidth = (int) (screenWidth - 60.0f) / 7;


        // 썸네일을 표시한다
        for (int i = 0; i < imageCnt; i++) {
            if (i >= imgThumbView.length) {
                continue;
            }

            String path = Utils.getInstance().getTempImagePath(i);
            Log.i("thumb", "(" + Utils.getInstance().getBitmapOfWidth(path) + "," + Utils.getInstance().getBitmapOfHeight(path) + ")");

            // 사이즈에 따라 다른 option을 준다.
            int option = (int) (Utils.getInstance().getBitmapSize(path) / 200000.0);
            // The value passed to the decode helper grows with the size reported for the file and
            // never drops below 4; a reported 1,000,000 gives 5, and anything under 800,000 gives
            // 4.
            if (option < 4) option = 4;

            Bitmap bitmap = Utils.getInstance().getBitmapDecodeFromPathWithOption(path, option);

            LayoutInflater inflater = LayoutInflater.from(this);
            imgThumbView[i] = inflater.inflate(R.layout.customview, null);

            // A failed decode leaves the inflated view out of the strip and without a click
            // listener, so that index cannot be picked from the strip.
            if (imgThumbView[i] == null || bitmap == null) {
                continue;
            }

            ImageView img = (ImageView) imgThumbView[i].findViewById(R.id.imageThumb);
            img.setImageBitmap(bitmap);

            // Calculate the aspect ratio to resizing.
            int thumbHeight = (int) (thumbWidth * ((float) bitmap.getHeight() / bitmap.getWidth()));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
            layoutThumb.addView(imgThumbView[i], params);
            imgThumbView[i].setOnClickListener(thumbClickListener);
        }

        // The rebuilt views have no background yet, so the highlight is drawn again at curIndex.
        setSelectedPhoto();
    }

    /**
     * Shared by all four fades; whichever animation ends clears both running flags and hides every
     * layout whose show flag is false, which is how fade-outs end up invisible instead of snapping
     * back.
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
            isSubmenuAni = false;
            isThumbAni = false;

            if (isThumbLayoutShow == false) {
                // Fade-out leaves the strip VISIBLE while it plays; it is hidden only here, after
                // the alpha reaches 0.
                layoutThumb.setVisibility(View.INVISIBLE);
            }

            if (isSaveSubmenuShow == false) {
                layoutSaveSubmenu.setVisibility(View.INVISIBLE);
                btnTabSave.setSelected(false);
            }

            if (isEditSubmenuShow == false) {
                layoutEditSubmenu.setVisibility(View.INVISIBLE);
                btnTabEdit.setSelected(false);
            }
        }
    };

    /**
     * Maps a tapped thumbnail back to its index by identity and scrolls the pager there; the
     * scroll then moves the highlight through onPageScrolled.
     */
    View.OnClickListener thumbClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int selIndex = -1;
            for (int i = 0; i < imgThumbView.length; i++) {
                if (v == imgThumbView[i]) {
                    selIndex = i;
                }
            }

            if (selIndex >= 0) {
                mPager.setCurrentItem(selIndex, true);
            }
        }
    };

    /**
     * Tells a tap from a swipe on the pager: a tap closes any open submenu, clears the tab
     * selection and toggles the thumbnail strip.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isTouch = true;
                preX = event.getX();
                preY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // 50px 이상 움직이면 탭으로 보지 않는다
                if (preX < event.getX() - 50 || preX > event.getX() + 50 || preY < event.getY() - 50 || preY > event.getY() + 50) {
                    // Once the finger strays 50 pixels or more on either axis the gesture is no
                    // longer a tap, even if it comes back before lifting.
                    isTouch = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap needs the lift point strictly within 50 pixels of the down point on both
                // axes and isTouch still true; a drag of 60 pixels that returns fails on isTouch.
                if (preX > event.getX() - 50 && preX < event.getX() + 50 && preY > event.getY() - 50 && preY < event.getY() + 50) {
                    if (isTouch) {
                        if (layoutSaveSubmenu.getVisibility() == View.VISIBLE) {
                            submenuSaveShow(false);
                        }

                        if (layoutEditSubmenu.getVisibility() == View.VISIBLE) {
                            submenuEditShow(false);
                        }

                        btnTabEdit.setSelected(false);
                        btnTabSave.setSelected(false);
                        btnTabShare.setSelected(false);
                        // thumbLayoutShow takes the current state and inverts it, so passing
                        // isThumbLayoutShow toggles the strip.
                        thumbLayoutShow(isThumbLayoutShow);
                    }
                }
            }

            // Any touch event, including a swipe, hides the saved indicator early.
            if (imgSaved.getVisibility() == View.VISIBLE) {
                imgSaved.setVisibility(View.INVISIBLE);
            }

            // Returning false leaves the event to the ViewPager, so swiping still pages.
            return false;
        }
    };

    /**
     * Hides the saved indicator; savePhotoSingle and savePhotoAll post to it with a one-second
     * delay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            imgSaved.setVisibility(View.INVISIBLE);
            super.handleMessage(msg);
        }
    };

    /**
     * Forwards every message to the base Handler with no handling of its own.
     */
    static class MessageHandler extends Handler {
        public MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Rounds the scroll position to the nearest page; position 2 with offset 0.6 gives
            // (int) 3.1 = 3, so the highlight moves once a swipe passes halfway.
            curIndex = (int) (position + positionOffset + 0.5);
            // The highlight is redrawn only when the rounded page changes, not on every scroll
            // frame.
            if (preIndex != curIndex) {
                setSelectedPhoto();
            }
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageSelected(int position) {
        }
    };

    /**
     * is_show is the strip's current state, which is inverted into the target; a call while a
     * thumb fade runs is ignored.
     */
    private void thumbLayoutShow(boolean is_show) {
        Log.i(getClass().getSimpleName(), "thumbLayoutShow(" + ((is_show) ? "true" : "false") + ")");

        if (isThumbAni == false) {
            isThumbLayoutShow = !is_show;

            if ((isThumbLayoutShow == true) && (layoutThumb.getVisibility() == View.INVISIBLE)) {
                isThumbAni = true;
                // Must be VISIBLE before fading in or the animation would not be seen; fade-out
                // keeps it visible until the listener hides it.
                layoutThumb.setVisibility(View.VISIBLE);
                layoutThumb.setAnimation(fade_in);
                layoutThumb.startAnimation(fade_in);
            } else if ((isThumbLayoutShow == false) && (layoutThumb.getVisibility() == View.VISIBLE)) {
                isThumbAni = true;
                layoutThumb.setAnimation(fade_out);
                layoutThumb.startAnimation(fade_out);
            }
        }
    }

    /**
     * Fades the save submenu in or out and records the request; it does nothing while any submenu
     * fade runs, and it does not animate when the layout is already in the requested state.
     */
    private void submenuSaveShow(boolean is_show) {
        if (isSubmenuAni == false) {
            if ((is_show == true) && (layoutSaveSubmenu.getVisibility() == View.INVISIBLE)) {
                isSubmenuAni = true;
                layoutSaveSubmenu.setVisibility(View.VISIBLE);
                layoutSaveSubmenu.setAnimation(menu_fadein);
                layoutSaveSubmenu.startAnimation(menu_fadein);
                btnTabSave.setSelected(true);
            } else if ((is_show == false) && (layoutSaveSubmenu.getVisibility() == View.VISIBLE)) {
                isSubmenuAni = true;
                layoutSaveSubmenu.setAnimation(menu_fadeout);
                layoutSaveSubmenu.startAnimation(menu_fadeout);
            }

            // Recorded even when no animation started, so the next onAnimationEnd still hides the
            // layout if the request was false.
            isSaveSubmenuShow = is_show;
        }
    }

    private void submenuEditShow(boolean is_show) {
        if (isSubmenuAni == false) {
            if ((is_show == true) && (layoutEditSubmenu.getVisibility() == View.INVISIBLE)) {
                isSubmenuAni = true;
                layoutEditSubmenu.setVisibility(View.VISIBLE);
                layoutEditSubmenu.setAnimation(menu_fadein);
                layoutEditSubmenu.startAnimation(menu_fadein);
                btnTabEdit.setSelected(true);
            } else if ((is_show == false) && (layoutEditSubmenu.getVisibility() == View.VISIBLE)) {
                isSubmenuAni = true;
                layoutEditSubmenu.setAnimation(menu_fadeout);
                layoutEditSubmenu.startAnimation(menu_fadeout);
            }

            isEditSubmenuShow = is_show;
        }
    }

    /**
     * Dispatches every tab and submenu button by view id; submenu actions run first, then close
     * their submenu.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.imgbtnEditLayout: {// 그리드
                    goLayoutMergeActivity();
                    submenuEditShow(false);
                    break;
                }
                case R.id.imgbtnMakeGif: {// Gif
                    goMakeGifActivity();
                    submenuEditShow(false);
                    break;
                }
                case R.id.imgbtnSaveAll: {// 모두 저장하기
                    savePhotoAll();
                    submenuSaveShow(false);
                    break;
                }
                case R.id.imgbtnSaveSingle: {// 현재 파일만 저장하기
                    savePhotoSingle();
                    submenuSaveShow(false);
                    break;
                }
                case R.id.imgbtnDelete: {// 현재 사진 삭제하기
                    deletePhoto();
                    break;
                }
                case R.id.imgBtnTabEdit: {// Edit
                    // The other submenu is hidden at once without a fade, so only one submenu is
                    // ever on screen.
                    layoutSaveSubmenu.setVisibility(View.INVISIBLE);
                    btnTabSave.setSelected(false);
                    btnTabShare.setSelected(false);
                    // Passing true exactly when the layout is invisible makes the tab a toggle.
                    submenuEditShow(layoutEditSubmenu.getVisibility() == View.INVISIBLE);
                    break;
                }
                case R.id.imgBtnTabSave: {// 저장하기
                    layoutEditSubmenu.setVisibility(View.INVISIBLE);
                    btnTabEdit.setSelected(false);
                    btnTabShare.setSelected(false);
                    submenuSaveShow(layoutSaveSubmenu.getVisibility() == View.INVISIBLE);
                    break;
                }
                case R.id.imgBtnTabShare: {// 공유하기
                    sharePhoto();
                    layoutSaveSubmenu.setVisibility(View.INVISIBLE);
                    layoutEditSubmenu.setVisibility(View.INVISIBLE);
                    btnTabEdit.setSelected(false);
                    btnTabSave.setSelected(false);
                    break;
                }
                case R.id.imgBtnTabRetake: {// 다시찍기
                    // Retake closes both submenus, deletes the temp files and returns to the
                    // previous screen.
                    submenuSaveShow(false);
                    submenuEditShow(false);
                    deleteCache();
                    finish();
                    break;
                }
            }
        }
    };

    /**
     * Logs a share event to analytics, then offers the current temp file as a JPEG stream through
     * the system chooser.
     */
    private void sharePhoto() {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent(
                "Click",
                "Edit",
                "C_Share", null).build());

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(
                Intent.EXTRA_STREAM,
                Uri.fromFile(new File(Utils.getInstance().getTempImagePath(curIndex))));
        shareIntent.setType("image/jpeg");
        // The chooser title is the current time string from Utils.
        startActivity(Intent.createChooser(shareIntent, Utils.getInstance().getCurrentTimeString()));
    }

    /**
     * Copies the current photo out of the temp folder under a time-stamped name, registers it with
     * the media scanner and flashes the saved indicator for one second; a failed copy shows a
     * toast instead.
     */
    private void savePhotoSingle() {
        File in = new File(Utils.getInstance().getTempImagePath(curIndex));

        String path = Utils.getInstance().getSavePath("img_" + Utils.getInstance().getCurrentTimeString() + ".jpg");

        // 파일을 복사한다
        if (Utils.getInstance().copyFile(in, path)) {
            // 미디어 스캔
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
            // Stores the copied file's path as the last saved picture.
            Utils.getInstance().putStringSettingPref(getApplicationContext(), MZConstants.PREF_LAST_PIC_PATH, path);
            imgSaved.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies every photo out of the temp folder; a failed copy does not stop the rest, and the
     * indicator shows only if all copies succeed.
     */
    private void savePhotoAll() {
        boolean result = true;

        for (int i = 0; i < imageCnt; i++) {
            File in = new File(Utils.getInstance().getTempImagePath(i));

            // The 1-based suffix keeps names apart when the time string repeats within the loop;
            // three photos give img_<time>_1.jpg to img_<time>_3.jpg.
            String path = Utils.getInstance().getSavePath("img_" + Utils.getInstance().getCurrentTimeString() + "_" + (i + 1) + ".jpg");
            // 파일을 복사한다
            if (Utils.getInstance().copyFile(in, path)) {
                // 미디어 스캔
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                // Overwritten on each success, so after the loop it holds the last photo that
                // copied.
                Utils.getInstance().putStringSettingPref(getApplicationContext(), MZConstants.PREF_LAST_PIC_PATH, path);
            } else {
                result = false;
            }
        }

        if (result) {
            imgSaved.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs a grid event to analytics and opens LayoutEditActivity with the count and the photo
     * byte arrays received at launch.
     */
    private void goLayoutMergeActivity() {

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent(
                "Click",
                "Edit",
                "C_Grid", null).build());

        Intent intent = new Intent(this, LayoutEditActivity.class);
        intent.putExtra(MZConstants.I_COUNT, imageCnt);

        for (int i = 0; i < imageCnt; i++) {
            if (i >= imgThumbView.length) {
                continue;
            }

            String extra = "photo" + i;

            // Only extras named photo0, photo1 and so on that came with the launching intent are
            // copied; missing ones are skipped.
            if (this.intent.hasExtra(extra)) {
                intent.putExtra(extra, this.intent.getByteArrayExtra(extra));
            }
        }

        // Request code 0 for both edit screens; onActivityResult acts only on the result code, not
        // the request code.
        startActivityForResult(intent, 0);
    }

    /**
     * Same forwarding as goLayoutMergeActivity, but to GifViewActivity with a GIF analytics event.
     */
    private void goMakeGifActivity() {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent(
                "Click",
                "Edit",
                "C_Gif", null).build());

        Intent intent = new Intent(this, GifViewActivity.class);
        intent.putExtra(MZConstants.I_COUNT, imageCnt);

        for (int i = 0; i < imageCnt; i++) {
            if (i >= imgThumbView.length) {
                continue;
            }

            String extra = "photo" + i;

            if (this.intent.hasExtra(extra)) {
                intent.putExtra(extra, this.intent.getByteArrayExtra(extra));
            }
        }

        startActivityForResult(intent, 0);
    }

    /**
     * Moves the selection background from preIndex to curIndex; both must lie inside the array, or
     * nothing changes and preIndex keeps its old value.
     */
    private void setSelectedPhoto() {
        if (imgThumbView.length > preIndex && imgThumbView.length > curIndex) {
            imgThumbView[preIndex].setBackgroundDrawable(null);
            imgThumbView[curIndex].setBackgroundResource(R.drawable.thumb_select);
            preIndex = curIndex;
        }
    }

    /**
     * Builds one full-size page per photo index on demand from the temp files.
     */
    private class PagerAdapterClass extends PagerAdapter {
        private LayoutInflater mInflater;

        public PagerAdapterClass(Context c) {
            super();
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return imageCnt;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so pages show the renamed files after a delete.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            View v = mInflater.inflate(R.layout.view_imagepage, null);
            ((ViewPager) pager).addView(v, 0);

            // 이미지를 표시한다
            ImageView img = (ImageView) findViewById(R.id.page_imageView);

            String path = Utils.getInstance().getTempImagePath(position);
            // A coarser option than the thumbnails and never below 1; a reported 3,500,000 gives
            // 3.
            int option = (int) (Utils.getInstance().getBitmapSize(path) / 1000000.0);
            if (option < 1) {
                option = 1;
            }

            Bitmap bitmap = Utils.getInstance().getBitmapDecodeFromPathWithOption(path, option);
            img.setImageBitmap(bitmap);

            return v;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            return pager == obj;
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }
    }

    /**
     * Deletes each direct child of the temp folder; a failed delete is only logged, and a missing
     * folder is left as it is.
     */
    private void deleteCache() {
        Log.i(getClass().getSimpleName(), "deleteCache()");

        String path = Utils.getInstance().getTempPath();
        File d = new File(path);

        if (d.exists()) {
            String[] dirList = d.list();

            for (int i = 0; i < dirList.length; i++) {
                File childFile = new File(d, dirList[i]);
                if (childFile.delete()) {
                    Log.i("Delete Success", "File : " + childFile);
                } else {
                    Log.i("Delete Failed", "File : " + childFile);
                }
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the current temp file and renames later files down one
     * slot so indices stay contiguous.
     */
    private void deletePhoto() {
        Log.i(getClass().getSimpleName(), "deletePhoto()");

        new AlertDialog.Builder(this).setMessage(R.string.ask_photo_delete).setPositiveButton(R.string.title_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String filename = Utils.getInstance().getTempFilename(curIndex);
                        String path = Utils.getInstance().getTempPath();
                        File d = new File(path);

                        // 폴더가 없다면 생성
                        if (!d.exists()) {
                            d.mkdirs();
                        }

                        File file_to_delete = new File(d, filename);

                        if (file_to_delete.delete()) {
                            Log.i("Delete Success", "File : " + file_to_delete);
                            // Shifts the files after the deleted one down by one; with 4 photos
                            // and index 1 deleted, file 2 becomes 1 and 3 becomes 2.
                            for (int i = curIndex + 1; i < imageCnt; i++) {
                                int index = i - 1;
                                String filename1 = Utils.getInstance().getTempFilename(i);
                                File source = new File(d, filename1);
                                String filename2 = Utils.getInstance().getTempFilename(index);
                                File dest = new File(d, filename2);
                                Log.i("Rename", source + "->" + dest);
                                source.renameTo(dest);
                            }

                            imageCnt--;

                            // Deleting the last photo moves the selection to the new last index;
                            // deleting index 3 of 4 sets curIndex to 2.
                            if (curIndex >= imageCnt && imageCnt > 0) {
                                curIndex = imageCnt - 1;
                                setSelectedPhoto();
                            }

                            // With no photos left there is nothing to show, so the screen closes.
                            if (imageCnt <= 0) {
                                finish();
                                return;
                            }

                            setThumbImage();
                            // The pager rebuilds every page because of POSITION_NONE and reads the
                            // lowered imageCnt.
                            mPager.getAdapter().notifyDataSetChanged();
                        } else {
                            Log.i("Delete Failed", "File : " + file_to_delete);
                        }
                    }
                }).setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1, equal to Activity.RESULT_FIRST_USER, from either edit screen clears
        // the temp folder and closes this screen too.
        if (resultCode == 1) {
            deleteCache();
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaving with back deletes the temp photos first, as retake does.
     */
    @Override
    public void onBackPressed() {
        deleteCache();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {

        // The other ad view is started on each resume and stopped in onPause, only in the branch
        // where onCreate showed its container.
        if (Utils.getInstance().checkIsKorea()) {
            com.mapps.android.view.AdView adView = (com.mapps.android.view.AdView) this.findViewById(R.id.ad);
            adView.setAD_Infomation(MZConstants.PUBLISHER_CODE, MZConstants.MEDIA_CODE, MZConstants.SECTION_CODE);
            adView.StartService();
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissing here keeps the progress dialog's window from outliving the activity's visible
        // phase.
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }
    }

    @Override
    protected void onPause() {

        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }

        // Pairs with the start in onResume; the same checkIsKorea test picks the same branch.
        if (Utils.getInstance().checkIsKorea()) {
            com.mapps.android.view.AdView adView = (com.mapps.android.view.AdView) this.findViewById(R.id.ad);
            adView.StopService();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }

        // admobView is set only in onCreate's non-Korea branch, so it is destroyed only there,
        // with a null check.
        if (Utils.getInstance().checkIsKorea() == false) {
            if (admobView != null) {
                admobView.destroy();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single menu entry with id 0, which onOptionsItemSelected maps to the help screen.
        menu.addSubMenu(0, 0, 0, getResources().getString(R.string.menu_help));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                // Any exception thrown while opening help is printed and the menu event is still
                // reported as handled.
                try {
                    ActivityUtils.getInstance().startHelpActivity(this, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return true;
    }

}
