/*
 * Gathers device, app and push-registration details into static fields, and offers helpers for
 * camera frames, bitmaps, file copies, storage paths and two SharedPreferences files. init runs
 * three steps in order: device data, app data, then GCM data. Each step is guarded, so a failure
 * in one still lets the next run. The device ID and the GCM registration id are cached in
 * preferences, so later launches reuse them instead of resolving them again. GIFs are kept in a
 * CaptureEveryMoment folder on external storage, and getGifFileList returns them newest first.
 */
package com.brilavik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class Utils {
	private static Utils uInstance = null;
	
	/**
	 * These static values stay "" until init fills them, so reading them earlier returns empty
	 * strings.
	 */
	private static String operator = "";
	private static String deviceid = "";
	private static String model = "";
	private static String os_version = "";
	private static String firmware_version = "";
	private static String country = "";
	private static String manufacturer = "";
	private static String packageName = "";
	private static String packageVersion = "";
	private static String token = "";
	
	/**
	 * Two separate preference files: the plain put/get methods use PREFERENCES, and the
	 * *SettingPref methods use PREFERENCES_SETTING. The same key in the two files holds
	 * independent values.
	 */
	private String PREFERENCES = "com.brilavik.capture.preferences";
	private String PREFERENCES_SETTING = "settings";
	
	/**
	 * Utils Instance 객체 생성 
	 * @return
	 */
	public synchronized static Utils getInstance() {
		// Synchronized lazy creation, so concurrent first callers share one instance.
		if(uInstance == null) {
			uInstance = new Utils();
		}
		return uInstance;
	}
	
	public static String getOperator() {
		return operator;
	}

	public static void setOperator(String operator) {
		Utils.operator = operator;
	}

	public static String getDeviceid() {
		return deviceid;
	}

	public static void setDeviceid(String deviceid) {
		Utils.deviceid = deviceid;
	}

	public static String getModel() {
		return model;
	}

	public static void setModel(String model) {
		Utils.model = model;
	}

	public static String getOs_version() {
		return os_version;
	}

	public static void setOs_version(String os_version) {
		Utils.os_version = os_version;
	}

	public static String getFirmware_version() {
		return firmware_version;
	}

	public static void setFirmware_version(String firmware_version) {
		Utils.firmware_version = firmware_version;
	}

	public static String getCountry() {
		return country;
	}

	public static void setCountry(String country) {
		Utils.country = country;
	}

	public static String getManufacturer() {
		return manufacturer;
	}

	public static void setManufacturer(String manufacturer) {
		Utils.manufacturer = manufacturer;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static void setPackageName(String packageName) {
		Utils.packageName = packageName;
	}

	public static String getPackageVersion() {
		return packageVersion;
	}

	public static void setPackageVersion(String packageVersion) {
		Utils.packageVersion = packageVersion;
	}

	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		Utils.token = token;
	}

	/**
	 * 국가확인
	 */
	public static boolean checkIsKorea() {
		// Reads the upper-cased network country ISO set by initDeviceData. Before init, or if that
		// read failed, country is "" and the result is false.
		return "KR".equalsIgnoreCase(country);
	}
	
	
	/**
	 * 기기, 앱, GCM 정보 초기화
	 * @param context
	 */
	public void init(Context context) {
		// init device data
		try {
			// Each step has its own try, so an exception in device setup doesn't skip app or GCM
			// setup.
			initDeviceData(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// init app data
		try {
			initAppData(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// init gcm data
		try {
			initGcmData(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initDeviceData(Context context) throws Exception {
	    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    
	    // check pref device id
	    String devId = getStringPref(context, MZConstants.PREF_DEVICE_ID, "");
	    // The ID is resolved in this order: stored preference, then the telephony device ID, then
	    // ANDROID_ID, then a random UUID. Only a newly resolved value is saved, so the first ID
	    // found is reused on later runs. On any exception the ID becomes "" and nothing is saved,
	    // so the next launch tries again.
	    try {
		    if(devId.length() == 0) {
		        devId = telephonyManager.getDeviceId();
		        if((devId == null) || (devId.length() == 0)) {
		            devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		            if((devId == null) || (devId.length() == 0)) {
		                UUID uuid = UUID.randomUUID();
		                devId = uuid.toString();
		            }
		        }
		        putStringPref(context, MZConstants.PREF_DEVICE_ID, devId);
		    }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	devId = "";
	    }
	    setDeviceid(devId);
	    
	    String oper;
	    try {
		    // Falls back to the SIM operator name only when the network name is null. An empty
		    // network name is kept as it is.
		    oper = telephonyManager.getNetworkOperatorName();
		    if(oper == null) {
		        oper = telephonyManager.getSimOperatorName();
		        if(oper == null) {
		            oper = "";
		        }
		    }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	oper = "";
	    }
	    setOperator(oper);

	    // Stays "" when the package manager can't find this package.
	    String version = "";
	    try {
	        version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    try {
	    	setPackageVersion(version);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    try {
	    	// Upper-cased so that checkIsKorea matches "kr" as "KR". If this throws, country keeps
	    	// its earlier value.
	    	country = telephonyManager.getNetworkCountryIso().toUpperCase();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    try {
	    	// Uses the Java "os.version" system property, which is separate from the Android
	    	// release read next.
	    	firmware_version = System.getProperty("os.version");	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    try {
	    	os_version = Build.VERSION.RELEASE; // os_version
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    try {
	    	model = Build.MODEL; // model
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    try {
	    	manufacturer = Build.MANUFACTURER;	// manufacturer
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    try {
		    packageName = context.getPackageName();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	private void initAppData(Context context) throws Exception {
	
	}
	
	private void initGcmData(Context context) throws Exception {
		// check pref regid
		String gcm_regid = getStringPref(context, MZConstants.PREF_GCM_REGID);
		// Registration runs only when no id is stored. checkDevice and checkManifest throw when
		// GCM can't be used, and init catches that. If the id read back after register is still
		// "", the empty value is stored, and the next init repeats registration.
		if(gcm_regid.length() == 0) {
			// check device
			GCMRegistrar.checkDevice(context);
			
			// check manifest
			GCMRegistrar.checkManifest(context);
			
			// get registered token
			gcm_regid = GCMRegistrar.getRegistrationId(context);
			
			if ("".equals(gcm_regid)) {
				GCMRegistrar.register(context, MZConstants.GCM_PROJECT_ID);
				gcm_regid = GCMRegistrar.getRegistrationId(context);
			}
			
			// store pref
			putStringPref(context, MZConstants.PREF_GCM_REGID, gcm_regid);
		}
		setToken(gcm_regid);
	}
	
	
	/**
	 * The MD5 digest is read as an unsigned BigInteger and printed in hex, so leading zero digits
	 * are dropped. A digest starting 0x0a gives a string starting "a", shorter than 32 characters.
	 * The result is null if MD5 is unavailable. getBytes uses the platform default charset.
	 */
	public String getMD5Hash(String data) {
		String result = null;
		
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(data.getBytes());
			result = new BigInteger(1, m.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public String getCurrentTimeString() {
		// Local time as an 8-digit date, an underscore, then a 24-hour HHmmss time, which makes a
		// sortable file-name stamp.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date());
	}
	
	/**
	 * 메모리 출력
	 */
	public void checkMemory() {
		// 0x100000 is 1,048,576 bytes, so each figure is in whole megabytes with the remainder
		// dropped. The allocated figure is total minus free.
		Log.d("TAG", "TOTAL MEMORY : " + Runtime.getRuntime().totalMemory() / 0x100000L + "MB");    
		Log.d("TAG", "MAX MEMORY : " + Runtime.getRuntime().maxMemory() / 0x100000L + "MB");    
		Log.d("TAG", "FREE MEMORY : " + Runtime.getRuntime().freeMemory() / 0x100000L + "MB");    
		Log.d("TAG", "ALLOCATION MEMORY : " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 0x100000L) + "MB");
	}
	
	public Bitmap decodeNV21(byte[] data, int dataFormat, int width, int height, Camera camera) {
		
		Bitmap bm = null;
		// NV21 and NV16 frames are wrapped as a YuvImage, using the camera's current preview
		// format rather than dataFormat. The whole frame is compressed to JPEG at quality 100 and
		// then decoded. JPEG data is decoded directly, and any other format returns null.
		if(dataFormat == ImageFormat.NV21 || dataFormat == ImageFormat.NV16) {
			YuvImage yuvImage = new YuvImage(data, camera.getParameters().getPreviewFormat(), width, height, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
			
			bm = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
		} else if(dataFormat == ImageFormat.JPEG) {
			bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		
		return bm;
	}
	
	public Bitmap cropCenterBitmap(Bitmap org) {
		Bitmap cropBitmap = null;
		if(org == null) return cropBitmap;
		
		int widthOrg = org.getWidth();
		int heightOrg = org.getHeight();
		
		int startSizeX = 0;
		int startSizeY = 0;
		int size = 0;
		
		// Cuts the largest centered square, with side min(width, height), taken from the middle of
		// the longer axis. For example, 480x640 gives a size of 480 and startSizeY of (640-480)/2
		// = 80. An odd difference rounds down.
		if(heightOrg > widthOrg) {
			startSizeX = 0;
			startSizeY = (heightOrg - widthOrg) / 2;
			size = widthOrg;
		} else {
			startSizeX = (widthOrg - heightOrg) / 2;
			startSizeY = 0;
			size = heightOrg;
		}
		
		cropBitmap = Bitmap.createBitmap(org, startSizeX, startSizeY, size, size);
		return cropBitmap;
	}
	
	public static void recycleBitmap(ImageView iv){
	    // Recycles the bitmap behind the view's drawable and unhooks the drawable's callback.
	    // After this the bitmap can't be drawn, so the view needs a new image before it is shown
	    // again.
	    Drawable d = iv.getDrawable();
	    if (d instanceof BitmapDrawable) {
	        Bitmap b = ((BitmapDrawable)d).getBitmap();
	        b.recycle();
	    }
	    if (d != null) d.setCallback(null);
	}
	
	/**
	 * Returns true only when the whole copy went through; false for a null or missing source
	 * or when reading or writing fails. The target is truncated, then filled in 1024-byte chunks.
	 */
	public boolean copyFile(File originFile, String targetPath) {
		boolean result = false;
		
		if(originFile != null) {
			try {
				if(!originFile.exists()) return false;
				
				// Both streams are closed however the copy ends; only a copy that also closed
				// cleanly counts.
				try (FileInputStream fis = new FileInputStream(originFile);
						FileOutputStream fos = new FileOutputStream(targetPath)) {
					byte[] readByte = new byte[1024];
					boolean isReadTag = true;
					while(isReadTag) { 
						int readcount = fis.read(readByte, 0, 1024);
						// read returns -1 at end of file. Otherwise only readcount bytes are
						// written, because the last chunk is usually partial.
						if(readcount == -1) {  
							isReadTag = false;
							break;
						}
						fos.write(readByte,0,readcount); 
					}    
				}
				result = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public int getBitmapOfWidth( String fileName ) {
		int outWidth = 0;
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // inJustDecodeBounds makes decodeFile read only the image header and fill outWidth and
	        // outHeight, without allocating pixels.
	        options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile( fileName, options );
	        outWidth = options.outWidth;
		} catch(Exception e) {
			e.printStackTrace();
		}

	    return  outWidth;
	}

	public int getBitmapOfHeight( String fileName ) {
		int outHeight = 0;
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile( fileName, options );
			outHeight = options.outHeight;
		} catch(Exception e) {
			e.printStackTrace();
		}
		    
		return  outHeight;
	}
	
	public Bitmap getBitmapDecodeFromPathWithOption(String fileName, int sampleSize) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        // A sampleSize of 4 decodes at a quarter of the width and height, which is 1/16 of the
        // pixels. Values of 1 or less decode at full size.
        option.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(fileName, option);
	}
	
	public double getBitmapSize( String fileName ) {
	    double size = 0;
	    
		double outWidth;
		double outHeight;
		
	    try {
	        outWidth = getBitmapOfWidth( fileName );
	        outHeight = getBitmapOfHeight( fileName );
	        
	        // The pixel count, found with two separate header reads. For example, 640x480 gives
	        // 307200.0. A file that can't be measured gives 0.
	        size = outWidth * outHeight;
	    } catch(Exception e) {
	    	e.printStackTrace();
		}

	    return  size;
	}
	
	
	/**
	 * Matches names that end in "gif", case-sensitively and without checking for a dot. "a.GIF" is
	 * skipped, but a name like "mygif" is accepted.
	 */
	FilenameFilter fileFilter = new FilenameFilter() {
		
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith("gif");
		}
	};
	
	public File[] getGifFileList() {
		File file = new File(getSavePath());
		File[] files =  file.listFiles(fileFilter);
		// A folder that is missing or can't be listed holds no GIFs.
		if (files == null) files = new File[0];
	
		// 역순 정렬
		Arrays.sort(files, new Comparator<File>() {
            // Newest first by lastModified. The longs are compared rather than subtracted, so no
            // int overflow can flip the order.
            public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else {
                    return 0;
                }
            }
 
        });
		
		return files;
	}
	
	public int getGifFileCount() {
		File[] files = getGifFileList();
		return files.length;
	}
		
	public String getSavePath() {
		final String state = Environment.getExternalStorageState();
		String sdPath = "";
		
		// When storage isn't mounted the base is the relative "unmounted", so the folder path is
		// relative too.
		if ( state.equals( Environment.MEDIA_MOUNTED ) ) {
		    // 읽기, 쓰기 가능
		    sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
		    // 마운트되지 않음
			sdPath = "unmounted";
		}
		
		// mkdir creates only the last folder level, and its outcome is only logged. The path is
		// returned either way. The File constructor drops the trailing slash, so one is added back
		// below.
		File path = new File(sdPath + "/CaptureEveryMoment/");
		if (! path.exists()) {
		    if (path.mkdir()) {
		        Log.i(getClass().getSimpleName(), "mkdir() Success");
		    } else {
		        Log.i(getClass().getSimpleName(), "mkdir() Failed");
		    }
		}
		String savePath = path + "/";
		
		return savePath;
	}
	
	public String getSavePath(String fileName) {
		final String state = Environment.getExternalStorageState();
		String sdPath = "";
		
		if ( state.equals( Environment.MEDIA_MOUNTED ) ) {
		    // 읽기, 쓰기 가능
		    sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
		    // 마운트되지 않음
			sdPath = "unmounted";
		}
		
		File path = new File(sdPath + "/CaptureEveryMoment/");
		if (! path.exists()) {
		    if (path.mkdir()) {
		        Log.i(getClass().getSimpleName(), "mkdir() Success");
		    } else {
		        Log.i(getClass().getSimpleName(), "mkdir() Failed");
		    }
		}
		// Same folder logic as getSavePath(), with fileName appended after the slash.
		String savePath = path + "/" + fileName;
		
		return savePath;
	}
	
	public String getSDCardPath() {
		final String state = Environment.getExternalStorageState();
		String sdPath = "";
		
		if ( state.equals( Environment.MEDIA_MOUNTED ) ) {
		    // 읽기, 쓰기 가능
		    sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
		    // 마운트되지 않음
			sdPath = "unmounted";
		}
		
		return sdPath;
	}
	
	public String getTempPath() {
		// Unlike getSavePath, this ignores the mount state and doesn't create the folder.
		String tmpSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TimeMachine/";
		return tmpSavePath;
	}
	
	public String getTempImagePath(String fileName) {
		return getTempPath() +fileName;
	}
	
	public String getTempImagePath(int num) {
		// For example, num 3 gives ".../TimeMachine/temp_3.jpg". getTempFilename returns the same
		// name without the folder.
		return getTempPath() +"temp_"+num+".jpg";
	}
	
	public String getTempFilename(int num) {
		return "temp_"+num+".jpg";
	}
	
	/********************************************************/
	/*	Save shared preferences
	/********************************************************/
	public void putStringPref(Context context, String key, String value) {
		// commit writes synchronously and returns a success flag, which is not used here.
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor ePref = pref.edit();
		ePref.putString(key, value);
		ePref.commit();
	}
	public String getStringPref(Context context, String key) {
		return getStringPref(context, key, "");
	}
	public String getStringPref(Context context, String key, String def) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return pref.getString(key, def);
	}

	public void putBooleanPref(Context context, String key, boolean value) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor ePref = pref.edit();
		ePref.putBoolean(key, value);
		ePref.commit();
	}
	public boolean getBooleanPref(Context context, String key) {
		return getBooleanPref(context, key, false);
	}
	public boolean getBooleanPref(Context context, String key, boolean def) {
		// Only the boolean getters accept a null context, returning def. The string and int
		// getters have no such check.
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			def = pref.getBoolean(key, def);
		}
		return def;
	}
	
	public void putIntPref(Context context, String key, int value) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor ePref = pref.edit();
		ePref.putInt(key, value);
		ePref.commit();
	}
	public int getIntPref(Context context, String key) {
		return getIntPref(context, key, 0);
	}
	public int getIntPref(Context context, String key, int def) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return pref.getInt(key, def);
	}
	
	/********************************************************/
	/*	Save shared settings preferences
	/********************************************************/
	public void putStringSettingPref(Context context, String key, String value) {
		// Mirrors the methods above, but in the separate "settings" file.
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor ePref = pref.edit();
		ePref.putString(key, value);
		ePref.commit();
	}
	public String getStringSettingPref(Context context, String key) {
		return getStringSettingPref(context, key, "");
	}
	public String getStringSettingPref(Context context, String key, String def) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
		return pref.getString(key, def);
	}

	public void putBooleanSettingPref(Context context, String key, boolean value) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor ePref = pref.edit();
		ePref.putBoolean(key, value);
		ePref.commit();
	}
	public boolean getBooleanSettingPref(Context context, String key) {
		return getBooleanSettingPref(context, key, false);
	}
	public boolean getBooleanSettingPref(Context context, String key, boolean def) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
			def = pref.getBoolean(key, def);
		}
		return def;
	}
	
	public void putIntSettingPref(Context context, String key, int value) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor ePref = pref.edit();
		ePref.putInt(key, value);
		ePref.commit();
	}
	public int getIntSettingPref(Context context, String key) {
		return getIntSettingPref(context, key, 0);
	}
	public int getIntSettingPref(Context context, String key, int def) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
		return pref.getInt(key, def);
	}
}
