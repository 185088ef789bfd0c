/*
 * Receives push messages delivered through GCM and keeps the registration id both in preferences
 * and in Utils' token. It turns each message into a status-bar notification. onMessage reads the
 * title, body, target address, image address and message id from the intent extras. It then posts
 * a plain notification, or, on Jelly Bean and later with an image that downloads, hands off to
 * makeNotificationJellyBean for a big-picture one. Tapping either notification opens
 * NotificationActivity with the address and message id, and afterwards the message id is reported
 * as read through NetworkUtils.
 */
package com.brilavik.capture;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;
import com.brilavik.network.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Set;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Extra keys of an incoming message, matched ignoring case: image address, title, body text,
	 * target address and message id.
	 */
	private final String kIMGURL = "i";
	private final String kMSG1 = "m";
	private final String kMSG2 = "m2";
	private final String kURL = "u";
	private final String kPNSID = "id";
	
	/**
	 * The no-argument constructor, which the platform needs to create the service, passes a fixed
	 * sender id to the other constructor.
	 */
	public GCMIntentService() {
        this("YOUR_GCM_SENDER_ID");
    }

    public GCMIntentService(String senderId) {
    	super(senderId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {        
        // Saved in two places: the preference keeps it across restarts and Utils.setToken holds it
        // in memory.
        Utils.getInstance().putStringPref(context, MZConstants.PREF_GCM_REGID, registrationId);
        Utils.setToken(registrationId);
        Log.d("GCM", "onRegistered-token : " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Unregistering clears the stored id to an empty string (it does not remove the
        // preference) and the token the reports send.
        Utils.getInstance().putStringPref(context, MZConstants.PREF_GCM_REGID, "");
        Utils.setToken("");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d("GCMIntentService", "onMessage");
        
        // Each value defaults to an empty string, so a missing key leaves it empty; an empty img
        // later skips the image download, and an empty pnsid is still sent in the read report.
        String img = "";
        String title = "";
        String msg = "";
        String url = "";
        String pnsid = "";
        
        try {
	        Bundle extras = intent.getExtras();
	        Set<String> keys = extras.keySet();
	        Iterator<String> it = keys.iterator();
	        
	        // Keys are compared with equalsIgnoreCase, so "M" also fills title, while "m2" matches
	        // only kMSG2 because the test is equality, not a prefix. A null bundle, a null value,
	        // or a non-string value under a matched key throws here, and the outer catch then
	        // skips the notification.
	        while (it.hasNext()) {
		        String key = it.next();
		        String value = extras.get(key).toString();
		        Log.d("GCMIntentService", "onMessage. " + key + ": " + value);
		        if (kIMGURL.equalsIgnoreCase(key)) {
		        	img = extras.getString(key).toString();
		        }
		        if (kMSG1.equalsIgnoreCase(key)) {
		        	title = extras.getString(key).toString();
		        }
		        if (kMSG2.equalsIgnoreCase(key)) {
		        	msg = extras.getString(key).toString();
		        }
		        if (kURL.equalsIgnoreCase(key)) {
		        	url = extras.getString(key).toString();
		        }
		        if (kPNSID.equalsIgnoreCase(key)) {
		        	pnsid = extras.getString(key).toString();
		        }
	        }
	  	  
	        // notifies user
	        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // The plain notification is built first because it is the fallback whenever the image
	        // path is not taken or fails.
	        Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;

	        // NEW_TASK is needed because the activity is started from a service context rather
	        // than from an activity.
	        Intent gcmIntent = new Intent(getApplicationContext(), NotificationActivity.class);
	        gcmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        gcmIntent.putExtra(MZConstants.I_URL, url);
	        gcmIntent.putExtra(MZConstants.I_PNS_ID, pnsid);

	        // The time-based request code makes each PendingIntent distinct, so a later message
	        // does not reuse an earlier pending intent that carries the old address and id.
	        gcmIntent.setAction("action");
	        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), gcmIntent, 0);
	        notification.setLatestEventInfo(context, title, msg, pendingIntent);
	        
	        // Big pictures need Jelly Bean, so older devices and messages without an image take
	        // the plain path. The download runs on the service's worker thread, and any failure
	        // leaves bm null, which falls back to the plain notification.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && img.length() > 0) {
	        	Bitmap bm = null;
	        	try {
	        		URL imageUrl = new URL(img);
	        		URLConnection conn = imageUrl.openConnection();
	        		conn.connect();
	        		InputStream is = conn.getInputStream();
	        		BufferedInputStream bis = new BufferedInputStream(is);
	        		bm = BitmapFactory.decodeStream(bis);
	        		bis.close();
	        		is.close();
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	
	        	if (bm != null) {
	        		makeNotificationJellyBean(context, gcmIntent, bm, title, msg);
	        	} else {
	        		// Notification ids come from the clock, so successive messages usually stack
	        		// instead of replacing one another.
	        		notificationManager.notify((int)System.currentTimeMillis(), notification);
	        	}
	        } else {
	        	notificationManager.notify((int)System.currentTimeMillis(), notification);
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        //request to server for message read.
        try {
        	// The read report has its own try block, so it runs even if building the notification
        	// failed; it sends whatever pnsid was parsed, possibly empty.
        	NetworkUtils networkUtils = new NetworkUtils();
        	networkUtils.requestPnsRead(pnsid);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
    }
    
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void makeNotificationJellyBean(Context context, Intent gcmIntent, Bitmap bm, String title, String msg) {
    	try {
    		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		gcmIntent.setAction("action");
    		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), gcmIntent, 0);
    		Notification notification = new Notification.BigPictureStyle(
    																new Notification.Builder(context)
    																.setContentTitle(title)
    																.setContentText(msg)
    																.setSmallIcon(R.drawable.icon)
    																.setTicker(title)
    																)
    																.bigPicture(bm)
    																.setBigContentTitle(title)
    																.setSummaryText(msg)
    																.build();
    		
    		notification.defaults |= Notification.DEFAULT_VIBRATE;
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
    		notification.contentIntent = pendingIntent;
    		notification.priority = Notification.PRIORITY_HIGH;
    		
    		notificationManager.notify((int)System.currentTimeMillis(), notification);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
}
