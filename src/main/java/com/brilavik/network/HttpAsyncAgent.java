/*
 * Turns a URL string and optional form fields into one background HTTP request by building a fresh
 * HttpAsyncTaskProvider for each call and starting it. Results go to the listener given at
 * construction. If the URL cannot be parsed or the task cannot start, the listener gets onFailed
 * with code -1 right away on the calling thread, not later from the task.
 */
package com.brilavik.network;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpAsyncAgent {
	
	/**
	 * May be null; every callback site here and in the task checks for null before calling it.
	 */
	private OnHttpAsyncListener onHttpAsyncListener = null;

	public HttpAsyncAgent(OnHttpAsyncListener onHttpAsyncListener) {
		this.onHttpAsyncListener = onHttpAsyncListener;
	}
	
	public void HttpConnect(int requestCode, String configUrl ) {
		HttpConnect(requestCode, configUrl, null);
	}

	public void HttpConnect(int requestCode, String configUrl, Map<String, String> mapPost ) {
		try {
			URL urlConfig = new URL( configUrl);
			HttpAsyncTaskProvider httpAsyncTaskProvider = new HttpAsyncTaskProvider( requestCode, urlConfig, onHttpAsyncListener );
			// An empty map makes encodeUrl produce an empty POST body.
			if( mapPost == null )	mapPost = new HashMap<String, String>();
			
			httpAsyncTaskProvider.setMapParam( mapPost );
			httpAsyncTaskProvider.execute( urlConfig );
		} catch (Exception e) {
			e.printStackTrace();
			// -1 is the same code the task uses for its own generic exceptions, so callers see one
			// failure code for both paths.
			if( onHttpAsyncListener != null )	onHttpAsyncListener.onFailed( requestCode, -1, e.toString() );
		}
	}

	public void HttpConnect(int requestCode, String configUrl, Map<String, String> mapPost, boolean isLoadingDlgCreate ) {
		try {
			URL urlConfig = new URL( configUrl);
			HttpAsyncTaskProvider httpAsyncTaskProvider = new HttpAsyncTaskProvider( requestCode, urlConfig, onHttpAsyncListener );
			if( mapPost == null )	mapPost = new HashMap<String, String>();
			
			httpAsyncTaskProvider.setMapParam( mapPost );
			httpAsyncTaskProvider.execute( urlConfig );
		} catch (Exception e) {
			e.printStackTrace();
			if( onHttpAsyncListener != null )	onHttpAsyncListener.onFailed( requestCode, -1, e.toString() );
		}
	}
	
	/**
	 * requestCode echoes the value passed to HttpConnect, so one listener can tell apart several
	 * requests in flight.
	 */
	public interface OnHttpAsyncListener	{
		public void onSuccess(int requestCode, int code, String msg, JSONObject data );
		public void onFailed(int requestCode, int code, String msg);
	}
}
