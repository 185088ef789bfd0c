package com.brilavik.common;

/**
 * Shared keys and settings. Most static fields are not final, so any code can reassign them at run
 * time. The ST_ tracking names are instance fields, so they are reached through getInstance().
 */
public class MZConstants {
	// Tracker ID
	public static final String TRACKING_ID = "UA-XXXXXXXX-X";
	
	// parameter key
	public static String PUBLISHER_CODE = "YOUR_PUBLISHER_CODE";
	public static String MEDIA_CODE = "YOUR_MEDIA_CODE";
	public static String SECTION_CODE = "YOUR_SECTION_CODE";
	
	// GCM project id
	public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

	// 앱 URL
	public static String MEZZOMEDIA_ALL_APPS_URL = "http://apps.example/";
	
	// REGEID PREF
	public static String PREF_GCM_REGID = "gcm_regid";
	
	// DEVICEID PREF
	public static String PREF_DEVICE_ID = "device_id";
	
	// ISFIRST PREF
	public static String PREF_IS_FIRST = "isFirst";
	
	// 개인정보 수집 및 이용 동의 PREF
	public static String PREF_MOBILE_PRIVATE_AGREE = "Mobile_Private_Agree";
	
	// START CAMERA PREF
	public static String PREF_START_CAMERA = "StartCamera";
	
	// APPLICATION SAVE GIF PATH PREF
	public static String PREF_GIF_PATH = "gifpath";
	
	// TAKE GIF COUNT PREF
	public static String PREF_TAKE_AFTER_COUNT = "TakeAfterCount";
	public static String PREF_TAKE_BEFORE_COUNT = "TakeBeforeCount";
	
	// SHUTTER SOUND PREF
	public static String PREF_SHUTTER_SOUND = "ShutterSound";

	// NOTI STATUS PREF
	public static String PREF_NOTI_STATUS = "noti_status";
	
	// CAMERA TAP MODE PREF
	public static String PREF_TAP_MODE = "TapMode";
	
	// LAST PIC PATH PREF
	public static String PREF_LAST_PIC_PATH = "LastPicPath";
	
	// CAMERA INTERVAL PREF
	public static String PREF_CAMERA_INTERVAL = "CameraInterval";
	
	// GIF 저장 경로
	public static String PREF_SAVE_PATH = "savePath";
	
	// STORE 설정
	public final static int STORE_GOOGLE = 1;
	public final static int STORE_TSTORE = 2;
	public final static int STORE_OLLEH = 3;
	public final static int STORE_NAVER = 4;
	public final static int STORE_UPLUS = 5;
	/**
	 * store is a compile-time constant, so branches on it are fixed when compiled and changing it
	 * needs a rebuild.
	 */
	public static final int store = STORE_GOOGLE;
	
	// 구글마켓 URL 설정
	public static String GOOGLE_MARKET_URL = "market://details?id=com.brilavik.capture";
	
	// intent params
	public static String I_PNS_ID = "pns_id";
	/**
	 * Intent extra keys. Sender and receiver must use the same constant or the value reads as
	 * missing.
	 */
	public static String I_URL = "url";
	public static String I_COUNT = "count";
	
	// 자신 메일 주소
	public static String EMAIL_ADDRESS = "help@support.example";
	
	// Tracks
	public final String ST_CATEGORY_PAGE = "Page";
	/**
	 * Unlike the fields above, these are not static and need an instance.
	 */
	public final String ST_CATEGORY_CLICK = "Click";
	
	public final String ST_ACTION_MAIN = "Main";
	public final String ST_ACTION_CAMERA = "Camera";
	public final String ST_ACTION_EDIT = "Edit";
	public final String ST_ACTION_GALLERY = "Gallery";
	public final String ST_ACTION_SETTING = "Setting";

	public final String ST_ACTION_COMMON = "Common";
	
	public final String ST_LABEL_MAIN = "Main";
	public final String ST_LABEL_CAMERA = "Camera";
	public final String ST_LABEL_C_SHOOT = "C_Shoot";
	public final String ST_LABEL_C_GRID = "C_Grid";
	public final String ST_LABEL_C_GIF = "C_Gif";
	public final String ST_LABEL_C_SHARE = "C_Share";
	public final String ST_LABEL_GALLERY = "Gallery";
	public final String ST_LABEL_SETTING = "Setting";
	public final String ST_LABEL_C_SOUND = "C_Sound";
	public final String ST_LABEL_C_ALARM = "C_Alarm";
	
	// Instance
	private static MZConstants cInstance = null;
	
	
	/**
	 * MZConstants Instance 객체 생성 
	 * @return
	 */
	public synchronized static MZConstants getInstance() {
		// Synchronized on the class, so two threads calling this at the same moment still get one
		// shared instance.
		if(cInstance == null) {
			cInstance = new MZConstants();
		}
		return cInstance;
	}
	
}
