/*
 * Runs the app's main screen, which opens the camera, the GIF gallery or the settings from three
 * buttons and sends analytics hits for the screen. If the stored agreement flag is unset and
 * Utils.checkIsKorea() is true, it shows an in-layout panel with two terms pages that must both be
 * ticked. Otherwise it may jump straight to the camera when the start-camera preference is set.
 * Every creation also reports the app start to the server through initStartinfo, which on a first
 * run first waits briefly for a token. Destruction cancels pending retries and reports the app
 * end.
 */
package com.brilavik.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.brilavik.common.ActivityUtils;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;
import com.brilavik.network.NetworkUtils;

public class MainActivity extends Activity
{
    Button btn_take_picture;
    Button btn_gif_gallery;
    Button btn_setting;
    private LinearLayout layoutPrivate = null;
    private ImageView btnCheck1 = null;
    private ImageView btnCheck2 = null;
    /**
     * Counts delayed retries of initStartinfo. initStartinfo stops scheduling once this reaches 5,
     * so a first run waits at most about 2.5 seconds for a token.
     */
    private int firstInitCnt = 0;

    /**
     * Built during field setup on the UI thread, so handleMessage runs there too. Each message,
     * whatever its what value, counts one retry and reruns initStartinfo.
     */
    Handler firstInitHandler = new Handler() {
        public void handleMessage(Message msg) {
            firstInitCnt ++;
            initStartinfo();
        }
    };

    View.OnClickListener mPrivateClickListener = new Button.OnClickListener() {
            public void onClick(View v)
            {
                // The two check images use their selected state as a checkbox. The agreement is
                // stored, and the panel hidden, only when both are ticked. With one or none
                // ticked, a short toast asks for agreement to all terms and the panel stays.
                if(btnCheck1.isSelected() && btnCheck2.isSelected())
                {
                    Utils.getInstance().putBooleanSettingPref(getApplicationContext(), MZConstants.PREF_MOBILE_PRIVATE_AGREE, true);
                    layoutPrivate.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getApplicationContext(), "약관에 모두 동의해주세요", Toast.LENGTH_SHORT).show();
                }
            }
    };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btn_take_picture = (Button) findViewById(R.id.btnMainTakePic);
        btn_gif_gallery = (Button) findViewById(R.id.btnMainGif);
        btn_setting = (Button) findViewById(R.id.btnMainSetting);

        
        btn_take_picture.setOnClickListener(mClickListener);
        btn_gif_gallery.setOnClickListener(mClickListener);
        btn_setting.setOnClickListener(mClickListener);

        DisplayMetrics dpm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dpm);


        Utils.getInstance().init(getApplicationContext());

        // While the panel is shown, the automatic camera start is skipped for this launch, even if
        // PREF_START_CAMERA is set.
        if(!Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_MOBILE_PRIVATE_AGREE, false) && Utils.checkIsKorea()) {
            showPrivateAgree();
        } else {
            if(Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_START_CAMERA, false)) {
                try {
                    ActivityUtils.getInstance().startCameraActivity(this, this, false);
                    EasyTracker easyTracker = EasyTracker.getInstance(this);
                    easyTracker.send(MapBuilder
                            .createEvent("Page", "Camera", "Camera", null)     // Event category (required)
                            .build()
                    );
                } catch(Exception e) {
                    // A failed camera launch or event send is only printed, and the main screen
                    // carries on.
                    e.printStackTrace();
                }
            }
        }

        // Runs whether or not the agreement panel is shown.
        initStartinfo();

        Tracker myTracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker("UA-00000000-0");
        // The screen name is set before the app-view hit so that the hit is labelled Main.
        myTracker.set("&cd", "Main");
        // screen Name to send to Google Analytics.
        GoogleAnalytics.getInstance(getApplicationContext()).getTracker("UA-00000000-0").send(MapBuilder.createAppView().build());

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
                .createEvent("Page", "Main", "Main", null)     // Event category (required)
                .build()
        );



        }

    private void initStartinfo() {
        // Defaults to true, so a missing preference counts as a first run.
        boolean isFirst = Utils.getInstance().getBooleanSettingPref(getApplicationContext(), MZConstants.PREF_IS_FIRST, true);
        NetworkUtils mNetUtils = new NetworkUtils();

        if(isFirst) {
            // While the token is empty, this retries every 500 ms. For example, if the token
            // appears at the third retry, the count is 3 and the first-start request goes out
            // then. After the fifth retry the request is sent even with an empty token.
            if(Utils.getToken().length() == 0 && firstInitCnt < 5) {
                firstInitHandler.sendEmptyMessageDelayed(0, 500);
            } else {
                try {
                    mNetUtils.requestAppFirstStart();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // Cleared even if the request threw, so later launches take the requestAppStart
                // branch and never resend the first-start report.
                Utils.getInstance().putBooleanSettingPref(getApplicationContext(), MZConstants.PREF_IS_FIRST, false);
            }
        } else {
            try {
                mNetUtils.requestAppStart();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showPrivateAgree() {
        layoutPrivate = (LinearLayout)findViewById(R.id.layoutPrivate);
        layoutPrivate.setVisibility(View.VISIBLE);
        // Setting a null listener still makes the panel clickable, so touches on it are consumed
        // and don't reach the main buttons beneath.
        layoutPrivate.setOnClickListener(null);

        btnCheck1 = (ImageView)findViewById(R.id.btnCheck1);
        btnCheck1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the selected state, and mPrivateClickListener reads that state.
                v.setSelected(!v.isSelected());
            }
        });

        btnCheck2 = (ImageView)findViewById(R.id.btnCheck2);
        btnCheck2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });

        Button btnOK = (Button)findViewById(R.id.btnOk);
        btnOK.setOnClickListener(mPrivateClickListener);

        WebView mWebView1 = (WebView)findViewById(R.id.mobile_private_webview1);
        mWebView1.getSettings().setJavaScriptEnabled(true);
        mWebView1.loadUrl("file:///android_asset/m_mprivate1.html");
        // A transparent background lets the panel's own background show behind the local terms
        // page.
        mWebView1.setBackgroundColor(0x00000000);
        mWebView1.setBackgroundDrawable(null);
        WebView mWebView2 = (WebView)findViewById(R.id.mobile_private_webview2);
        mWebView2.getSettings().setJavaScriptEnabled(true);
        mWebView2.loadUrl("file:///android_asset/m_mprivate2.html");
        mWebView2.setBackgroundColor(0x00000000);
    }
    
    View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Compares against the ids of the three buttons wired in onCreate; any other view
            // falls through and does nothing.
            switch(v.getId())
            {
                case R.id.btnMainTakePic:
                    try {
                        ActivityUtils.getInstance().startCameraActivity(MainActivity.this, MainActivity.this, true);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnMainGif:
                    // With no GIF files, a dialog explains this instead of opening an empty
                    // gallery.
                    if(Utils.getInstance().getGifFileCount() > 0) {
                        try {
                            ActivityUtils.getInstance().startGifGalleryActivity(MainActivity.this, MainActivity.this, true, "main");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        gifAlertShow();
                    }
                    break;
                case R.id.btnMainSetting:
                    try {
                        ActivityUtils.getInstance().startSettingActivity(MainActivity.this, MainActivity.this, true);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void gifAlertShow() {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.no_gif_images_main)
                .setPositiveButton(R.string.title_ok, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Pending first-start retries die with the screen, so none runs after the end report.
        firstInitHandler.removeMessages(0);
        try {
            NetworkUtils mNetUtils = new NetworkUtils();
            mNetUtils.requestAppEnd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The entry gets item id 0, which is the id onOptionsItemSelected checks for.
        menu.addSubMenu(0,0,0,getResources().getString(R.string.menu_help));

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 0) {
            try {
                ActivityUtils.getInstance().startHelpActivity(this, this);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Returns true for every item, marking any selection as handled here.
        return true;
    }

}
